// Stand-in for the Facebook SDK 3 Graph request (com.facebook.Request): keeps what it was sent
// (the last executed request is readable through getLastRequest) and completes without error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {
	private static Request lastRequest;
	private Session session;
	private String graphPath;
	private Bundle parameters;
	private HttpMethod httpMethod = HttpMethod.GET;
	private Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public static Request getLastRequest() {
		return lastRequest;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	public void setGraphPath(String graphPath) {
		this.graphPath = graphPath;
	}

	public String getGraphPath() {
		return graphPath;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Makes no Graph call: the callback gets an error-free response on the main looper, unlike the
	 * SDK's network request.
	 */
	public void executeAsync() {
		lastRequest = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null)
					callback.onCompleted(new Response(Request.this));
			}
		});
	}
}
