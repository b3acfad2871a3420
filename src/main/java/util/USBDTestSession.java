/*
 * Runs one whole device session: it uploads a session built from a sample subject, starts it,
 * polls the status every 3 seconds until it reads "finished", then prints the five session lines
 * read back.
 */
package util;

import data.SubjectInfo;
import data.TestInfo;

import java.util.Calendar;
import java.util.Vector;

public class USBDTestSession {
    
    public static void main(String[] args) throws Exception {

    	USBD usbd = new USBD();
		Calendar cal = Calendar.getInstance();
		SubjectInfo si = new SubjectInfo();
		si.setSubject(3333);
		si.setBirthDate(cal);
		TestInfo info = new TestInfo();
		info.setSerial("3333333");
		info.setSubject(si);
		info.setFormat(0);
		info.setDate(Calendar.getInstance());
		usbd.newSession(info);
		usbd.startSession("2008-01-01", "usbd");
		String status;
		// The loop has no limit and ends only on "finished" or when a command throws.
		do {
			Thread.sleep(3000);
			System.out.println("Checking to see if test is done...");
			status = usbd.getStatus();
			System.out.println("Status = '"+status+"'");
		} while (!status.equals("finished"));
		
		Vector<String> v = usbd.getSession();
		System.out.println("get session response: "+v);
    	    	
    }
    
    
    
}
