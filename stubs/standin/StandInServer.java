package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the SDK's servers (account, web and poll host, pay, order and download servers):
 * one HTTP server on 127.0.0.1 at a free port. Each stand-in of a server registers its paths here
 * and answers from what the request carries. The host names the code uses reach it through the
 * JVM's hosts file setting (-Djdk.net.hosts.file=stubs/hosts), never through an edit of the code.
 */
public class StandInServer {
	public static final String HOST = "ralnevan.test";
	private static HttpServer sServer;
	private static final Set<String> sProxiedHosts = Collections.synchronizedSet(new HashSet<String>());

	public static synchronized int start() {
		if (sServer == null) {
			try {
				sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			sServer.setExecutor(Executors.newCachedThreadPool());
			sServer.start();
		}
		return sServer.getAddress().getPort();
	}

	public static int port() {
		return start();
	}

	/** The http URL of the stand-in under the given host name, e.g. http://ralnevan.test:PORT. */
	public static String url(String host) {
		return "http://" + host + ":" + port();
	}

	/**
	 * Fixed http hosts of the code on port 80 reach this server through the JVM's proxy selector,
	 * which this points at it for the given hosts only.
	 */
	public static synchronized void proxy(Collection<String> hosts) {
		if (sProxiedHosts.isEmpty()) {
			final ProxySelector previous = ProxySelector.getDefault();
			final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port()));
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					if (uri.getHost() != null && sProxiedHosts.contains(uri.getHost())) {
						return Collections.singletonList(proxy);
					}
					return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
					if (previous != null) {
						previous.connectFailed(uri, sa, ioe);
					}
				}
			});
		}
		sProxiedHosts.addAll(hosts);
	}

	public static synchronized void handle(String path, HttpHandler handler) {
		start();
		try {
			sServer.removeContext(path);
		} catch (IllegalArgumentException e) {
			// not registered yet
		}
		sServer.createContext(path, handler);
	}

	/** Query parameters and, for a form POST, the body's parameters. */
	public static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(exchange.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
			parse(new String(body(exchange), "UTF-8"), params);
		}
		return params;
	}

	public static void parse(String query, Map<String, String> into) throws UnsupportedEncodingException {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void sendJson(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
	}

	public static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, "text/plain", new byte[0]);
	}
}
