package com.cisco.launcher;

/**
 * One row of a combined image's entry table: where the entry's bytes start,
 * how many there are, and its name.
 */
class ArchiveEntry {
	int offset;
	int size;
	int nameLength;
	String name;
}
