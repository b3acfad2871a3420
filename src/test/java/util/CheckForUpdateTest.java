/*
 * Runs the update check and the service connection against two helper programs. They are started
 * once for the class as separate Java processes on free loopback ports: an update site serving a
 * temp directory, and a service that answers commands. Each test writes the version file and setup
 * files the site serves, runs a CheckForUpdate on its own thread, and answers its dialogs through
 * ShownWindow. Preferences and java.io.tmpdir are changed inside a test and restored in finally.
 * The service port reaches the code under test through the service.port property.
 */
package util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.ResourceBundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import data.Prefs;
import ui.ServiceConnectFrame;

/** CheckForUpdate and ServiceConnect against the update-site and service stand-ins, started here. */
public class CheckForUpdateTest {
	/**
	 * Both processes live for the whole class and are destroyed after it.
	 */
	private static Process site, service;
	private static Path windows;
	private static int sitePort;

	@BeforeClass
	public static void startStandIns() throws Exception {
		Path root = Files.createTempDirectory("site");
		windows = Files.createDirectory(root.resolve("windows"));
		// Ports are chosen before the helpers start, because each helper is given its port on the
		// command line.
		sitePort = freePort();
		int servicePort = freePort();
		site = start("stubs/update-site/UpdateSite.java", root.toString(), "" + sitePort);
		service = start("stubs/service/Service.java", "" + servicePort);
		// Both helpers must accept connections before any test runs.
		waitFor(sitePort);
		waitFor(servicePort);
		System.setProperty("service.port", "" + servicePort);
	}

	@AfterClass
	public static void stopStandIns() {
		site.destroy();
		service.destroy();
		System.clearProperty("service.port");
	}

	/**
	 * Runs a single-file Java source with the java executable of this JVM and passes args after
	 * the source path. Output is merged and discarded, so a full pipe cannot block the child.
	 */
	private static Process start(String source, String... args) throws IOException {
		String[] command = new String[args.length + 2];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = source;
		System.arraycopy(args, 0, command, 2, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free loopback port, which is read and then
		// released when the socket closes.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static void waitFor(int port) throws Exception {
		// Retries the connection every 100 ms and rethrows the failure on attempt 301, after about
		// 30 seconds.
		for (int i = 0;; i++)
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
	}

	/** A check against the site stand-in, which offers this setup version. */
	private static CheckForUpdate check(boolean manual, String version) throws IOException {
		String url = "http://localhost:" + sitePort + "/windows/";
		// The version file holds a single line with the full setup URL. Tests change the version
		// in it to offer a newer release or the installed one.
		Files.writeString(windows.resolve("CurrentVersion.txt"), url + "Setup_" + version + ".exe\n");
		CheckForUpdate check = new CheckForUpdate(null, manual);
		// The URL field is set after construction so the check reads the version file from the
		// local site.
		check.CurrentVersionURL = url + "CurrentVersion.txt";
		return check;
	}

	private static Thread run(CheckForUpdate check) {
		// The check runs on its own thread, which leaves the test thread free to answer its
		// dialogs.
		Thread t = new Thread(check);
		t.start();
		return t;
	}

	@Test
	public void startupCheckDownloadsANewerVersionForTheService() throws Exception {
		byte[] setup = "setup program 9.9.9".getBytes();
		Files.write(windows.resolve("Setup_9.9.9.exe"), setup);
		// The .sig file holds the setup's SHA-256 in lowercase hex, then two spaces and the file
		// name.
		Files.writeString(windows.resolve("Setup_9.9.9.exe.sig"),
				HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(setup)) + "  Setup_9.9.9.exe\n");
		Files.writeString(windows.resolve("Setup_9.9.9.exe-license.txt"), "You may use version 9.9.9.");
		Files.writeString(windows.resolve("Setup_9.9.9.exe-readme.txt"), "New in 9.9.9.");
		Path downloads = Files.createTempDirectory("downloads");
		String tmp = System.getProperty("java.io.tmpdir");
		boolean automatic = Prefs.getPrefs().isAutomaticUpdate();
		// Downloads land in java.io.tmpdir, so pointing it at a fresh directory keeps what the
		// check writes apart.
		System.setProperty("java.io.tmpdir", downloads.toString());
		try {
			Prefs.getPrefs().setAutomaticUpdate(true);
			// With automatic update on, the startup check asks to download; Yes downloads, and
			// Cancel on the install question stops there.
			CheckForUpdate check = check(false, "9.9.9");
			Thread t = run(check);
			assertTrue(ShownWindow.answer("Download T.O.V.A. update?", "Yes", null).contains(", 9.9.9, is available."));
			assertTrue(ShownWindow.answer("Install T.O.V.A. 9.9.9?", "Cancel", null).contains("You may use version 9.9.9."));
			// join waits at most 10 s, so a stuck check makes the file asserts fail instead of
			// hanging the run.
			t.join(10000);
			assertArrayEquals(setup, Files.readAllBytes(downloads.resolve("Setup_9.9.9.exe")));
			for (String companion : new String[] { ".sig", "-license.txt", "-readme.txt" })
				assertArrayEquals(Files.readAllBytes(windows.resolve("Setup_9.9.9.exe" + companion)),
						Files.readAllBytes(downloads.resolve("Setup_9.9.9.exe" + companion)));
			// what the Windows step sends the local service once the license is accepted
			assertEquals("DONE", new ServiceConnect().SendCommand("UPDATE" + check.Download));
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
			Prefs.getPrefs().setAutomaticUpdate(automatic);
		}
	}

