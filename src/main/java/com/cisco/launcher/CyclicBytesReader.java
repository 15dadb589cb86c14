/*
 * Hands out the inherited parts four at a time, concatenated and encoded with the platform
 * charset, and starts again from part 0 when fewer than four remain before count.
 */
package com.cisco.launcher;

public class CyclicBytesReader extends BaseBytesSource {
	protected int index = 0;

	public CyclicBytesReader(AsdmHttpServer server, String fileName, int period) {
		super(server, fileName, period);

	}

	public byte[] nextBytes() {
		if (index + 4 > count) {
			index = 0;
		}
		String section = parts[index] + parts[index + 1] + parts[index + 2] + parts[index + 3];

		byte buf[] = section.getBytes();

		index += 4;
		return buf;
	}
}
