package util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * A filtered input stream that calculates a CRC32 checksum from the bytes
 * read from the stream.  Can be set to ignore part of the stream.
 */
public class CRC32InputStream extends InputStream {

	private final InputStream in;
	private final CRC32 crc;
	/**
	 * The separator char, or '\0' when none is armed. It is cleared once seen, so only its first
	 * occurrence starts a skip.
	 */
	private char untilChar;
	private boolean ignoring;

	public CRC32InputStream(InputStream in) {
		this.in = new BufferedInputStream(in);
		crc = new CRC32();
		untilChar = '\0';
		ignoring = false;
	}

	/**
	 * Reads a byte and updates the checksum.  Once the sum separator has been
	 * read, the bytes from it up to and including the next newline are left
	 * out of the checksum.
	 */
	@Override
	public int read() throws IOException {
		int c = in.read();
		// A -1 end-of-stream result never equals a char separator.
		if (untilChar != '\0' && c == untilChar) {
			ignoring = true;
			untilChar = '\0';
		}
		if (ignoring) {
			// The skip ends at the newline, and that newline is itself left out of the sum.
			if (c == '\n')
				ignoring = false;
		} else if (c != -1) {
			crc.update(c);
		}
		return c;
	}

	public void setSumSeparator(char c) {
		untilChar = c;
		// Arms the separator and also cancels a skip still in progress.
		ignoring = false;
	}

	public void resetCRC() {
		crc.reset();
	}

	public long getCRC() {
		return crc.getValue();
	}

}
