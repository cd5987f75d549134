// Stand-in for the Facebook SDK 3 session state (com.facebook.SessionState).
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
