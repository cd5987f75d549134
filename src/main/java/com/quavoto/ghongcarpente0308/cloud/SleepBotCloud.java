package com.quavoto.ghongcarpente0308.cloud;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParser;
import com.quavoto.ghongcarpente0308.DatabaseOpener;

import java.io.File;

public class SleepBotCloud {
	public String error;

	public JsonParser stream(String id, String token, Context context, int mode, boolean checkLimit, boolean simpleMode, DatabaseOpener opener) {
		throw new UnsupportedOperationException("Cloud (issue 7)");
	}

	public String upload(String id, String token, File file, String mimeType) {
		throw new UnsupportedOperationException("Cloud (issue 7)");
	}

	public int checkUpdate(VersionChecker checker) {
		throw new UnsupportedOperationException("Cloud (issue 7)");
	}
}
