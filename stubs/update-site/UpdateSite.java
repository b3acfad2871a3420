/*
 * Stand-in for the update web site that util.CheckForUpdate and util.DownloadUpdate read. It
 * serves the files of a folder over HTTP on localhost only (GET and HEAD).
 *
 * Run: java stubs/update-site/UpdateSite.java <dir> [port]   (default port 8765)
 *
 * The folder holds windows/ and mac/ (the program asks for mac/ on a Mac), each with:
 *   CurrentVersion.txt       one line: the URL of the setup file, e.g.
 *                            http://localhost:8765/windows/Setup_8.1.0.exe
 *                            (the version is the text between '_' and the last '.')
 *   Setup_8.1.0.exe          the setup file
 *   Setup_8.1.0.exe.sig      its SHA-256 digest in hex (sha256sum Setup_8.1.0.exe > Setup_8.1.0.exe.sig),
 *                            which the local service (stubs/service) checks before installing
 *   Setup_8.1.0.exe-license.txt, Setup_8.1.0.exe-readme.txt   shown / kept with the update
 * A version equal to InstalledVersion (updates.properties) means "up-to-date": nothing else is fetched.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.*;

public class UpdateSite {
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java UpdateSite.java <dir> [port]");
			System.exit(2);
		}
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		HttpServer server = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> serve(root, ex));
		server.start();
		System.out.println("Update site stand-in: http://localhost:" + port + "/ from " + root);
	}

	static void serve(Path root, HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
		int status = !method.equals("GET") && !method.equals("HEAD") ? 405
			: file.startsWith(root) && Files.isRegularFile(file) ? 200 : 404;
		System.out.println(method + " " + ex.getRequestURI() + " -> " + status);
		if (status != 200) {
			ex.sendResponseHeaders(status, -1);
		} else if (method.equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Long.toString(Files.size(file)));
			ex.sendResponseHeaders(200, -1);
		} else {
			ex.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(file, out);
			}
		}
		ex.close();
	}
}
