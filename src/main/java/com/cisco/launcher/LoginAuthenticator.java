/*
 * An Authenticator that answers credential requests in three ways. When
 * LauncherLoginWindow.connected is set, it returns the launcher's credentials. Otherwise it uses a
 * cached pair once. Failing that, it shows a modal LoginDialog and reports the outcome to the
 * launcher. The no-argument constructor leaves launcher null, so the connected and dialog paths
 * need the two-argument one.
 */
package com.cisco.launcher;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

public class LoginAuthenticator extends Authenticator {
  private PasswordAuthentication authentication;
  private LauncherLoginWindow launcher;
  private String cachedUsername;
  private char[] cachedPassword;

  public LoginAuthenticator() {
  }

  LoginAuthenticator(PasswordAuthentication authentication, LauncherLoginWindow launcher) {
    this.authentication = authentication;
    this.launcher = launcher;
  }

  /**
   * The saved pair answers only the next request.
   */
  void cacheCredentials(PasswordAuthentication pa) {
    //Here is where we save the credentials
    cachedPassword = pa.getPassword();
    cachedUsername = pa.getUserName();
  }

  protected PasswordAuthentication getPasswordAuthentication() {

    // Use the launcher's stored credentials when it is configured to
    if (LauncherLoginWindow.connected){
      return launcher.getCredentials();
    }

    // Are there cached credentials?
    if (cachedPassword != null && cachedUsername != null) {
      authentication = new PasswordAuthentication(cachedUsername, cachedPassword);
      // Cleared after one use, so the following request, for example after the server rejects
      // them, falls through to the dialog.
      cachedPassword = null;
      cachedUsername = null;
      // Don't have any credentials, display the dialog and ask for them
    } else {
      String siteName = null;
      // Prefers the requesting site's address for the message and falls back to the host name when
      // the address is unknown.
      InetAddress inetAddr = getRequestingSite();
      if (inetAddr != null) {
        siteName = inetAddr.toString();
      } else {
        siteName = getRequestingHost();
      }
      LoginDialog dialog = new LoginDialog(launcher, siteName, getRequestingPrompt());
      dialog.setDefaultUsername(launcher.usernameField.getText());
      dialog.setLocationRelativeTo(launcher);
      dialog.toFront();
      // The dialog is modal, so this blocks until the user closes it, and getResult is only read
      // afterwards.
      dialog.setVisible(true);
      
      authentication = dialog.getResult();
      // A cancelled or closed dialog gives null, which the launcher is told about and which is
      // also returned, meaning no credentials.
      if(authentication == null) {
        launcher.onLoginFailed();
      } else {
        launcher.fillCredentials(authentication);
      }
    }
    return authentication;
  }
}
