/*
 * Stand-in for the USB device library: one device handle, here wired to a simulated test device
 * that keeps its state in memory for the life of the JVM (Service lists it with
 * -Dftd2xx.simulate=true). The device hears the host only at 115200 baud, 8N1.
 *
 * Line protocol. The device ends a line at "\r" and drops the "\n" that follows the host's "\r".
 * A blank line gets "OK". A command gets its answer lines, then a line with the decimal CRC-32
 * of those lines (each with its "\r\n"), then "OK"; a command without answer lines gets "OK"
 * only; an unknown command, bad data or a wrong data CRC get "Error: ...". "reset" gets nothing.
 * A data command is followed by its data lines and a CRC line: the CRC-32 of the bytes from the
 * "\n" after the command line up to the "\r" that ends the last data line.
 *   serial, user, version, sessiontypes (comma separated), credit, getstatus, requestcredits N
 *       one line each (requestcredits: "serial,credits,N", the request to send for N credits)
 *   getsession     count (0/1), subject line, schedule, start date of the session, status
 *   getptesession  count (0/1), start date of the pte, status
 *   getpteinfo     the three lines storepteinfo stored ("0", "0", "" before)
 *   stop, resume, mux on|off   no answer lines (stop pauses a run, resume continues it)
 *   newsession +   "1", "subject,session,time,birth date,m|f", "delay,event,...,delay,stp"
 *   startsession + date, session type (one of sessiontypes; "usbd" runs the stored session)
 *   storepteinfo + "1", n, n characters
 *   updatecredits + new credit count (the only way credits change)
 * Status: idle, ready (a session is stored), running, stopped, finished (the schedule's time has
 * passed since startsession; a pte runs until stopped).
 */
