package util;

/**
 * The CRC line the USB device sent does not match the lines it answered.
 */
@SuppressWarnings("serial")
public class USBDCRCException extends USBDRetryableException {
	/**
	 * Retryable, so a checksum mismatch makes commandGeneral repeat the command.
	 */
	public USBDCRCException() {
		super("Checksum of the USB device's answer does not match");
	}
}
