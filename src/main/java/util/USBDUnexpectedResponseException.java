package util;

/**
 * The USB device sent a line where another was expected (e.g. "OK" before the data lines).
 */
@SuppressWarnings("serial")
public class USBDUnexpectedResponseException extends USBDRetryableException {
	/**
	 * Quoting the line shows stray whitespace or an empty answer.
	 */
	public USBDUnexpectedResponseException(String response) {
		super("Unexpected answer from the USB device: '" + response + "'");
	}
}
