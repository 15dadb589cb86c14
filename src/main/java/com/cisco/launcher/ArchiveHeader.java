package com.cisco.launcher;

/**
 * The header of a combined image: its version name and its length.
 */
class ArchiveHeader {
	StringBuffer name;
	int length;
}
