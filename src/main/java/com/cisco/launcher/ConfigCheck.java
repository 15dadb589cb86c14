package com.cisco.launcher;

import java.io.File;
import java.io.IOException;

/**
 * Checks the installer path given with the /install option and runs it.
 */
public class ConfigCheck {
	private String type;
	private String value;

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// The value must name an existing installer file of the set type.
	public boolean isValid() {
		File file = new File(value);
		return file.isFile() && file.getName().toLowerCase().endsWith(type);
	}

	public void apply() {
		String cmd = "msiexec /I \"" + new File(value).getAbsolutePath() + "\"";
		System.out.println("Execing the install program; cmd=" + cmd);
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			System.out.println("Not able to exec the pgm " + value);
			e.printStackTrace();
		}
	}
}
