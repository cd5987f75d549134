package com.quavoto.ghongcarpente0308.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A line graph of values under a title, with vertical labels spread from top to bottom on the
 * left and horizontal labels under the points they belong to (empty labels are skipped).
 */
public class GraphView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint;
	private float[] values = new float[0];
	private String title = "";
	private String[] horLabels = new String[0];
	private String[] verLabels = new String[0];
	private int count;
	private float max = 1;
	private float ceiling = 1;
	private Paint.Align titleAlign = Paint.Align.LEFT;
	private int titleSize = 14;

	public GraphView(Context context) {
		super(context);
	}

	/**
	 * @param lineWidth width of the graph line in pixels
	 * @param count     points across the horizontal axis, at least values.length; a larger count
	 *                  leaves room on the right for values still to come
	 * @param max       the value drawn at the top of the graph
	 * @param ceiling   values above it are drawn at it
	 * @param line      the paint of the graph line, or null for the default one
	 */
	public void set(float[] values, String title, String[] horLabels, String[] verLabels,
					int lineWidth, int count, float max, float ceiling, Paint line) {
		this.values = values;
		this.title = title;
		this.horLabels = horLabels;
		this.verLabels = verLabels;
		this.count = count;
		this.max = max > 0 ? max : 1;
		this.ceiling = ceiling;
		if (line == null) {
			line = new Paint(Paint.ANTI_ALIAS_FLAG);
			line.setColor(Color.rgb(0x66, 0xcc, 0xff));
		}
		line.setStrokeWidth(lineWidth);
		linePaint = line;
		invalidate();
	}

	public void setTitleAlign(Paint.Align align) {
		titleAlign = align;
		invalidate();
	}

	public void setTitleSize(int size) {
		titleSize = size;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float labelSize = 10 * density;
		float top = titleSize * density + 4 * density;
		float bottom = getHeight() - labelSize - 2 * density;
		float left = 0;
		paint.setTextSize(labelSize);
		for (String label : verLabels) {
			left = Math.max(left, paint.measureText(label));
		}
		left += 4 * density;
		float right = getWidth() - 2 * density;
		float height = bottom - top;
		float width = right - left;

		paint.setColor(Color.WHITE);
		paint.setTextSize(titleSize * density);
		paint.setTextAlign(titleAlign);
		float titleX = titleAlign == Paint.Align.CENTER ? getWidth() / 2f
				: titleAlign == Paint.Align.RIGHT ? getWidth() : 0;
		canvas.drawText(title, titleX, titleSize * density, paint);

		paint.setTextSize(labelSize);
		paint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < verLabels.length; i++) {
			float y = verLabels.length == 1 ? bottom : top + height * i / (verLabels.length - 1);
			paint.setColor(Color.DKGRAY);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.LTGRAY);
			canvas.drawText(verLabels[i], 0, y + labelSize / 3, paint);
		}

		int points = Math.max(count, values.length);
		float step = points > 1 ? width / (points - 1) : 0;
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < horLabels.length && i < points; i++) {
			if (horLabels[i] != null && horLabels[i].length() > 0) {
				float half = paint.measureText(horLabels[i]) / 2;
				canvas.drawText(horLabels[i], Math.min(left + step * i, getWidth() - half), getHeight() - 2 * density, paint);
			}
		}

		if (linePaint == null) {
			return;
		}
		float lastX = 0;
		float lastY = 0;
		for (int i = 0; i < values.length; i++) {
			float x = left + step * i;
			float y = bottom - height * Math.min(values[i], ceiling) / max;
			if (i > 0) {
				canvas.drawLine(lastX, lastY, x, y, linePaint);
			} else if (values.length == 1) {
				canvas.drawPoint(x, y, linePaint);
			}
			lastX = x;
			lastY = y;
		}
	}
}
