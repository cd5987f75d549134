package com.quavoto.ghongcarpente0308.backup;

import android.content.Context;

import com.quavoto.ghongcarpente0308.DatabaseOpener;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class RemoteBackup {
	public static void restoreOneFromSync(Context context, JSONObject row, int movementId, int voiceId, DatabaseOpener opener, SimpleDateFormat gmt, int userId) {
		throw new UnsupportedOperationException("Cloud sync (issue 7)");
	}
}
