package util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/***************************************************************************
Talks to the local service, the host program that prepares the computer for
test mode and installs updates. One command per connection: a line sent to
the service on localhost (port from the system property "service.port"),
one line back: "DONE" on success, otherwise what went wrong.
***************************************************************************/
public class ServiceConnect
{
	private static final int DEFAULT_PORT = 8766;

	public String SendCommand(String aCommand)
	{
		// A missing property, or one that is not an integer, gives DEFAULT_PORT.
		int port = Integer.getInteger("service.port", DEFAULT_PORT);
		try (Socket socket = new Socket())
		{
			// The service is looked for on loopback only, with a 5 s limit on connecting.
			socket.connect(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 5000);
			// Installing an update may take the service a while
			socket.setSoTimeout(120000);
			Writer out = new OutputStreamWriter(socket.getOutputStream(),
				StandardCharsets.UTF_8);
			out.write(aCommand + "\n");
			// Without the flush the command could stay in the writer's buffer while both sides
			// wait for the other.
			out.flush();
			String reply = new BufferedReader(new InputStreamReader(
				socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			// null means the service closed the connection before sending a line.
			return reply != null ? reply
				: "The service closed the connection without a reply.";
		}
		catch (IOException e)
		{
			// Failures, a read timeout among them, come back as reply text instead of being
			// thrown. Callers see anything but "DONE" as the error.
			return "Could not reach the local service on port " + port
				+ ": " + e.getMessage();
		}
	}
}
