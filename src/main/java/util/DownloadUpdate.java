/*
 * Resolves the current installer address from a pointer URL, derives the version from the
 * installer's file name, and downloads the installer and companion files into the temp directory
 * after one user confirmation. The constructor fetches the pointer and parses the names.
 * DownloadFile maps a suffix to a temp path, reuses an existing file, asks for confirmation at
 * most once per object and streams the data through saveBinaryFile under a progress monitor.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;

import ui.ExceptionDialog;

public class DownloadUpdate
{
	String 	Prompt;
	String 	PromptTitle;
	URL	SourceURL;
	JFrame	ParentFrame;
	String	WebVersion;
	String	WebSetupMinusExtension;
	/**
	 * Set after the first Yes, so later DownloadFile calls on the same object skip the prompt.
	 */
	boolean	DownloadAllowed = false;


	public DownloadUpdate(String aURLText, JFrame aFrame)
		throws IOException
	{
	    System.out.println("PreGet - '" + aURLText + "'");
	    SourceURL = GetCurrentURL(new URL(aURLText));
		ParentFrame = aFrame;

		// Web version is parsed from the file name of the 
		// web install
		String webVersionFile = SourceURL.toString();
		System.out.println("PostGet");
		// Deduce the web version from the install name
		webVersionFile = webVersionFile.
			substring(webVersionFile.lastIndexOf('/')+1);
		// For a URL ending /setup_2.1.exe the name is setup_2.1.exe, the base setup_2.1 and the
		// version 2.1. A name without a dot throws from substring, and a base without an
		// underscore throws on the index.
		WebSetupMinusExtension = webVersionFile.
			substring(0, webVersionFile.lastIndexOf('.'));
		WebVersion = WebSetupMinusExtension.split("_")[1];
	

		Prompt = "A new version of the TOVA, "
			+WebVersion 
			+", is available. Would you like to download it?";
		PromptTitle = "Download T.O.V.A. update?";
	}

	/**
	 * Reads the whole response with the platform charset and uses the text unchanged as the new
	 * URL.
	 */
	public URL GetCurrentURL(URL u) throws IOException
	{
	    InputStream in = u.openStream();
	    String text;
	    try { text = new String(in.readAllBytes()); }
	    finally { in.close(); }
	    System.out.println(text);
	    return new URL(text);
	}
    
    	/***************************************************************************
     	Downloads the file with ext appended to the source URL 
	into the temp directory.
	Returns the pathname of the local file, or "" if cancelled or failed.
	***************************************************************************/
    	public String DownloadFile(String ext)
        {

		String parse = SourceURL.toString() +ext;
		try
		{

			URL u2 = new URL(parse);
			String webVersionFile = parse.
				substring(parse.lastIndexOf('/')+1);
			String tempdir = System.getProperty("java.io.tmpdir");
			if (!tempdir.endsWith("/") 
			    && !tempdir.endsWith("\\"))
			    {
				tempdir +=System.getProperty("file.separator");
			    }
			String downloadedFile = tempdir +webVersionFile;
			System.out.println("tempdir = '" +tempdir+"'");

			// An existing temp file is returned with no prompt and no download, so a file left
			// from an earlier run counts as already downloaded.
			if (!new File(downloadedFile).exists())
			{
				if (!DownloadAllowed)
				{
				    int selection = JOptionPane.showConfirmDialog(ParentFrame, 
						      Prompt, PromptTitle,
						      JOptionPane.YES_NO_OPTION);
				    if(selection != JOptionPane.YES_OPTION)
				    {
						System.out.println("Update " 
							+"download cancelled.");
						return "";
				    }

					DownloadAllowed = true;
				}

				// Save to 'downloadedFile'  
				FileOutputStream out = new FileOutputStream(
					downloadedFile);

				System.out.println("Downloading '"
					+downloadedFile +"'...");
				try { saveBinaryFile(u2, out); }
				catch(IOException e)
				{
					// A partial file would pass for the whole download later
					out.close();
					new File(downloadedFile).delete();
					throw e;
				}

				out.close();
			}
			else
			{
				System.out.println("'"+webVersionFile 
					+"' exists already.");
			}

			return downloadedFile;
		}
		catch(IOException e)
		{
			new ExceptionDialog(e, "Download Failed\n" + parse);
		}
		return "";
	}

	public void saveBinaryFile(URL u, OutputStream out) throws IOException
	{
	    InputStream in = u.openStream();
	    System.out.println("input stream reported bytes available: " +
			       in.available());
	    String path = u.getPath();
	    String fileName = path.substring(path.lastIndexOf("/") +1);
	    ProgressMonitorInputStream pm =
		new ProgressMonitorInputStream(ParentFrame,
		  ("Downloading '" + fileName + "'"),
		  in);
	    // The maximum comes from the Content-Length of a separate connection, which is -1 when the
	    // server does not send it.
	    pm.getProgressMonitor().setMaximum(u.openConnection().getContentLength());
	int blockSize = 8192;

	byte data[] = new byte[blockSize];

	int downloadSize  = u.openConnection().getContentLength();
	System.out.println("This->" +Integer.toString(downloadSize));

	int n = 0; 
	try {
	    // Reading through the progress stream advances the monitor, and closing it in finally also
	    // closes the URL stream beneath it.
	    while ((n  = pm.read(data)) > 0) { 
    		out.write(data,0,n); 
	    }
	} finally {
	    pm.close();
	}

    }

	public static void main(String args[])
	{
	}

}
