package com.quavoto.ghongcarpente0308.views;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

public class GraphView extends View {
	public GraphView(Context context) {
		super(context);
	}

	public void set(float[] values, String title, String[] horLabels, String[] verLabels, int type, int count, float max, float maxLabel, Object extra) {
		throw new UnsupportedOperationException("Entry editor graphs (issue 4)");
	}

	public void setTitleAlign(Paint.Align align) {
		throw new UnsupportedOperationException("Entry editor graphs (issue 4)");
	}

	public void setTitleSize(int size) {
		throw new UnsupportedOperationException("Entry editor graphs (issue 4)");
	}
}
