/*
 * Stand-in for the USB device library: the error its device calls throw.
 */
package com.ftdichip.ftd2xx;

import java.io.IOException;

@SuppressWarnings("serial")
public class FTD2xxException extends IOException {
	public FTD2xxException(String message) {
		super(message);
	}
}
