/*
 * Modal dialog that asks for a username and password for a given server and realm. The OK button,
 * or Enter in either field or on OK, stores a PasswordAuthentication and hides the dialog. Cancel
 * or the close box leaves result null. The caller reads getResult once setVisible(true) returns.
 * When ClassUtil.majorVersion is 6 and ClassUtil.encodedContainsNewline holds for the entry, an
 * error is shown and the dialog closes without setting a result.
 */
package com.cisco.launcher;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.PasswordAuthentication;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

// Modal dialog for asking for username/password
class LoginDialog extends JDialog implements KeyListener, ActionListener {
	private JLabel messageLabel = new JLabel();
	private JLabel usernameLabel = new JLabel("Username:");
	private JTextField usernameField = new JTextField(30);
	private JLabel passwordLabel = new JLabel("Password:");
	private JPasswordField passwordField = new JPasswordField(30);
	private JButton okButton = new JButton("OK");
	private JButton cancelButton = new JButton("Cancel");

	/**
	 * Stays null until OK succeeds, so Cancel, the close box and the JRE 6 error path all leave
	 * the caller with null unless an earlier OK set it.
	 */
	private PasswordAuthentication result;

	public LoginDialog(LauncherLoginWindow parent, String serverName, String realm) {
		// true makes the dialog modal, which is what lets the caller block on setVisible.
		super(parent, true);
		// A null server becomes empty, and a null or blank realm becomes "<default>". For a null
		// realm on server "host" the message reads "Enter login details to access <default> on
		// host".
		if (serverName == null) { serverName = ""; }
		if (realm == null || realm.trim().equals("")) {
			realm = "<default>";
		}
		String message = new MessageFormat("Enter login details to access {0} on {1}").format(new Object[] { realm, serverName });
		messageLabel.setText(message);

		layoutComponents();

		setTitle("Authentication Required");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Packing after layout sizes the dialog to its components before it is first shown.
		pack();
		registerListeners();
	}

	private void layoutComponents() {
		JPanel p = new JPanel(new GridBagLayout());
		// The message spans both columns of row 0. Labels sit in column 0 and fields in column 1,
		// and only the fields take extra width. The button row sits below the panel.
		p.add(messageLabel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(8, 8, 8, 8), 0, 0));
		p.add(usernameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));
		p.add(usernameField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));
		p.add(passwordLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));
		p.add(passwordField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 8, 8, 8), 0, 0));

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.CENTER, 16, 0));
		buttonPane.add(okButton);
		buttonPane.add(cancelButton);

		this.getContentPane().setLayout(new GridBagLayout());
		this.getContentPane().add(p, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 16, 0), 0, 0));
		this.getContentPane().add(buttonPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0));
	}

	public void setDefaultUsername(String username) {
		usernameField.setText(username);
		// With a username already filled in, focus goes straight to the password field.
		if(username != null && username.length() > 0) {
			passwordField.requestFocusInWindow();
		} else {
			usernameField.requestFocusInWindow();
		}
	}

	private void registerListeners() {
		usernameField.addKeyListener(this);
		passwordField.addKeyListener(this);
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		cancelButton.addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == cancelButton) {
			result = null;
		} else {
			if( (ClassUtil.majorVersion == 6) && ClassUtil.encodedContainsNewline( usernameField.getText(), new String(passwordField.getPassword()) ) ){
				JOptionPane.showMessageDialog(this,
						" JRE 6 does not support long username/password.  The recommendation is to upgrade to JRE 7. ", "Error", JOptionPane.ERROR_MESSAGE);
			} else {
				String username = usernameField.getText();
				char[] password = passwordField.getPassword();
				result = new PasswordAuthentication(username, password);
				// The fields are cleared after capture, so showing the same dialog again starts
				// empty.
				passwordField.setText("");
				usernameField.setText("");
			}
		}
		usernameField.requestFocus();
		// Hiding the dialog returns control to the caller blocked in setVisible(true).
		this.setVisible(false);
	}

	public PasswordAuthentication getResult() {
		return result;
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
		// Enter is handled as if OK had been pressed, wherever one of the listened components has
		// focus.
		if (e.getKeyChar() == '\n'){
			actionPerformed(new ActionEvent(okButton, 0, "OK"));
		}
	}
}
