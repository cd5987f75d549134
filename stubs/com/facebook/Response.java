// Stand-in for the Facebook SDK 3 response (com.facebook.Response): a request that completed without error.
package com.facebook;

public class Response {
	private final Request request;

	Response(Request request) {
		this.request = request;
	}

	public Request getRequest() {
		return request;
	}

	public Object getError() {
		return null;
	}

	@Override
	public String toString() {
		return "Response{" + request.getHttpMethod() + " " + request.getGraphPath() + "}";
	}
}
