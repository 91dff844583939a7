package jp.obtarel.nbpfshellappsdk.http.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A response whose status is 300 or above.
 */
public class HttpResponseException extends IOException {

	private final int statusCode;
	private final Map<String, List<String>> headers;

	public HttpResponseException(int statusCode, String message, Map<String, List<String>> headers) {
		super(message);
		this.statusCode = statusCode;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}
}
