/*
 * Stand-in for the USB device library: the USB descriptor strings of a device.
 */
package com.ftdichip.ftd2xx;

public class DeviceDescriptor {
	private final String manufacturer, serialNumber, productDescription;

	DeviceDescriptor(String manufacturer, String serialNumber, String productDescription) {
		this.manufacturer = manufacturer;
		this.serialNumber = serialNumber;
		this.productDescription = productDescription;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getProductDescription() {
		return productDescription;
	}
}
