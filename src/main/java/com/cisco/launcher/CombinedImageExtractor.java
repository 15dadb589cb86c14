/*
 * Unpacks a combined image file into its own directory under a target directory. load must run
 * first: it reads the whole file into fileData and sets asdmFormat from the 8-byte magic at its
 * start. parseHeader then reads the image name, length and entry count at fixed offsets, reads the
 * packed entry table, writes each entry's bytes to a file, and finally extracts every written .zip
 * entry into the same directory. fileData, entries, asdmFormat and the extended targetDir are
 * instance state passed between these steps, while imagePath is static and shared by every
 * instance.
 */
package com.cisco.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CombinedImageExtractor {
	public static final int ENTRY_SIZE = 32;
	public static final String ASDM_MAGIC = "ASDM IMG";
	public static final String PDM_MAGIC = "PDM File";
	public static final int PREFIX_SIZE = 8;
	public static final int ALIGNMENT = 16;
	public static final String VERSION_PREFIX = "Version: ";
	public static final int NAME_FIELD_SIZE = 20;
	public static final int RESERVED_SIZE = 80;
	/**
	 * Static, so both setImagePath on any instance and the assignment in main change the path for
	 * every extractor.
	 */
	private static String imagePath = "";

	/**
	 * Copied from LauncherLoginWindow.demoDir when the object is built. writeEntries appends the
	 * image name to this field in place, and unpackZips relies on it then naming the image's own
	 * directory.
	 */
	private String targetDir = LauncherLoginWindow.demoDir;
	private byte[] fileData = null;
	private LauncherUtils utils = new LauncherUtils();

	private int entryCount = 0;
	private ArchiveEntry entries[] = null;

	private ArchiveHeader header = null;
	private String headerString = "";

	/**
	 * Set by validateHeader. parseHeader uses it to choose between the two header layouts.
	 */
	private boolean asdmFormat = true;
	/**
	 * Set only when an entry other than a .msi file cannot be written. parseHeader returns its
	 * negation.
	 */
	private boolean writeFailed = false;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getTargetDir() {
		return targetDir;
	}

	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}

	/**
	 * Returns true only when the file was read and starts with one of the two magic strings.
	 * parseHeader depends on the format flag this leaves behind.
	 */
	public boolean load() {
		fileData = utils.readFileBytes(imagePath, -1); /* Loads into the memory */
		return validateHeader();
	}

	private boolean validateHeader() {
		if (null != fileData) {
			// Both magic strings are 8 characters long, so one 8-byte slice, decoded with the
			// platform charset, can be compared against either.
			headerString = new String(fileData, 0, PDM_MAGIC.length());
			LauncherUtils.logInfo(headerString);

			if (null != headerString) {
				if (0 == headerString.compareTo(PDM_MAGIC)) {
					asdmFormat = false;
					return true;
				}
				if (0 == headerString.compareTo(ASDM_MAGIC)) {
					asdmFormat = true;
					return true;
				}
			}
		}
		LauncherUtils.logError("Invalid file Header, not installing the demo files");
		return false;
	}

	/**
	 * Returns !writeFailed, so it also returns true when fileData is null, when the table is
	 * empty, or when the directory could not be created.
	 */
	public boolean parseHeader() {
		int currentPos = PREFIX_SIZE;
		if (null != fileData) {
			header = new ArchiveHeader();
			String hexCode = "";
			if (!asdmFormat)
			{
				currentPos = PDM_MAGIC.length();
				hexCode = new String(fileData, currentPos, 4);
				header.name = new StringBuffer(4);
				for (int i = 3; i >= 0; --i) {
					header.name.append(Integer.toString(hexCode.charAt(i)));
					if (0 != i) {
						header.name.append(".");
					}
				}
				currentPos += 4;

			}
			else
			{
				// In the ASDM layout a 20-byte space-padded name follows the magic, then 80
				// reserved bytes, so the length field sits at offset 8 + 20 + 80 = 108.
				currentPos = ASDM_MAGIC.length();
				String nameField = new String(fileData, currentPos, NAME_FIELD_SIZE);
				nameField = nameField.trim();
				header.name = new StringBuffer(LauncherUtils.reformatDottedName(nameField));
				currentPos += NAME_FIELD_SIZE;
				currentPos += RESERVED_SIZE;
			}

			LauncherUtils.logInfo(header.name.toString());

			/* Now read lenght */
			header.length = readLeInt(fileData, currentPos, 4);
			LauncherUtils.logInfo("length - " + header.length);
			/* ignore remaining until the entry count */
			currentPos += 52;
			// The entry count lies 52 bytes past the start of the length field, at offset 160 for
			// ASDM or 64 for PDM. The table starts 4 bytes after it.
			entryCount = readLeInt(fileData, currentPos, 4);
			currentPos += 4;
			// The table must be read before writeEntries uses entries. unpackZips comes last
			// because it opens the files just written and skips entries that writeEntries nulled.
			currentPos = readEntryTable(currentPos);

			currentPos = writeEntries(currentPos);

			unpackZips();
		}

		return !writeFailed;
	}

	/**
	 * Copies entry.size bytes, starting at entry.offset in fileData, into targetDir/<entry name>.
	 * Entries already written stay on disk when a later one fails.
	 */
	private int writeEntries(int currentPos) {
		if (entryCount > 0) {
			FileOutputStream fStrm = null;
			// Changes the field itself, so from here on targetDir names this image's directory for
			// the writes and for unpackZips.
			targetDir = targetDir + File.separator + header.name;
			File createDir = new File(targetDir);
			ArchiveEntry e;
			// Any earlier extraction of the same image is removed first, so stale files do not
			// survive. If a child cannot be deleted, mkdirs returns false and nothing is written.
			if (createDir.exists()) {
				deleteRecursively(createDir);
			}
			if (createDir.mkdirs()) {
				for (int i = 0; i < entries.length; i++) {
					e = entries[i];
					boolean inside;
					try {
						// An entry whose name resolves outside targetDir, or whose path check
						// throws, is nulled. This means unpackZips will not extract it either.
						inside = LauncherUtils.isWithinDirectory(targetDir, targetDir + File.separator + e.name);
					} catch (IOException ex) {
						inside = false;
					}
					if (!inside) {
						LauncherUtils.logError("Skipping entry outside destination: " + e.name);
						entries[i] = null; // nor is it unpacked
						continue;
					}
					// Creates the intermediate directories for entry names that contain subpaths.
					utils.createParentDirs(e.name, targetDir);
					File f = new File(targetDir + File.separator + e.name);
					try {
						fStrm = new FileOutputStream(f);
						fStrm.write(fileData, e.offset, e.size);
					} catch (IOException ex) {
						// an .msi that cannot be written is reported and skipped
						if (f.getName().endsWith(".msi")) {
							System.out.println("Cannot create " + f.getAbsolutePath());
							// The continue still runs the finally block, so the stream is closed
							// before the next entry.
							continue;
						} else {
							ex.printStackTrace();
							// The loop carries on with the remaining entries. The failure only
							// shows up in parseHeader's return value.
							writeFailed = true;
						}
					} finally {
						try {
							if (fStrm != null) {
								fStrm.close();
							}
						} catch (IOException e2) {
						}
					}
				}
			} else {
				LauncherUtils.logError("Error creating directory " + targetDir);
			}
		} else {
			LauncherUtils.logError("No files found in the combined file");
		}
		return currentPos;
	}
	
	/**
	 * Deletes dir together with all of the files and subdirectories under it.
	 */
	public boolean deleteRecursively(File dir) { 
		// Stops at the first child that cannot be deleted and returns false, leaving the remaining
		// children and the directory itself in place.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			boolean success = false;
			for (String filename : children) {
				success = deleteRecursively(new File(dir, filename));
				if (!success)
					return false;
			}	
		}
		// For a plain file this is the only step. For a directory it succeeds only once every
		// child has been removed.
		return (dir.delete());
	}



	/**
	 * Each record holds three 4-byte little-endian ints (offset, size, name length) followed by
	 * that many name bytes, trimmed. Records are packed, so a record at 164 with name length 10
	 * ends at 185 and the next one starts at 186. Returns the position just after the table.
	 */
	private int readEntryTable(int startPos) {
		ArchiveEntry e;
		int currentPos = startPos;
		entries = new ArchiveEntry[entryCount];
		if (null != entries) {
			for (int i = 0; i < entryCount; i++) {
				e = new ArchiveEntry();
				e.offset = readLeInt(fileData, currentPos, 4);
				currentPos += 4;
				e.size = readLeInt(fileData, currentPos, 4);
				currentPos += 4;
				e.nameLength = readLeInt(fileData, currentPos, 4);
				currentPos += 4;
				e.name = new String(fileData, currentPos, e.nameLength).trim();
				currentPos += e.nameLength;
				entries[i] = e;
			}
		}
		return currentPos;
	}

	/**
	 * Extracts only entries still present that end in .zip, each into targetDir, which by now is
	 * the image directory.
	 */
	private void unpackZips() {
		ArchiveEntry e;
		for (int i = 0; i < entries.length; i++) {
			e = entries[i];
			if (null != e) {
				if ((null != e.name) && (e.name.endsWith(".zip"))) {
					utils.extractZip(targetDir + File.separator + e.name, targetDir);
				}
			}
		}
	}

	/**
	 * Reads length bytes as a little-endian number by turning them into hex, last byte first, and
	 * parsing base 16. For example, 10 27 00 00 becomes "00002710", which is 10000. A top byte of
	 * 0x80 or more gives a value beyond int range, and parseInt throws NumberFormatException.
	 */
	private int readLeInt(byte[] ba, int offset, int length) {
		return Integer.parseInt(readHexString(ba, offset, length), 16);
	}

	private String toHexByte(int byteValue) {
		StringBuffer sb = new StringBuffer();
		// Masking each nibble makes a sign-extended negative byte still give exactly two digits;
		// for example, byte -1 gives "ff".
		sb.append(Integer.toHexString((byteValue >> 4) & 0xF));
		sb.append(Integer.toHexString(byteValue & 0xF));
		return sb.toString();
	}

	private String readHexString(byte[] byteArray, int offset, int length) {
		int byteValue;
		StringBuffer sb = new StringBuffer();
		for (int i = (length - 1); i >= 0; i--) {
			byteValue = byteArray[offset + i];
			sb.append(toHexByte(byteValue));
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		LauncherLoginWindow.initPaths();
		CombinedImageExtractor extract = new CombinedImageExtractor();
		imagePath = args[0];
		if (extract.load()) {
			extract.parseHeader();
		}
	}
}
