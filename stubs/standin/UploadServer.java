package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the portal's picture upload server, the target of the upload_url that a portal
 * page hands over with its data_uploader command (DataUploadHelper posts there). It reads the
 * multipart form, stores the "pic_file" part and answers the JSON that DataUploadResponse reads:
 * the request's "req_id", result 0 and the new picture's unique_id; a form without a picture gets
 * result 1 and a result_text.
 */
public class UploadServer {
	public static final String PATH = "/_api_upload_pic";

	private static final List<byte[]> sPictures = new ArrayList<byte[]>();

	public static void install() {
		StandInServer.handle(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, byte[]> parts = parts(exchange);
				byte[] picture = parts.get("pic_file");
				try {
					JSONObject answer = new JSONObject();
					answer.put("req_id", parts.containsKey("req_id") ? new String(parts.get("req_id"), "UTF-8") : "");
					if (picture == null || picture.length == 0) {
						answer.put("result", 1);
						answer.put("result_text", "no picture");
					} else {
						answer.put("result", 0);
						answer.put("unique_id", store(picture));
					}
					StandInServer.sendJson(exchange, answer.toString());
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
	}

	/** The stored picture with the given unique_id, or null. */
	public static synchronized byte[] picture(int uniqueId) {
		return uniqueId < 1 || uniqueId > sPictures.size() ? null : sPictures.get(uniqueId - 1);
	}

	private static synchronized int store(byte[] picture) {
		sPictures.add(picture);
		return sPictures.size();
	}

	/** The parts of a multipart/form-data body by name; an empty map for any other body. */
	static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		byte[] body = StandInServer.body(exchange);
		if (at < 0) {
			return parts;
		}
		String boundary = "--" + type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
		// ISO-8859-1 keeps one char per byte, so the file bytes come back unchanged
		String text = new String(body, "ISO-8859-1");
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			int nameAt = headers.indexOf("name=\"");
			if (nameAt < 0) {
				continue;
			}
			String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			parts.put(name, content.getBytes("ISO-8859-1"));
		}
		return parts;
	}
}
