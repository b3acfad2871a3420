/*
 * Repeatedly exercises the device protocol: each pass of the endless loop builds a fresh USBD on
 * the first FTDI device listed and runs a series of its commands, from session setup and queries
 * through stop, resume, mux, reset and credit updates. Every USBD command opens and closes the
 * device itself, and the first exception from any call ends the loop and is shown in an
 * ExceptionDialog.
 */
package util;

import data.SubjectInfo;
import data.TestInfo;

import java.util.Calendar;
import java.util.Vector;

import ui.ExceptionDialog;

public class USBDTestComm {
    
    public static void main(String[] args) {

	
    	try {
    		while(true) {
    			USBD usbd = new USBD();
    			usbd.startSession("2008-01-01", "pte");
    			usbd.storePTEInfo("this is a test");
    			Calendar cal = Calendar.getInstance();
    			SubjectInfo si = new SubjectInfo();
    			si.setSubject(3333);
    			si.setBirthDate(cal);
    			TestInfo info = new TestInfo();
    			info.setSerial("3333333");
    			info.setSubject(si);
    			info.setFormat(0);
    			info.setDate(Calendar.getInstance());
    			
    			Vector<String> v = usbd.getSession();
    			System.out.println("get session response: "+v);
    			    			
    			String x = usbd.getSerialNumber();
    			System.out.println("Serial: "+x);
    			x = usbd.getUserType();
    			System.out.println("User: "+x);
    			String[] y = usbd.getSessionTypes();
    			System.out.print("Session Types: ");
    			for(String q : y) System.out.print(q+",");
    			System.out.println();
    			x = usbd.getVersion();
    			System.out.println("Version: "+x);
    			usbd.getSession();
    			usbd.stop();
    			usbd.resume();
    			usbd.mux(true);
    			usbd.mux(false);
    			usbd.reset();
				long credits = usbd.getRemainingCredits();
				
				System.out.println("Remaining credits are: "+credits);
				// The count is 500 plus the clock's milliseconds mod 100, so 500 to 599, and the
				// next read shows whether it was stored.
				usbd.updateCredits(500+(System.currentTimeMillis()%100));
				credits = usbd.getRemainingCredits();
				
				System.out.println("Remaining credits are: "+credits);
				usbd.newSession(info);
    		}
		} catch (Exception e) {  new ExceptionDialog(e); } 
		
    }
    
    
    
}
