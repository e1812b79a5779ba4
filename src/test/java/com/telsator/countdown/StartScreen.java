/*
 * Resolves the app's own launcher activity through the package manager, builds it with Robolectric
 * and lets the main looper's clock run on, so that start-up work and animations happen. It then
 * draws the window's decor view into a bitmap and saves it as a PNG. The native graphics mode and
 * the screen qualifiers on the class decide what the drawing holds and its size.
 */
package com.telsator.countdown;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does, lets it run for -Dseconds (default 3) and writes a
 * picture of the window to target/start-screen.png. Run: mvn test -Dtest=StartScreen -Dseconds=3
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

	@Test
	public void start() throws Exception {
		// Limiting the intent to the app's package makes the resolution find this app's launcher
		// activity rather than another package's.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// If the manifest declares no launcher activity, resolveActivity gives null and the next
		// line throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The class is loaded by the resolved name, so the picture follows whatever activity the
		// manifest marks as the launcher.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Long.getLong gives 3 both when the property is absent and when it is not a number.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("seconds", 3)));

		View root = activity.getWindow().getDecorView();
		// At xhdpi (2 pixels per dp), the 360 by 640 dp screen of the @Config is 720 by 1280
		// pixels; a view with zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start-screen.png");
		// The relative path resolves against the working directory, and mkdirs lets the write
		// succeed when target does not exist yet.
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Wrote " + out.getAbsolutePath());
	}
}
