package util;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.DeviceDescriptor;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;

import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Wraps one FTDI device as a line-based command link; each command opens, flushes, exchanges and
 * closes the device on its own.
 */
public class USBD {
	
	  enum UserType {
		  CLINICAL,SCREENING,RESEARCH,SCHOOL;
		  
		  public String toLC() {
			  return this.toString().toLowerCase();
		  }
	  }
	
	private static int speed = 115200;
	private Device usbd;
	private StringBuffer partialReadBuffer = new StringBuffer("");
	
	static DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
	
	
	public USBD() throws Exception {
        // Only the first listed device is kept; the check stops the loop after one assignment, so
        // later devices are ignored.
        for (Device device : Service.listDevices()) {
        	if(usbd != null) break;
            usbd = device;
        }
        // With no FTDI device attached the constructor fails here rather than leaving usbd null
        // for later calls.
        if(usbd == null) throw new Exception("No FTDI devices found.");
        
        DeviceDescriptor descriptor = usbd.getDeviceDescriptor();
        Thread.sleep(50);
        System.out.println("Manufacturer: " + descriptor.getManufacturer());
        System.out.println("Serial Number: " + descriptor.getSerialNumber());
        System.out.println("Product Description: " + descriptor.getProductDescription());
        
        System.out.println("Foudn FDTI device "+usbd.toString());
	}
	
	// xmit data to usbd
	public void myTransmit(String s) throws Exception {
        // Waits until the transmit queue is empty before each character, so only one byte is ever
        // in flight.
        for(int i = 0; i < s.length(); i++) {
        	while (usbd.getTransmitQueueStatus() > 0) Thread.sleep(10);
        	usbd.write(s.charAt(i));
        }
	}
	
