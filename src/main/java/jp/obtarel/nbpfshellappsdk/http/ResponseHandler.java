package jp.obtarel.nbpfshellappsdk.http;

import android.os.Message;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.obtarel.nbpfshellappsdk.http.util.HttpResponseException;

/**
 * Handler for the http response.<br>
 * The callbacks happened through  <code>handleMessage</code> methods.<br>   
 */
public class ResponseHandler {

	/**
	 * These codes only need to be distinct from each other. Unknown codes are ignored in
	 * handleMessage.
	 */
	private final static int START = 2;
	private final static int FAILURE = 1;
	private final static int SUCCESS = 0;
	private final static int FINISH = 3;

	/**
	 * This method will be invoked after the response successfully received.<br>
	 * Default will be empty.<br>
	 * Subclass should override it to get the response body.  
	 * @param response The response body body.
	 */
	public void onSuccess(String response) {
		// Don't care what you do here
	}

	/**
	 * Success chains onSuccessWithCode to onSuccess, and failure chains onFailureWithResponse to
	 * onFailureWithBody to onFailure. Overriding a higher method without calling super skips the
	 * lower ones.
	 */
	protected void dispatchSuccess(String response, int statusCode) {
		onSuccessWithCode(response, statusCode);
	}

	/**
	 * This method will be invoked when the request finished.<br>
	 * Default will be empty.<br>
	 * Subclass should override it to get the delivered response status code.
	 * @param response The delivered response. Can be null every time.
	 * @param statusCode The delivered HTTP status code.
	 */
	public void onSuccessWithCode(String response, int statusCode) {
		// Don't care what you do here
		onSuccess(response);
	}

	/**
	 * This method will be invoked when the request failed. If the failure invoke this method, we can't get the response body
	 * to show to the user.<br>
	 * Default will be empty.<br>
	 * Subclass should override it to get the exception object thrown by the method.
	 * @param t The exception thrown by the method.
	 */
	public void onFailure(Throwable t) {
		// Don't care what you do here
	}

	protected void dispatchFailure(Throwable t, String response, HttpRequest request) {
		onFailureWithResponse(t, response, request);
	}
	
	/**
	 * This method will be invoked when the request failed. This method will invoke the <code>onFailure</code> method.<br>
	 * Default will be empty.<br>
	 * Subclass should override it to get the exception object thrown by the method.
	 * @param t The exception thrown by the method.
	 * @param response The delivered response. Can be null every time.
	 */
	public void onFailureWithBody(Throwable t, String response) {
		// Don't care what you do here
		onFailure(t);
	}

	/**
	 * This method will be invoked when the request failed. This method will invoke the <code>onFailureWithBody</code> method.<br>
	 * Default will be empty.<br>
	 * Subclass should override it to get the original request.
	 * @param t The exception thrown by the method.
	 * @param response The delivered response. Can be null every time.
	 * @param request The original request issued to start this call.
	 */
	public void onFailureWithResponse(Throwable t, String response, HttpRequest request) {
		// Don't care what you do here
		onFailureWithBody(t, response);
	}

	/**
	 * Handle the response delivered from <code>HttpTask</code>.
	 * @param connection The connection the response was read from.
	 * @param response The response body.
	 */
	protected void handleResponse(HttpURLConnection connection, String response) {
		try {
			int statusCode = connection.getResponseCode();
			// Every status of 300 or above, including redirects that were not followed, is
			// reported as HttpResponseException along with the body. No request is passed, so
			// onFailureWithResponse gets null here.
			if (statusCode >= 300) {
				sendFailure(
						new HttpResponseException(connection.getResponseCode(), connection.getResponseMessage(),
								connection.getHeaderFields()), response, null);
			} else {
				sendSuccess(response, connection.getResponseCode());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The response body is dropped when the status cannot be read.
			sendFailure(e, null, null);
		}
	}

	/**
	 * Method will be invoked before the request starts. 
	 */
	public void onStart() {
		// Don't care what you do here
	}
	
	
	protected void notifyStart() {
		sendMessage(obtainMessage(START, null));
	}

	/**
	 * Method will be invoked on main thread. 
	 */
	public void onFinish() {
		// Don't care what you do here			
	}

	protected void notifyFinish() {
		sendMessage(obtainMessage(FINISH, null));
	}
	
	/**
	 * Sends a message to the <code>handleMessage(android.os.Message)</code> method.
	 * @param msg The message to deliver.
	 */
	protected void sendMessage(Message msg) {
		// No Handler is involved. Callbacks run synchronously on the caller's thread, which is the
		// main thread when called from HttpTask's pre- and post-execute.
		handleMessage(msg);
	}

	/**
	 * Send the success message to the handler.
	 * @param response The response body.
	 * @param code The HTTP status code.
	 */
	protected void sendSuccess(String response, int code) {
		Message msg = obtainMessage(SUCCESS, new Object[] {response, code});
		sendMessage(msg);
	}

	/**
	 * Send the failure message to the handler.
	 * @param t The cause of the failure.
	 * @param response The response body, if any.
	 * @param request The original request, if any.
	 */
	protected void sendFailure(Throwable t, String response, HttpRequest request) {
		Message msg = obtainMessage(FAILURE, new Object[] {t, response, request});
		sendMessage(msg);
	}

	/**
	 * Obtain a message instance to delivery to the handler.  
	 * @param responseMessageId The message type.
	 * @param responseMessageData The message payload.
	 * @return The new message.
	 */
	protected Message obtainMessage(int responseMessageId, Object responseMessageData) {
		// A plain Message is created instead of taking one from the pool. It is never queued, only
		// passed to handleMessage.
		Message msg = new Message();
		msg.what = responseMessageId;
		msg.obj = responseMessageData;
		return msg;
	}

	/**
	 * Receive the message from the <code>sendMessage(android.os.Message)</code> method and dispatch the message delivered to
	 * their corresponding callbacks.<br>
	 * The message is invoked through <code>sendSuccess(java.lang.String, int)</code> and <code>sendFailure(java.lang.Throwable, java.lang.String, HttpRequest)</code>
	 * @param msg The message to dispatch.
	 */
	protected void handleMessage(Message msg) {
		Object[] response;
		switch (msg.what) {
		case SUCCESS:
			response = (Object[]) msg.obj;
			// The status code was boxed into the array by sendSuccess and is unboxed here.
			dispatchSuccess((String) response[0], (Integer) response[1]);
			break;
		case FAILURE:
			response = (Object[]) msg.obj;
			dispatchFailure((Throwable) response[0], (String) response[1], (HttpRequest) response[2]);
			break;
		case START:
			onStart();
			break;
		case FINISH:
			onFinish();
			break;
		default:
			break;
		}
	}
}