package com.ftdichip.ftd2xx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class Device {
	static final int BAUD = 115200;
	static final String SERIAL = "SIM0001", USER = "clinical", VERSION = "1.0", TYPES = "usbd,pte";
	static final List<String> EVENTS = Arrays.asList("tvf", "tvt", "tvn", "tao", "tat", "tan", "stp");

	private final DeviceDescriptor descriptor = new DeviceDescriptor("Simulated", SERIAL, "Simulated test device");
	private final Port port = new Port(this);
	private boolean open;
	private final StringBuilder out = new StringBuilder(); // device to host, not yet read
	private final StringBuilder line = new StringBuilder(), data = new StringBuilder();
	private final List<String> args = new ArrayList<String>();
	private String cmd; // data command waiting for its data and CRC lines
	private int left, blob = -1;

	private long credits;
	private String[] session, pteInfo;
	private long sessionMs, runMs, runStart, stoppedAt;
	private String runType, sessionDate, pteDate;

	Device() {
	}

	public DeviceDescriptor getDeviceDescriptor() {
		return descriptor;
	}

	void checkOpen() throws FTD2xxException {
		if (!open)
			throw new FTD2xxException("Device not open");
	}

	public void open() throws FTD2xxException {
		if (open)
			throw new FTD2xxException("Device already open");
		open = true;
	}

	public void close() throws FTD2xxException {
		checkOpen();
		open = false;
	}

	/**
	 * The sizes are only checked here and never applied; the library hands them to the driver as
	 * USB transfer sizes.
	 */
	public void setUSBParameters(int inTransferSize, int outTransferSize) throws FTD2xxException {
		checkOpen();
		if (inTransferSize < 64 || inTransferSize > 65536 || inTransferSize % 64 != 0 || outTransferSize < 64 || outTransferSize > 65536 || outTransferSize % 64 != 0)
			throw new FTD2xxException("Invalid transfer size");
	}

	// bytes reach the device as they are written, so nothing waits to be sent
	public void purgeTransmitBuffer() throws FTD2xxException {
		checkOpen();
	}

	public void purgeReceiveBuffer() throws FTD2xxException {
		checkOpen();
		out.setLength(0);
	}

	public Port getPort() throws FTD2xxException {
		checkOpen();
		return port;
	}

	/**
	 * Always 0 here; the library reports the bytes still waiting to be sent.
	 */
	public int getTransmitQueueStatus() throws FTD2xxException {
		checkOpen();
		return 0;
	}

	public int getReceiveQueueStatus() throws FTD2xxException {
		checkOpen();
		return out.length();
	}

	/** Next byte from the device, or -1 when none is waiting. */
	public int read() throws FTD2xxException {
		checkOpen();
		if (out.length() == 0)
			return -1;
		char c = out.charAt(0);
		out.deleteCharAt(0);
		return c;
	}

	/**
	 * Unlike the library, which sends the byte to the hardware, this feeds it straight to the
	 * simulated device and drops it at any setting but 115200 baud 8N1.
	 */
	public void write(int b) throws FTD2xxException {
		checkOpen();
		if (port.baudRate != BAUD || port.dataBits != DataBits.DATA_BITS_8 || port.stopBits != StopBits.STOP_BITS_1 || port.parity != Parity.NONE)
			return; // at other line settings the device hears only noise
		char c = (char) (b & 0xff);
		int lead = line.length() > 0 && line.charAt(0) == '\n' ? 1 : 0;
		// a "\r" inside the counted characters of storepteinfo belongs to them
		if (c != '\r' || line.length() - lead < blob) {
			line.append(c);
			return;
		}
		String raw = line.toString(), s = raw.substring(lead);
		line.setLength(0);
		blob = -1;
		if (cmd == null)
			command(s.trim());
		else if (left > 0) {
			data.append(raw).append('\r');
			args.add(s);
			left--;
			if (cmd.equals("storepteinfo") && args.size() == 2)
				try {
					blob = Integer.parseInt(s.trim());
				} catch (NumberFormatException e) {
				}
		} else
			receive(s.trim());
	}

	private void command(String s) {
		String[] w = s.split(" +");
		String c = w[0];
		int lines = c.equals("newsession") || c.equals("storepteinfo") ? 3 : c.equals("startsession") ? 2 : c.equals("updatecredits") ? 1 : 0;
		if (lines > 0 && w.length == 1) {
			cmd = c;
			left = lines;
			data.setLength(0);
			args.clear();
			return;
		}
		String[] a;
		try {
			switch (c) {
			case "": a = null; break;
			case "serial": a = new String[] { SERIAL }; break;
			case "user": a = new String[] { USER }; break;
			case "version": a = new String[] { VERSION }; break;
			case "sessiontypes": a = new String[] { TYPES }; break;
			case "credit": a = new String[] { Long.toString(credits) }; break;
			case "getstatus": a = new String[] { status() }; break;
			case "requestcredits": a = new String[] { SERIAL + "," + credits + "," + Integer.parseUnsignedInt(w[1]) }; break;
			case "getsession":
				a = session == null ? new String[] { "0", "", "", "", status() }
					: new String[] { session[0], session[1], session[2], sessionDate == null ? "" : sessionDate, status() };
				break;
			case "getptesession": a = new String[] { pteDate == null ? "0" : "1", pteDate == null ? "" : pteDate, status() }; break;
			case "getpteinfo": a = pteInfo == null ? new String[] { "0", "0", "" } : pteInfo; break;
			case "mux":
				if (!w[1].equals("on") && !w[1].equals("off"))
					throw new IllegalArgumentException(w[1]);
				a = new String[0];
				break;
			case "stop":
				if (running())
					stoppedAt = System.currentTimeMillis();
				a = new String[0];
				break;
			case "resume":
				if (stoppedAt > 0)
					runStart += System.currentTimeMillis() - stoppedAt;
				stoppedAt = 0;
				a = new String[0];
				break;
			case "reset":
				runType = cmd = null;
				stoppedAt = 0;
				out.setLength(0);
				return;
			default:
				say("Error: unknown command '" + s + "'");
				return;
			}
		} catch (RuntimeException e) {
			say("Error: bad argument to " + c);
			return;
		}
		answer(a);
	}

	private void receive(String crcLine) {
		CRC32 crc = new CRC32();
		crc.update(data.toString().getBytes());
		String c = cmd;
		cmd = null;
		if (!crcLine.equals(Long.toString(crc.getValue()))) {
			say("Error: CRC mismatch in " + c + " data");
			return;
		}
		String[] d = args.toArray(new String[0]);
		try {
			switch (c) {
			case "newsession":
				if (!d[0].equals("1") || d[1].split(",").length != 5)
					throw new IllegalArgumentException("bad session header");
				sessionMs = length(d[2]);
				session = d;
				runType = sessionDate = null;
				break;
			case "startsession":
				if (!Arrays.asList(TYPES.split(",")).contains(d[1]))
					throw new IllegalArgumentException("session type '" + d[1] + "' not allowed");
				if (d[1].equals("pte")) {
					runMs = Long.MAX_VALUE;
					pteDate = d[0];
				} else if (session == null)
					throw new IllegalArgumentException("no session stored");
				else {
					runMs = sessionMs;
					sessionDate = d[0];
				}
				runType = d[1];
				runStart = System.currentTimeMillis();
				stoppedAt = 0;
				break;
			case "storepteinfo":
				if (!d[0].equals("1") || d[2].length() != Integer.parseInt(d[1].trim()))
					throw new IllegalArgumentException("bad pte info");
				pteInfo = d;
				break;
			case "updatecredits":
				credits = Long.parseUnsignedLong(d[0].trim());
				break;
			}
		} catch (RuntimeException e) {
			say("Error: " + c + ": " + e.getMessage());
			return;
		}
		answer(new String[0]);
	}

	// milliseconds a schedule of "delay,event," pairs runs, delays in seconds, ending in "stp"
	private static long length(String schedule) {
		String[] t = schedule.split(",");
		if (t.length % 2 != 0 || !t[t.length - 1].equals("stp"))
			throw new IllegalArgumentException("schedule does not end in stp");
		double seconds = 0;
		for (int i = 0; i < t.length; i += 2) {
			double d = Double.parseDouble(t[i]);
			if (d < 0 || !EVENTS.contains(t[i + 1]))
				throw new IllegalArgumentException("bad schedule entry " + t[i] + "," + t[i + 1]);
			seconds += d;
		}
		return Math.round(seconds * 1000);
	}

	private boolean running() {
		return runType != null && stoppedAt == 0 && System.currentTimeMillis() - runStart < runMs;
	}

	private String status() {
		if (runType == null)
			return session == null ? "idle" : "ready";
		return stoppedAt > 0 ? "stopped" : running() ? "running" : "finished";
	}

	// answer lines (none for a blank line), their CRC line when there are any, then "OK"
	private void answer(String[] lines) {
		if (lines != null && lines.length > 0) {
			CRC32 crc = new CRC32();
			for (String l : lines) {
				say(l);
				crc.update((l + "\r\n").getBytes());
			}
			say(Long.toString(crc.getValue()));
		}
		say("OK");
	}

	private void say(String s) {
		out.append(s).append("\r\n");
	}
}
