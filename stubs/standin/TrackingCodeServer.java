package standin;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the ad tracking-code service that OptiMadTrackingCode reports installs to
 * (http://track.optimad.example/tracking_code/install?code&package&device). The first report of a
 * code, package and device answers 201, a repeat 200, a report without a code 400. The service's
 * host is on port 80: it reaches this server through StandInServer.proxy.
 */
public class TrackingCodeServer {
	private static final Set<String> sInstalls = new HashSet<String>();

	public static void install() {
		StandInServer.handle("/tracking_code/install", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = StandInServer.params(exchange);
				String code = params.get("code");
				int status;
				if (code == null || code.length() == 0) {
					status = 400;
				} else {
					synchronized (sInstalls) {
						status = sInstalls.add(code + "|" + params.get("package") + "|" + params.get("device")) ? 201 : 200;
					}
				}
				StandInServer.send(exchange, status, "text/plain", Integer.toString(status).getBytes("UTF-8"));
			}
		});
		StandInServer.proxy(Collections.singletonList("track.optimad.example"));
	}
}
