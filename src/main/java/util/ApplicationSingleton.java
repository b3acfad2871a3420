package util;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.swing.JOptionPane;

/***************************************************************************
Keeps a second copy of the program from starting: the first copy holds a lock
on a file in the user's home for as long as it runs (the system lets it go
when the program ends); a second copy tells the user and exits.
***************************************************************************/
public class ApplicationSingleton
{
	private final FileChannel channel;
	private final FileLock lock;

	public ApplicationSingleton() throws IOException
	{
		File file = new File(System.getProperty("user.home"),
			".tova-desktop.lock");
		// The channel stays open in a field, since closing it would release the lock.
		channel = new RandomAccessFile(file, "rw").getChannel();
		// null means another process holds the lock. A second try in this same program throws
		// instead of returning null.
		lock = channel.tryLock();
		if (lock == null)
		{
			String message = "The program is already running.";
			System.err.println(message);
			// showMessageDialog throws without a display, so a headless start only prints the
			// message.
			if (!GraphicsEnvironment.isHeadless())
			{
				JOptionPane.showMessageDialog(null, message,
					"Already Running", JOptionPane.WARNING_MESSAGE);
			}
			System.exit(1);
		}
	}
}
