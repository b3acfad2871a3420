package util;

/**
 * The USB device sent no line within the read timeout.
 */
@SuppressWarnings("serial")
public class USBDNullResponseException extends USBDRetryableException {
	/**
	 * Retryable: when the device stays silent, the whole command is repeated.
	 */
	public USBDNullResponseException() {
		super("No answer from the USB device");
	}
}
