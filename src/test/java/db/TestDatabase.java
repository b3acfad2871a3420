package db;

import java.io.File;
import java.nio.file.Files;

import util.ShownWindow;

/**
 * Opens a database through the program's own start path (TransactionalAspect.init) with the home
 * folder set to a new temporary folder, answering the shared-or-private question with "Private".
 */
public class TestDatabase {

	public static File open() throws Exception {
		File home = Files.createTempDirectory("tova-test").toFile();
		// user.home must be set before init, so the database goes into the temporary folder.
		System.setProperty("user.home", home.getPath());
		// The question dialog blocks init, so another thread answers it. Being a daemon, the
		// thread does not keep the JVM alive if no question comes.
		Thread answer = new Thread(() -> {
			try {
				ShownWindow.answer(null, "Private", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		answer.setDaemon(true);
		answer.start();
		TransactionalAspect.init();
		return home;
	}

	/** Opens the database that already stands in the given home folder, as a second start does. */
	public static void reopen(File home) {
		System.setProperty("user.home", home.getPath());
		TransactionalAspect.init();
	}
}
