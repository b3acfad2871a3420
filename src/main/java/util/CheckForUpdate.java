/*
 * Checks a web-published pointer for a different build, downloads the installer with its
 * signature, license and readme into the temp directory, and starts a platform-specific install.
 * The constructor reads the installed version and pointer URL from the updates resource bundle.
 * run() builds a DownloadUpdate, DownloadFiles compares versions and fetches the four files, then
 * the license text is shown. StartUpdate picks a path by os.name: on Windows it copies and
 * launches a monitor executable and sends an UPDATE command, and on Mac it runs a bundled updater
 * and parses its output, so Download and WebSetupMinusExtension must be set by run() before
 * StartUpdate is called.
 */
package util;

import data.Prefs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import ui.ExceptionDialog;
import ui.LicenseFrame;

/***************************************************************************
Queries the installed version no. and compares it to the version on the web.
***************************************************************************/
public class CheckForUpdate extends JFrame
	implements Runnable
{

	/**
	 * URL of a text resource whose body is the address of the current installer; on Mac OS X its
	 * /windows/ segment is rewritten to /mac/.
	 */
	String		CurrentVersionURL;
	String		InstalledVersion;
	/**
	 * Local temp path of the downloaded installer, set by DownloadFiles; the .sig, -license.txt
	 * and -readme.txt files sit beside it, named by appending those suffixes.
	 */
	String		Download;
	JFrame		ParentFrame;
	boolean		AutomaticEnabled;

	/**
	 * When true, the up-to-date dialog is shown and the automatic-update preference is bypassed;
	 * the no-argument constructor leaves it true.
	 */
	boolean		ManualCheck = true;
	/**
	 * Installer file name without path or extension, passed to the Windows monitor as its second
	 * argument.
	 */
	String		WebSetupMinusExtension;
	final String	UMFileName = "UpdateMonitor.exe";

	/**
	 * Copies a child process stream to standard output on its own thread, so the process cannot
	 * stall on a full pipe while the caller reads its other stream.
	 */
	class StreamReader extends Thread
	{
	    private final BufferedReader br;
	    public StreamReader(InputStream is) {
	      this.br = new BufferedReader(new InputStreamReader(is));
	    }
	    public void run() {
	      try {
		String line;
		while ((line = br.readLine()) != null) {
		  System.out.println(line);
		}
	      } catch (IOException e) { new ExceptionDialog(e); }
	    }
	  }

	public CheckForUpdate()
	{
		ResourceBundle res = ResourceBundle.getBundle("updates");
		// Bundle or preference failures are shown in a dialog rather than thrown, so any field not
		// yet reached stays null, and AutomaticEnabled stays false.
		try
		{
			InstalledVersion = res.getString("InstalledVersion");
			CurrentVersionURL = res.getString("CurrentVersionURL");
	
			String sys = System.getProperty("os.name");
			if (sys.equals("Mac OS X"))
			{
			    CurrentVersionURL = CurrentVersionURL
					.replace("/windows/", "/mac/");
			}

			AutomaticEnabled = Prefs.getPrefs().isAutomaticUpdate();
		}
		catch (Exception ex)
		{
			new ExceptionDialog(ex, "Check for update failed." +
				"\nUpdate could not connect to the internet" +
				" or may be improperly configured." +
				"\n\nInstalledVersion: " + InstalledVersion + 
				"\nCurrentVersionURL: " + CurrentVersionURL);
		}
	    
	}

	/**
	 * Runs the bundle-reading constructor first, then sets the owner frame for dialogs and whether
	 * the check was requested by the user.
	 */
	public CheckForUpdate(JFrame aFrame, boolean aManualCheck)
	{
	    this();
	    ParentFrame = aFrame;
	    ManualCheck = aManualCheck;
	}

	boolean DownloadFiles(DownloadUpdate aDU)
	{
		try
		{
			// Versions are compared as strings ignoring case, so only equality stops here; any
			// other web version, older or newer, goes on to download. For example, web 2.1 and
			// installed 2.1 return false.
			if (aDU.WebVersion.compareToIgnoreCase(InstalledVersion) == 0)
			{
				System.out.println("Latest version installed.");
				if (ManualCheck)
				{
					JOptionPane.showMessageDialog(ParentFrame,
						"Your T.O.V.A. is up-to-date."
						+" No update is required.",
						"Version Confirmed",
						JOptionPane.INFORMATION_MESSAGE);
				}
				return false;
			}

			// If there are any file size problems, abort
			Download = aDU.DownloadFile("");
			
			System.out.println("'" + Download + "' download.");
			// DownloadFile returns an empty string on cancel or failure, and the || chain stops at
			// the first empty result, so declining the first prompt skips the other three files.
			if (Download.length() == 0 ||
				aDU.DownloadFile(".sig").length()==0 ||
				aDU.DownloadFile("-license.txt").length() == 0 ||
				aDU.DownloadFile("-readme.txt").length()==0)
			{
				System.out.println("File downloaded with no"
					+" size. Download aborted.");
				return false;
			}
	
		}
		catch (Exception e)
		{
			new ExceptionDialog(e, "Downloading failed");
			return false;
		}
		return true;
	}


	/**
	 * Reads the whole resource into a string, decoding each 8192-byte chunk separately with the
	 * platform default charset.
	 */
	String DownloadTextFile(URL u) throws IOException
	{
		InputStream in = u.openStream();
		byte data[] = new byte[8192];
		String s = new String(); 
		int n = 0; 

		while ( (n=in.read(data))>0 ) 
		{ 
		    s += new String(data, 0, n); 
		} 
		in.close();
		System.out.println();

		return s;
	}

	/**
	 * Same chunked reading as DownloadTextFile, but from a local file; run() uses it to load the
	 * license text.
	 */
	String ReadTextFile(String aFile) throws IOException
	{
		InputStream in = new BufferedInputStream(new 
			FileInputStream(aFile));
		byte data[] = new byte[8192];
		String s = new String(); 
		int n = 0; 

		while ( (n=in.read(data))>0 ) 
		{ 
		    s += new String(data, 0, n); 
		} 
		in.close();

		return s;
	}

	/**
	 * The destination comes first; an existing destination file is truncated and overwritten.
	 */
	void CopyFile(String aDestFile, String aSrcFile) 
		throws IOException
	{
		try (FileInputStream in = new FileInputStream(new File(aSrcFile));
			FileOutputStream out = new FileOutputStream(new File(aDestFile)))
		{
			int blockSize = 8192;

			byte data[] = new byte[blockSize];
			int n = 0; 

			while ((n  = in.read(data)) > 0) { 
				out.write(data,0,n); 
			}
		}
	}

    /**
     * Finds the directory holding the running code from its code source URL, copies the monitor
     * executable from there into the temp directory and returns the path of the copy.
     */
    private String CopyMonitorWindows() throws IOException
    {
	// Copy Update Monitor to the temp dir and run it from there
	// Get the path of the running code
	String sourceFile = getClass().
	    getProtectionDomain().getCodeSource().getLocation().getPath();
	// For a code path such as /C:/Program%20Files/app/app.jar, these steps drop the leading slash,
	// decode only %20, switch to backslashes and cut after the last backslash, giving C:\Program
	// Files\app\.
	sourceFile = sourceFile.substring(1);
	sourceFile = sourceFile.replaceAll("%20", " ");
	sourceFile = sourceFile.replace('/','\\');
	sourceFile = sourceFile.substring(0,
					  sourceFile.lastIndexOf("\\")+1);
	System.out.println("Source Path - '" + sourceFile);
	sourceFile += UMFileName;

	String tempdir = System.getProperty("java.io.tmpdir");
	// Only a trailing backslash is tested here, while DownloadUpdate also accepts a forward slash.
	if (!tempdir.endsWith("\\"))
	    {tempdir += System.getProperty("file.separator");}
	String destFile = tempdir + UMFileName;

	System.out.println("Copying Update Monitor - '"
			   + sourceFile + "', '"
			   + destFile + "'");
	CopyFile(destFile, sourceFile);

	return destFile;
    }

	/**
	 * After the monitor starts, UPDATE followed by the local installer path is sent; a DONE reply
	 * disposes the parent frame, while any other reply kills the monitor process, deletes its temp
	 * copy and shows the reply.
	 */
	private void StartUpdateWindows()
	{
		// Copy the Update Monitor to the temp directory,
		// and run it from there
		String im;
		try { im = CopyMonitorWindows(); }
		catch(IOException e)
	    {
		new ExceptionDialog(e, "Update Failed\nCould not copy Update Monitor" +
				    "\nError on exec() method.");
		return;
	    }

		// Run the Update Monitor with the setup name
		Process theProcess = null;
		try
		{
			String args[] = new String[2];
			args[0] = im;
			args[1] = WebSetupMinusExtension;

			System.out.println("Running '" +im +" " +
					WebSetupMinusExtension + "'");

			 // Passing an array makes each element one argument, so spaces in the temp path do not
			 // split it.
			 theProcess = Runtime.getRuntime().exec(args);
		}
		catch(IOException e)
		{
		    new ExceptionDialog(e, "Update Failed\nError on exec() method - " +
				    im + ", " + WebSetupMinusExtension); 
		    return;
		}

		ServiceConnect ThisSC = new ServiceConnect();

		String response = ThisSC.SendCommand("UPDATE"
			+Download);

		// Only the exact, case-sensitive reply DONE counts as success.
		if (response.compareTo("DONE") == 0)
		{
			System.out.println("'UPDATE' worked.");
			if (ParentFrame != null)
			{
				// Exit
				System.out.println("Exiting the UI...");
				ParentFrame.dispose();
			}
		}
		else
		{
			if (theProcess != null)
			{theProcess.destroy();}
			File thisFile = new File(im);
			if (thisFile.exists())
			{new File(im).delete();}
		    JOptionPane.showMessageDialog(ParentFrame,
				"T.O.V.A. update failed:\n." +
				response, "Update Failed",
				JOptionPane.ERROR_MESSAGE);
			System.out.println("'UPDATE' failed.");
		}
	}

    /**
     * Runs the bundled updater with the installer path, app name and install directory, reading
     * its standard output line by line while a StreamReader drains its standard error.
     */
    private void StartUpdateMac()
    {
	// run the updater, then load the restart plist
	String installDir = "/Applications/TOVA";
	String appName = "TOVA.app";
	String updater = installDir 
	    + "/" + appName
	    + "/Contents/MacOS/updater";
	System.out.println("Updating: " + updater);
	System.out.println("From: " + Download);
	try {
	    String[] args = {updater, Download,
			     appName, installDir};
	    System.out.println("Running '" + updater
			       + " " + Download + " " + appName
			       + " " + installDir + "'");
	    Process theProcess = Runtime.getRuntime().exec(args);
	    BufferedReader updateProgress = new BufferedReader
		(new InputStreamReader(theProcess.getInputStream()));
	    StreamReader sr = new
		StreamReader(theProcess.getErrorStream());
	    sr.start();
	    String line = null;
	    while ((line = updateProgress.readLine()) != null) {
		System.out.println(line);
		// A line such as "Error. disk full" shows "disk full", since substring(7) skips the six
		// characters of "Error." plus the space after them.
		if(line.startsWith("Error.")) {
		    JOptionPane.showConfirmDialog(ParentFrame, 
						 "Update failed: "
						  + line.substring(7) + " Please "
						  + "double-click on "
						  + Download + " to update "
						  + "manually.",
						  "Update Failed",
						  JOptionPane.YES_NO_OPTION);
		    return;
		}
		// Breaking here leaves line non-null, which the check below uses to tell success from an
		// updater that simply ended.
		if(line.startsWith("Finished.")) {
		    break;
		}
	    }
	    // The updater ended without reporting success
	    if (line == null) {
		return;
	    }
	    int restart = JOptionPane.showConfirmDialog
		(ParentFrame, 
		 "Update succeeded. "
		 + "Close and restart the application?",
		 "Update Succeeded",
		 JOptionPane.YES_NO_OPTION);
	    if(restart == JOptionPane.YES_OPTION)
		{
		    // The restart plist is loaded through launchctl, and exec does not wait for it, so the
		    // JVM exits right after starting that command.
		    String[] loadargs = {"launchctl", "load",
					 installDir + "/" + appName
					 + "/Contents/Resources/"
					 + "com.tovacompany.RestartTOVA.plist"};
		    Runtime.getRuntime().exec(loadargs);
		    System.exit(0);
		}
	}
	catch(Exception e)
	    {
		new ExceptionDialog(e,"Update Failed\nError on exec() method"
			    +  updater + "\n" + Download);
	    }
    }
	/**
	 * Any OS name that neither starts with Windows nor equals Mac OS X does nothing.
	 */
	public void StartUpdate()
	{
		String sys = System.getProperty("os.name");
		if (sys.startsWith("Windows"))
		{
			StartUpdateWindows();
		}	
		else if (sys.equals("Mac OS X"))
		{
			StartUpdateMac();
		}	
	}



	public void run()
	{
		// Automatic checks stop here when the preference is off, which includes a constructor
		// failure that left AutomaticEnabled false.
		if (!ManualCheck && !AutomaticEnabled)
		{return;}

		DownloadUpdate du;
		try
		{
			// Construction fetches the pointer and parses the version, throwing if the installer
			// name lacks a dot or an underscore-separated version.
			du = new DownloadUpdate(CurrentVersionURL, ParentFrame);
			WebSetupMinusExtension = du.WebSetupMinusExtension;
		}
		catch(Exception e)
		{
			new ExceptionDialog(e, "Download failed");
			return;
		}

		System.out.println("Web setup minus extension - '" 
			+WebSetupMinusExtension +"'");
		System.out.println("Web version - '" +du.WebVersion +"'");

		// Check the version - if no new version, return
		if (!DownloadFiles(du))
		{
			return;
		}

		try
		{
			// Show license
			String licenseText = ReadTextFile(Download +"-license.txt");
			// The license comes from the local file downloaded beside the installer; the frame
			// receives this checker and the web version.
			LicenseFrame lf = new LicenseFrame(licenseText, this, du.WebVersion);
		}
		catch(Exception e)
		{
		    new ExceptionDialog(e, "Error on exec() method"); 
		}
	}

	public static void main(String args[])
	{
		// Standalone entry point: the check runs with no parent frame and with ManualCheck left
		// true.
		Runnable theJob = new CheckForUpdate();
		Thread t = new Thread(theJob);
		t.start();
	}

}
