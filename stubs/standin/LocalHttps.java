package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stand-in for TLS on port 443 of the fixed https hosts that stubs/hosts maps to this machine
 * (the stand-in server speaks plain HTTP on a port of its own). After install(), an https URL
 * with no port whose host resolves to a loopback address is opened as http://HOST:PORT/same-path
 * of StandInServer; every other https URL keeps the JDK's handler.
 */
public class LocalHttps {
	private static boolean sInstalled;

	public static synchronized void install() {
		if (sInstalled) {
			return;
		}
		try {
			// made before the factory: a URL built on it inherits the JDK's https handler
			final URL jdkHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					return "https".equals(protocol) ? new Handler(jdkHttps) : null;
				}
			});
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (Error e) {
			// another sandbox of this JVM set the factory already
			System.out.println("LocalHttps: " + e.getMessage());
		}
		sInstalled = true;
	}

	private static class Handler extends URLStreamHandler {
		private final URL mJdkHttps;

		Handler(URL jdkHttps) {
			mJdkHttps = jdkHttps;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			if (u.getPort() == -1 && isLocal(u.getHost())) {
				return new URL("http", u.getHost(), StandInServer.port(), u.getFile()).openConnection();
			}
			return new URL(mJdkHttps, u.toExternalForm()).openConnection();
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}

		private static boolean isLocal(String host) {
			try {
				return InetAddress.getByName(host).isLoopbackAddress();
			} catch (IOException e) {
				return false;
			}
		}
	}
}
