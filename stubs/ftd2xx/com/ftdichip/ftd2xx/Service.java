/*
 * Stand-in for the USB device library: lists the simulated test device (see Device) only when it
 * is plugged in with -Dftd2xx.simulate=true; otherwise no device is attached.
 */
package com.ftdichip.ftd2xx;

public class Service {
	private static Device device;

	/**
	 * Lists no hardware, only the simulated device.
	 */
	public static synchronized Device[] listDevices() throws FTD2xxException {
		if (!Boolean.getBoolean("ftd2xx.simulate"))
			return new Device[0];
		if (device == null)
			device = new Device();
		return new Device[] { device };
	}
}
