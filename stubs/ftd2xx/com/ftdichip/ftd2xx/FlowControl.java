/*
 * Stand-in for the USB device library: flow control of the serial line.
 */
package com.ftdichip.ftd2xx;

public enum FlowControl {
	NONE
}
