/*
 * Stand-in for the USB device library: the serial line settings of a device's port. The simulated
 * device hears the host only at its own line settings (see Device.write).
 */
package com.ftdichip.ftd2xx;

public class Port {
	private final Device device;
	int baudRate;
	DataBits dataBits;
	StopBits stopBits;
	Parity parity;
	FlowControl flowControl;
	boolean rts, dtr;

	Port(Device device) {
		this.device = device;
	}

	public void setBaudRate(int baudRate) throws FTD2xxException {
		device.checkOpen();
		this.baudRate = baudRate;
	}

	public void setDataCharacteristics(DataBits dataBits, StopBits stopBits, Parity parity) throws FTD2xxException {
		device.checkOpen();
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public void setFlowControl(FlowControl flowControl) throws FTD2xxException {
		device.checkOpen();
		this.flowControl = flowControl;
	}

	/**
	 * Only stored here, like DTR and flow control; the library drives the line.
	 */
	public void setRTS(boolean rts) throws FTD2xxException {
		device.checkOpen();
		this.rts = rts;
	}

	public void setDTR(boolean dtr) throws FTD2xxException {
		device.checkOpen();
		this.dtr = dtr;
	}
}