	/**
	 * Each setup step is followed by a short pause; settings are 115200 baud, 8 data bits, 1 stop
	 * bit, no parity, no flow control, with RTS and DTR low.
	 */
	void open() throws FTD2xxException, InterruptedException {
		usbd.open();
		try {
			Thread.sleep(50);
			// Both purges come before the port settings, so stale bytes from an earlier command are
			// not read as a reply.
			usbd.setUSBParameters(4096, 4096);
			Thread.sleep(50);
			usbd.purgeTransmitBuffer();
			Thread.sleep(50);
			usbd.purgeReceiveBuffer();
			Thread.sleep(50);
			Port port = usbd.getPort();
			Thread.sleep(50);
			port.setBaudRate(speed);
			Thread.sleep(50);
			port.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, Parity.NONE);
			Thread.sleep(50);
			port.setFlowControl(FlowControl.NONE);
			Thread.sleep(50);
			port.setRTS(false);
			Thread.sleep(50);
			port.setDTR(false);
		
			Thread.sleep(50);
		} catch (Exception e) {
			// A failed setup step closes the device again, so the next command can open it
			usbd.close();
			throw e;
		}
	}

	public void close() throws FTD2xxException, InterruptedException {
		usbd.close();
		Thread.sleep(50);
	}
	
	/**
	 * Sends blank lines until the device answers "OK", then drains every line until a one-second
	 * read yields nothing; up to 2 tries of 10 reads each.
	 */
	void flushFIFOs() throws Exception {
		int ntries = 2;
		for(int i = 0; i < ntries; i++) {
			System.out.println("Sending newline...");
			myTransmit("\r\n\r\n\r\n\r\n");
			
			for(int j = 0; j < 10; j++) {
				String line = myReadline(1000);
				if(line != null && line.equals("OK")) {
					System.out.println("Got line back: '"+line+"'");
					// Empty body on purpose: this only discards leftover lines until a read times
					// out.
					while((line = myReadline(1000)) != null) {
					
					}
					return;
				}
			}
		}
		
		// we timed out waiting for the right answer, just flush everything and hope for the best...
		partialReadBuffer = new StringBuffer("");
		
	}
	
	// read a line from usbd with a read timeout
	public String myReadline(long timeout) throws Exception {
        // Returns on a carriage return; a line feed is dropped, so "abc\r\n" yields "abc" and the
        // "\n" is skipped on the next read.
        long now = System.currentTimeMillis(), delta;
        do {    
	        if(usbd.getReceiveQueueStatus() > 0) {
	        	int ch = usbd.read();
	        	if(ch == '\n' || ch == '\r') {
	        		if (ch == '\r') {
		        		String ret = partialReadBuffer.toString();
		        		// A partial line survives a timeout and is continued by the next call,
		        		// since the buffer is only reset on "\r".
		        		partialReadBuffer = new StringBuffer();
		        		return ret;
		        	}
	        	} else {
	        		partialReadBuffer.append((char)ch);
	        	}
	        }
	        long newNow = System.currentTimeMillis();
	        delta = newNow - now;
        } while (delta <= timeout);
        // if we timed out, return null
		return null;
	}
	
	/**
	 * Expects exactly one data line plus its CRC line and the final "OK".
	 */
	String commandChecked(String cmd) throws Exception {
		return commandGeneral(cmd,null,1).get(0);
	}
	
	Vector<String> commandVoid(String cmd) throws Exception {
		return commandGeneral(cmd,null,0);
	}
	
	/**
	 * Protocol: command line, optional data followed by its CRC line, then numLinesToReadBack
	 * lines, a CRC line when lines were expected, and "OK". Retryable failures repeat the whole
	 * exchange up to 3 times; the device is always closed at the end.
	 */
	Vector<String> commandGeneral(String cmd, String data, int numLinesToReadBack) throws Exception {
		open();
		
		int maxRetrys = 3;
		Vector<String> ret = null;
		
		try {
			int curRetry = 1;
			while(curRetry <= maxRetrys) {
				try {
					flushFIFOs();
					ret = new Vector<String>();
					// write the new command
			        myTransmit(cmd+"\r\n");
			        System.out.println("Sending: '"+cmd+"'");
			        //if there was some text to send as part of the command, send it now
			        if(data != null) {
			        	// The CRC covers a leading "\n" plus data with one trailing "\n" removed,
			        	// so it differs from a CRC of the bytes actually sent.
			        	long crc = getCRC("\n"+data.replaceAll("\n$",""));
			        	System.out.println("Sending: '"+data+"'");
			        	myTransmit(data);
			        	System.out.println("Sending: '"+crc+"'");
			        	myTransmit(crc+"\r\n"); // send the crc here...
			        }
			        
			        CRC32 crc32 = new CRC32();
			        
			        //read back any lines of output, up to numLinesToReadBack...
			        for(int i = 0; i < numLinesToReadBack; i++) {
			        	String s = myReadline(10000);
			        	if(s == null)
			        		throw new USBDNullResponseException();
			        	else if (s.startsWith("Error: ")) {
			        		throw new USBDErrorException(s);
			        	} else if(s.equals("OK")) {
			        		throw new USBDUnexpectedResponseException(s);
			        	}
			        	System.out.println("Read back: '"+s+"'");
			        	// Each line's CRC includes "\r\n", matching the bytes the device sent,
			        	// since myReadline strips them.
			        	crc32.update((s+"\r\n").getBytes());
			        	ret.add(s);
			        }
			        // if we read back data lines, we also need to read the CRC line,
			        // which occurs immediately following the data lines themselves
			        if(numLinesToReadBack > 0) {
			        	String s = myReadline(10000);
			        	if (s != null && s.startsWith("Error: ")) {
			        		throw new USBDErrorException(s);
			        	}
			        	if(s == null)
			        		throw new USBDNullResponseException();
			        	System.out.println("Read back: '"+s+"'");
			        	
			        	// The CRC line must be all digits; Long.parseLong then cannot fail on a
			        	// 32-bit CRC value.
			        	if(!s.matches("^\\d+$"))
			        		throw new USBDUnexpectedResponseException(s);
		        		long crc = Long.parseLong(s);
		        		long myCrc = crc32.getValue();
		        		if(crc != myCrc) {
		        			System.out.println("warning, cksum not valid, myCrc("+myCrc+") != ("+crc+")");
		        			throw new USBDCRCException();
		        		} else {
		        			System.out.println("Checksum validated   "+myCrc+" == "+crc+"...");
		        		}
			        }
			        // attempt to read the command completion token, which should always be "OK"
			        String ok = myReadline(10000);
			        if(ok == null) {
			        	
			        	throw new USBDNullResponseException();
			        } else if(ok.equals("OK")) {
			        	// we got our OK token after sending the command, so we are done
			        }
			        else {
			        	throw new USBDErrorException(ok);
			        }
			        System.out.println("Got OK from USBD device for command...");
			        return ret;
				} catch (USBDRetryableException e) {
					// if any exceptions are cath-able & retryable, we will be here
					if(curRetry == maxRetrys) {
						System.err.println("More than "+curRetry+" CRC retries!");
						throw e;
					} else {
						System.out.println("WARNING: Got an exception while interacting with USB device, retrying: "+e.toString());
						// since we threw an exception, we will run the while loop again, so even though
						// we break out of the try block, we will continue the loop...
						curRetry++;
					}
				}
			}
			
		} finally {
			close();
		}
		// Reached only if the retry loop ends without returning or throwing, which the loop above
		// never allows.
		return ret;
	}
	
	static String dateStamp(Calendar date) {
		return fmtDate.format(date.getTime());
	}
	
	static String timeStamp(Calendar date) {
		return fmtTime.format(date.getTime());
	}
	
	// return the USBD unit's serial number...
	public String getSerialNumber() throws Exception {
		return commandChecked("serial");
	}
	
	// return type of user for this unit ("clinical","screening","research","school")
	public String getUserType() throws Exception {
		return commandChecked("user");
	}
	
	// return the allowed session types for this unit, split from a comma separated string
	public String[] getSessionTypes() throws Exception {
		return commandChecked("sessiontypes").split(",");
	}
	
	/**
	 * Milliseconds to seconds as text, e.g. 1500 gives "1.5".
	 */
	private String interval(int ms) {
		return Float.toString(ms/1000f);
	}
	
	// return data for the last session completed
	public Vector<String> getSession() throws Exception {
		return commandGeneral("getsession",null,5);
	}
	
	// return data for the last pte completed
	public Vector<String> getPTESession() throws Exception {
		return commandGeneral("getptesession",null,3);
	}
	
	// store pte info for research mode units
	public void storePTEInfo(String s) throws Exception {
		// Command: storepteinfo 1 \r\n NUMBYTES \r\n BLOBdATA \r\n CHKSUM \r\n
		StringBuffer sb = new StringBuffer();
		// Data block: a "1" line, the character count, then the text; commandGeneral appends the
		// CRC line.
		sb.append("1\r\n");
		sb.append(s.length()+"\r\n");
		sb.append(s+"\r\n");
		commandGeneral("storepteinfo",sb.toString(),0);
	}
	
	// return the pte info from the last pte completed
	public Vector<String> getPTEInfo() throws Exception {
		return commandGeneral("getpteinfo",null,3);
	}
	
	private static final String[] visualEvents = { "tvf","tvt","tvn" };
	private static final String[] auditoryEvents = { "tao","tat","tan" };
	
	/**
	 * Builds a schedule of "delay,event," pairs in seconds. E.g. onTime 100, offTime 600, isi
	 * 1500: focus 0.5, first gap 0.1, later gaps 1.0, final gap 0.9 before "stp".
	 */
	public void newSession(TestInfo test) throws Exception {
		SubjectInfo s = test.getSubject();
		StringBuffer sb = new StringBuffer();
		sb.append("1\r\n");
		sb.append(s.getSubject()+",");
		sb.append(test.getSession()+",");
		sb.append(timeStamp(test.getDate())+",");
		sb.append(dateStamp(s.getBirthDate())+",");
		sb.append((s.isMale() ? "m" : "f") + "\r\n");
		
		String[] event = test.isVisual() ? visualEvents : auditoryEvents;
		
		int focusTime = test.getOffTime() - test.getOnTime();
		String first = interval(test.getOnTime())+",";
		// The gap after the first stimulus runs from the end of the previous focus period to the
		// next onset.
		String rest = interval(test.getIsi() - focusTime)+",";
		String stim = first;
		String focus = interval(focusTime)+",";
		
		TestPattern p = TestPattern.getForTest(test);
		
		sb.append(interval(0)+","+event[0]+",");
		
		for(int i = 0; i < p.size(); i++) {
			// event[1] marks a target and event[2] a non-target; event[0] ends each focus period.
			sb.append(stim+event[p.isTarget(i) ? 1 : 2]+",");
			sb.append(focus+event[0]+",");
			stim = rest;
		}
		
		sb.append(interval(test.getIsi() - test.getOffTime())+",stp");
	
		sb.append("\r\n");
		
		commandGeneral("newsession",sb.toString(),0);
	}
	
	public void mux(boolean on) throws Exception {
		commandVoid("mux "+(on ? "on" : "off"));
	}
	
	public String getStatus() throws Exception {
		return commandChecked("getstatus");
	}
	
	public void startSession(String datetime, String sessionType) throws Exception {
		String data = datetime+"\r\n"+sessionType+"\r\n";
		commandGeneral("startsession",data,0);
	}
	
	public String getVersion() throws Exception {
		return commandChecked("version");
	}
	
	public void stop() throws Exception {
		commandVoid("stop");
	}
	
	public void resume() throws Exception {
		commandVoid("resume");
	}
	
	/**
	 * Reset gets no "OK" reply, so the read here only waits up to ten seconds and its result is
	 * ignored.
	 */
	public void reset() throws Exception {
		// we can't send a reset command using the commandGeneral() method, because
		// it automatically expects an OK at the end, which never happens
		// if you do a reset
		open();
		try {
			flushFIFOs();
		    myTransmit("reset\r\n");
		    myReadline(10000); // block for a bit to make sure reset runs
		} finally {
			close();
		}
	}
	
	/**
	 * Throws NumberFormatException if the reply is not a plain number.
	 */
	public long getRemainingCredits() throws Exception {
		return Long.parseLong(commandChecked("credit"));
	}
	
	public String requestCredits(int n) throws Exception {
		return commandChecked("requestcredits "+n);
	}
	
	public long getCRC(String s) {
		CRC32 crc = new CRC32();
		crc.update(s.getBytes());
		return crc.getValue();
	}
	
	public void updateCredits(long newCount) throws Exception {
	    commandGeneral("updatecredits",newCount+"\r\n",0);
	}
	
}
