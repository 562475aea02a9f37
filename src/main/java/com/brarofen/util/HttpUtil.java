package com.brarofen.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The pay SDK's HTTP(S) client: a form POST that returns the response body.
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	/**
	 * This is 30 seconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Posts form (UTF-8, url-encoded; null values are left out, a null form sends an empty body)
	 * to url and returns the body of the reply. With a cookie store, the store's cookies that
	 * match the url's host and path go with the request, and the cookies the server sets are put
	 * into the store. A reply with an error status throws.
	 */
	public static String post(String url, Map<String, String> form, CookieStore store) throws Exception {
		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (store != null) {
				String cookies = cookieHeader(store, u);
				if (cookies.length() > 0) {
					conn.setRequestProperty("Cookie", cookies);
				}
			}
			// Headers must be set before getOutputStream, because opening the stream sends them.
			byte[] body = encode(form).getBytes("UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int status = conn.getResponseCode();
			if (store != null) {
				// Cookies are stored before the body is read, so a reply with an error status
				// still updates the store.
				readCookies(conn, u, store);
			}
			SLog.i(TAG, "POST " + u.getHost() + u.getPath() + " " + status);
			// For a status of 400 or more getInputStream throws, and that is the throw the
			// method's comment describes.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream res = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				res.write(buffer, 0, len);
			}
			in.close();
			// The reply is decoded as UTF-8 whatever charset the server names.
			return new String(res.toByteArray(), "UTF-8");
		} finally {
			// The connection is disconnected on every path, including when a read throws.
			conn.disconnect();
		}
	}

	private static String encode(Map<String, String> form) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (form != null) {
			for (Map.Entry<String, String> e : form.entrySet()) {
				if (e.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				// URLEncoder writes a space as '+': {a="x y"} gives a=x+y. The pairs follow the
				// map's iteration order.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/** name=value pairs of the unexpired cookies whose domain and path match the url. */
	private static String cookieHeader(CookieStore store, URL u) {
		StringBuilder sb = new StringBuilder();
		Date now = new Date();
		String host = u.getHost().toLowerCase();
		// An empty path counts as "/", so a cookie with path "/" still matches a bare host URL.
		String path = u.getPath().length() == 0 ? "/" : u.getPath();
		for (Cookie cookie : store.getCookies()) {
			// A cookie without a domain goes to any host.
			String domain = cookie.getDomain() == null ? host : cookie.getDomain().toLowerCase();
			// A leading dot is ignored: ".example.com" matches example.com and a.example.com, but
			// not badexample.com.
			if (domain.startsWith(".")) {
				domain = domain.substring(1);
			}
			boolean domainMatch = host.equals(domain) || host.endsWith("." + domain);
			// The path test is a prefix test on the raw path. A cookie without a path matches
			// every path.
			boolean pathMatch = cookie.getPath() == null || path.startsWith(cookie.getPath());
			if (domainMatch && pathMatch && !cookie.isExpired(now)) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				// Values go out exactly as stored, with no quoting or encoding.
				sb.append(cookie.getName()).append('=').append(cookie.getValue());
			}
		}
		return sb.toString();
	}

	/** Puts each Set-Cookie of the reply into the store; domain and path default to the url's. */
	private static void readCookies(HttpURLConnection conn, URL u, CookieStore store) {
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// HttpURLConnection returns the status line under a null key, hence the null check.
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String value : header.getValue()) {
				try {
					// One header can hold several cookies. A malformed header is logged and
					// skipped, and the other headers are still stored.
					for (HttpCookie c : HttpCookie.parse(value)) {
						BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
						cookie.setDomain(c.getDomain() != null ? c.getDomain() : u.getHost());
						cookie.setPath(c.getPath() != null ? c.getPath() : "/");
						// A Max-Age of -1 (none given) leaves no expiry, making a session cookie.
						// A Max-Age of 0 expires at once. 1000L keeps the millisecond product in
						// long range.
						if (c.getMaxAge() >= 0) {
							cookie.setExpiryDate(new Date(System.currentTimeMillis() + c.getMaxAge() * 1000L));
						}
						store.addCookie(cookie);
					}
				} catch (IllegalArgumentException e) {
					SLog.w(TAG, "bad cookie: " + e.getMessage());
				}
			}
		}
	}
}
