/*
 * Stand-in for the USB device library: data bits per character.
 */
package com.ftdichip.ftd2xx;

public enum DataBits {
	DATA_BITS_8
}
