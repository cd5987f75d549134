// Stand-in for the Facebook SDK 3 request method (com.facebook.HttpMethod).
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
