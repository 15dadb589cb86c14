/*
 * Holds a username and password as strings. openStream opens a URL through HttpAuthConnection
 * built from these credentials, with caching off and user interaction allowed. The static block
 * sets the http.agent system property for the whole JVM when the class first loads.
 */
package com.cisco.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A class to hold login credentials
 * 
 */
public class LoginCredentials {
	private String username;
	private String password;
	
	static {
		System.setProperty("http.agent", "ASDM/");
	}
	
	public LoginCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
	
	public InputStream openStream(URL url) throws IOException {
		HttpAuthConnection request = new HttpAuthConnection(this, url);
		request.setAllowUserInteraction(true);
		request.setUseCaches(false);
		return request.getInputStream();
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(char[] password) {
		// The char array is turned into a String, and null stays null.
		this.password = (password == null ? null : new String(password));
	}

	public void setCredentials(String username, char[] password) {
		this.username = username;
		this.password = (password == null ? null : new String(password));
	}
	
}
