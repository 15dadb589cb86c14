/*
 * A file chooser filter that lists every directory, so the user can navigate, plus files whose
 * lower-cased name ends with the extension. An extension containing capitals therefore never
 * matches.
 */
package com.cisco.launcher;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// Extension filter helper
class ExtensionFileFilter extends FileFilter {
	private String extension;
	private String description;

	public ExtensionFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	public boolean accept(File f) {
		return f.isDirectory() ? true : f.getName().toLowerCase().endsWith(extension);
	}

	public String getDescription() {
		return description;
	}
}