	@Test
	public void aFailedDownloadLeavesNoFileAndClosingTheQuestionIsNo() throws Exception {
		Path downloads = Files.createTempDirectory("downloads");
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", downloads.toString());
		try {
			// the site names 9.9.8 before its setup file is there
			Thread t = run(check(true, "9.9.8"));
			// The site names 9.9.8 but has no setup file, so the download after Yes fails and an
			// error dialog reports it. No file is left behind.
			ShownWindow.answer("Download T.O.V.A. update?", "Yes", null);
			assertTrue(ShownWindow.answer("Exception Occurred", "Ok", null).contains("Download Failed"));
			t.join(10000);
			assertFalse(Files.exists(downloads.resolve("Setup_9.9.8.exe")));

			// The setup file now exists, but closing the question with no button counts as No, so
			// nothing is downloaded.
			Files.write(windows.resolve("Setup_9.9.8.exe"), "setup program 9.9.8".getBytes());
			t = run(check(true, "9.9.8"));
			ShownWindow.answer("Download T.O.V.A. update?", null, null);
			t.join(10000);
			assertFalse(Files.exists(downloads.resolve("Setup_9.9.8.exe")));
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	@Test
	public void withAutomaticCheckOffOnlyTheCheckByHandAsks() throws Exception {
		boolean automatic = Prefs.getPrefs().isAutomaticUpdate();
		try {
			// With automatic update off, the startup check offering 9.9.9 ends without asking and
			// leaves WebSetupMinusExtension null.
			Prefs.getPrefs().setAutomaticUpdate(false);
			String installed = ResourceBundle.getBundle("updates").getString("InstalledVersion");
			CheckForUpdate atStart = check(false, "9.9.9");
			run(atStart).join(10000);
			assertNull(atStart.WebSetupMinusExtension);

			// A check by hand that offers the installed version, read from the updates bundle,
			// reports that no update is needed.
			Thread t = run(check(true, installed));
			assertTrue(ShownWindow.answer("Version Confirmed", "OK", null).contains("up-to-date. No update is required."));
			t.join(10000);

			CheckForUpdate siteDown = check(true, installed);
			// A freshly freed port has no listener, so fetching the version file fails and the
			// check by hand shows the error.
			siteDown.CurrentVersionURL = "http://localhost:" + freePort() + "/windows/CurrentVersion.txt";
			run(siteDown).join(10000);
			assertTrue(ShownWindow.answer("Exception Occurred", "Ok", null).contains("Download failed"));
		} finally {
			Prefs.getPrefs().setAutomaticUpdate(automatic);
		}
	}

	@Test
	public void serviceConnectFramePreparesTestMode() throws Exception {
		// The frame sends PREPARE to the service. The loop polls for up to 10 s for the frame to
		// close itself, and the response must be DONE.
		ServiceConnectFrame frame = new ServiceConnectFrame("PREPARE", "Preparing for Test mode...");
		for (int i = 0; i < 100 && frame.isDisplayable(); i++)
			Thread.sleep(100);
		assertEquals("DONE", frame.getResponse());
		assertFalse(frame.isDisplayable()); // closed on "DONE"
	}
}
