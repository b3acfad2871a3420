package util;

/**
 * The USB device refused the command ("Error: ..." or another line in place of "OK"); repeating it
 * would not help, so commandGeneral does not retry it.
 */
@SuppressWarnings("serial")
public class USBDErrorException extends Exception {
	/**
	 * The device's own line becomes the message, exactly as sent.
	 */
	public USBDErrorException(String response) {
		super(response);
	}
}
