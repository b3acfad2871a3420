package util;

/**
 * A failed exchange with the USB device that is worth repeating (no answer, a garbled answer, a
 * wrong checksum); USBD.commandGeneral retries the whole command on it.
 */
@SuppressWarnings("serial")
public class USBDRetryableException extends Exception {
	/**
	 * Catch this type to handle every retryable failure in one place.
	 */
	public USBDRetryableException(String message) {
		super(message);
	}
}
