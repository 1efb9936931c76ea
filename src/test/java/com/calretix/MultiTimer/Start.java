/*
 * Builds and shows MainActivity on a fixed 360 by 640 dp screen at mdpi, lets posted work run,
 * prints the five labels, then draws the whole window into a bitmap and saves it; native graphics
 * mode makes the drawing produce real pixels.
 */
package com.calretix.MultiTimer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, with Robolectric as its host: `mvn -q test -Dtest=Start`.
 * Prints what the main screen shows and writes its picture to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work posted during setup, so labels updated by posted tasks are read after the
		// update.
		ShadowLooper.idleMainLooper();
		TextView[] views = { MainActivity.textView1, MainActivity.textView2, MainActivity.textView3,
				MainActivity.textView4, MainActivity.textView5 };
		for (int i = 0; i < views.length; i++) {
			System.out.println("textView" + (i + 1) + ": " + views[i].getText());
		}
		View root = activity.getWindow().getDecorView();
		// At mdpi one dp is one pixel, so the bitmap takes the laid-out window's size in pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, the project root under Maven; PNG ignores
		// the quality value.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/main-screen.png");
	}
}
