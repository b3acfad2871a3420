/*
 * Stand-in for the USB device library: stop bits per character.
 */
package com.ftdichip.ftd2xx;

public enum StopBits {
	STOP_BITS_1
}
