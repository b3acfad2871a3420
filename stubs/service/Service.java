/*
 * Stand-in for the local service: the host program (on Windows) that util.ServiceConnect talks to,
 * which prepares the computer for test mode and installs downloaded updates with the rights the
 * program lacks. This stand-in changes nothing on the computer; it checks each command as the
 * service would and answers one line: "DONE", or what is wrong.
 *
 * Run: java stubs/service/Service.java [port]   (default 8766, localhost only; the program finds
 * it through -Dservice.port=<port>, default 8766)
 *
 * Protocol: one command line per connection, one reply line (UTF-8).
 *   PREPARE        -> DONE
 *   UPDATE<file>   -> DONE when <file> is an existing setup file named <name>_<version>.<ext>
 *                     and <file>.sig beside it holds the file's SHA-256 digest (hex), as the site
 *                     serves it; otherwise the reason. (The real service checks the installer's
 *                     signature before it runs it.)
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.HexFormat;

public class Service {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
		try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
			System.out.println("Service stand-in on localhost:" + port);
			while (true) {
				try (Socket s = server.accept()) {
					String command = new BufferedReader(new InputStreamReader(s.getInputStream(),
						StandardCharsets.UTF_8)).readLine();
					String reply = command == null ? "ERROR empty command" : answer(command);
					System.out.println(command + " -> " + reply);
					Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
					out.write(reply + "\n");
					out.flush();
				} catch (IOException e) {
					System.out.println("Connection failed: " + e);
				}
			}
		}
	}

	static String answer(String command) {
		if (command.equals("PREPARE"))
			return "DONE";
		if (!command.startsWith("UPDATE"))
			return "ERROR unknown command '" + command + "'";
		String name = command.substring("UPDATE".length()).trim();
		if (name.isEmpty())
			return "ERROR no setup file given";
		try {
			return update(name);
		} catch (Exception e) {
			return "ERROR could not check " + name + ": " + e;
		}
	}

	static String update(String name) throws Exception {
		Path file = Paths.get(name);
		if (file.getFileName() == null || !file.getFileName().toString().matches("[^_]+_[^_]+\\.\\w+"))
			return "ERROR bad setup file name '" + file.getFileName() + "' (expected <name>_<version>.<ext>)";
		if (!file.isAbsolute() || !Files.isRegularFile(file))
			return "ERROR setup file not found: " + name;
		Path sig = Paths.get(name + ".sig");
		if (!Files.isRegularFile(sig))
			return "ERROR signature file not found: " + sig;
		String digest = HexFormat.of().formatHex(
			MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
		String signed = new String(Files.readAllBytes(sig), StandardCharsets.US_ASCII).trim().split("\\s+")[0];
		if (!digest.equalsIgnoreCase(signed))
			return "ERROR signature does not match " + file.getFileName();
		System.out.println("Would now run the installer " + name);
		return "DONE";
	}
}
