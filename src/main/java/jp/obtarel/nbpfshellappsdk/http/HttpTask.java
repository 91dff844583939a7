/*
 * AsyncTask that carries out one prepared connection off the main thread and reports through a
 * ResponseHandler. onPreExecute sends the start notice; doInBackground writes the body if output
 * was enabled, reads the reply, falling back to the error stream, and disconnects; onPostExecute
 * passes any text read to handleResponse, or otherwise a failure, and then the finish notice. The
 * background and post steps share their result only through the response and error fields. A
 * cancelled task reports an InterruptedException failure, and because AsyncTask then skips
 * onPostExecute, no finish notice follows.
 */
package jp.obtarel.nbpfshellappsdk.http;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Scanner;

/**
 * The task class which actually performs the request. 
 */
public class HttpTask extends AsyncTask<Void, String, Void> {

	private HttpURLConnection connection = null;
	private ResponseHandler callback = null;
	private HttpRequest request = null;

	private String body = null;
	private String response = null;
	private Exception error = null;

	public HttpTask(HttpClient client, HttpURLConnection conn, ResponseHandler responseHandler, HttpRequest request, String body) {
		this.connection = conn;
		this.callback = responseHandler;
		this.request = request;
		this.body = body;
	}

	/**
	 * Copies the stream one byte at a time into memory, so the whole body is held at once; a null
	 * stream gives null.
	 */
	private ByteArrayInputStream readStream(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			return null;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		int data;
		while ((data = inputStream.read()) != -1) {
			os.write(data);
		}

		return new ByteArrayInputStream(os.toByteArray());
	}

	private String readResponse(HttpURLConnection connection) throws IOException {
		ByteArrayInputStream responseStream;
		try {
			// HttpURLConnection throws IOException here for error statuses such as 404, and the
			// error stream then carries the server's body.
			responseStream = readStream(connection.getInputStream());
		} catch (IOException e) {
			// InputStream from connection may be invalid.
			error = e;
			responseStream = readStream(connection.getErrorStream());
		}

		String responseStr = null;
		if (responseStream != null) {
			// "\\A" matches only the start of input, so the single token is the whole body; an
			// empty body leaves no token and gives "". Bytes are decoded with the platform default
			// charset.
			Scanner scan = new Scanner(responseStream).useDelimiter("\\A");
			if (scan.hasNext()) {
				responseStr = scan.next();
			} else {
				responseStr = "";
			}
		}
		return responseStr;
	}

	protected Void performRequest(Void... params) {
		// With no connection, response and error both stay null, so deliverResult reports an
		// IllegalStateException.
		if (connection == null) {
			return null;
		}

		// The body is written only when openConnection enabled output. Both branches always
		// disconnect.
		if (connection.getDoOutput() && body != null && body.length() > 0) {
			try {
				OutputStream out = new BufferedOutputStream(connection.getOutputStream());
				BufferedWriter textWriter = new BufferedWriter(new OutputStreamWriter(out,
						"UTF-8"));

				textWriter.write(body);

				textWriter.flush();
				textWriter.close();

				out.close();
				// The reply is read only after the writer and stream are closed, so the full body
				// has been sent first.
				response = readResponse(connection);
			} catch (IOException e) {
				error = e;
			} finally {
				connection.disconnect();
			}
		} else {
			try {
				response = readResponse(connection);
			} catch (IOException e) {
				this.error = e;
			} finally {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Runs on the main thread after doInBackground; any non-null response goes to handleResponse,
	 * even an empty one, and handleResponse then splits success from failure by status code.
	 */
	protected void deliverResult(Void result) {
		if (callback != null) {
			if (response != null) {
				callback.handleResponse(connection, response);
			} else {
				if (error != null) {
					callback.sendFailure(error, null, request);
				} else {
					callback.sendFailure(new IllegalStateException(), null, request);
				}
			}
			// Sent after success or failure alike, but only when a callback exists.
			callback.notifyFinish();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return performRequest(params);
	}

	@Override
	protected void onCancelled() {
		if (callback != null) {
			callback.sendFailure(new InterruptedException(), null, request);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.notifyStart();
		}
	}
}
