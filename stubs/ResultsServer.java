package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the HTTP server behind Ping's -u url; not part of the program.
 *
 * It takes each POST of results, hands on the body it received and answers 200 with no body.
 * Run as: java stubs/ResultsServer.java [port] (default 8080); it prints each body.
 */
public class ResultsServer {

	public static void main(final String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port, System.out::println);
		System.out.printf("results stand-in on http://127.0.0.1:%d/\n", port);
	}

	/**
	 * Starts serving every path on the port (0 = any free one).
	 */
	public static HttpServer start(final int port, final Consumer<String> received) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);

		server.createContext("/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				received.accept(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});

		server.start();
		return server;
	}
}
