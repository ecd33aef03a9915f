package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Stand-in for the UDP pong responder that Ping pings; not part of the program.
 *
 * Every datagram is sent back to its sender as it came, followed by one length byte and the
 * sender's address bytes as seen here (4 for IPv4, 16 for IPv6), which Ping reads as its public
 * address. Run as: java stubs/PongServer.java [port] (default 4442).
 */
public class PongServer {

	public static void main(final String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4442;
		System.out.printf("pong stand-in on udp port %d\n", port);
		serve(new DatagramSocket(port));
	}

	/**
	 * Answers until the socket is closed.
	 */
	public static void serve(final DatagramSocket socket) throws IOException {
		byte[] buf = new byte[1500];
		DatagramPacket in = new DatagramPacket(buf, buf.length);

		while (true) {
			in.setLength(buf.length);
			try {
				socket.receive(in);
			}
			catch (SocketException x) {
				if (socket.isClosed())
					return;
				throw x;
			}

			byte[] addr = in.getAddress().getAddress();
			int n = in.getLength();
			byte[] out = new byte[n + 1 + addr.length];
			System.arraycopy(buf, 0, out, 0, n);
			out[n] = (byte) addr.length;
			System.arraycopy(addr, 0, out, n + 1, addr.length);

			socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
		}
	}
}
