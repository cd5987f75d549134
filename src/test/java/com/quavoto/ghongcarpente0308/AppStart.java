/*
 * Robolectric entry point with native graphics that starts the main activity and reports what it
 * shows. AsyncTasks run inline and the main looper is drained after setup, so work posted during
 * startup finishes first. It then prints the title and the text of each visible TextView, depth
 * first, and renders the decor view into a PNG.
 */
package com.quavoto.ghongcarpente0308;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavoto.ghongcarpente0308.activities.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not a test): runs the launcher activity, prints the texts its screen shows and
 * writes a picture of it to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Runs each AsyncTask on the calling thread, so its results are on screen before anything
		// is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Drains messages posted during create, start and resume.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + activity.getTitle() + " ===");
		print(root);
		// Uses the laid-out decor size; Bitmap.createBitmap throws if either size is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// try-with-resources closes the file even when compress fails.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, so returning here skips all of it.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped so only visible wording is printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
