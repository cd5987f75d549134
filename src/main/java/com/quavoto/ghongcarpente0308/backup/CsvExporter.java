package com.quavoto.ghongcarpente0308.backup;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.quavoto.ghongcarpente0308.DatabaseOpener;

import java.io.File;

public class CsvExporter {
	public Cursor cur;
	public String error;
	public File f;

	public CsvExporter(Activity activity, String summary, DatabaseOpener opener) {
	}

	public boolean emailExport(long from, long to) {
		throw new UnsupportedOperationException("Entry list (issue 4)");
	}

	public Intent getIntent() {
		throw new UnsupportedOperationException("Entry list (issue 4)");
	}
}
