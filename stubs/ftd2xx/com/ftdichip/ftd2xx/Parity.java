/*
 * Stand-in for the USB device library: parity of the serial line.
 */
package com.ftdichip.ftd2xx;

public enum Parity {
	NONE
}
