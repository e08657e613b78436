/*
 * Resolves the launcher activity through the package manager, starts it through its full
 * lifecycle, then renders its window into a bitmap and writes it as a PNG. The activity class is
 * loaded by name from the resolved entry, so the test follows whatever activity the manifest marks
 * as the launcher.
 */
package com.norvivo.expenses;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: starts the launcher activity that the manifest declares, as the
 * package manager resolves it, and saves what its window shows to target/screenshots/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void startLauncherActivity() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Limiting the intent to this package keeps launcher activities of other installed
		// packages out of the result.
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
		assertTrue("no launcher activity", found.size() > 0);
		launch.setClassName(context, found.get(0).activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		// setup() drives create, start and resume, so the window content exists before it is
		// measured.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View root = activity.getWindow().getDecorView();
		// An explicit measure and layout at a fixed 1080×1920 gives the view tree a size; without
		// it draw would paint into a zero-sized tree.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/launcher.png");
		// Creates target/screenshots if it is missing so the stream below can open the file.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
	}
}
