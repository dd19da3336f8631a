package com.dramemex;

import static com.dramemex.AppTestSupport.launch;
import static com.dramemex.AppTestSupport.texts;
import static com.dramemex.AppTestSupport.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (README: mvn -q test -Dtest=AppStart). Robolectric hosts the app:
 * the store stand-in starts, DashboardActivity opens, the home screen loads, and a screenshot goes
 * to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		DashboardActivity activity = launch();
		waitUntil("the home screen", () -> !texts(activity.findViewById(R.id.hotItemContainer)).isEmpty()
				&& !texts(activity.findViewById(R.id.departmentContainer)).isEmpty());
		// Image replies arrive a little later.
		long end = System.currentTimeMillis() + 1500;
		// A plain time wait, with the looper still idled, because no view state shows when every
		// image has arrived.
		waitUntil("the images", () -> System.currentTimeMillis() > end);

		View root = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw paint real pixels into the bitmap at the decor view's
		// laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path needs the run to start in the project directory, as a mvn run does.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Session: " + MageApplication.appPreferences.getSessionId(activity));
		System.out.println("Home screen shows: " + texts(activity.findViewById(R.id.currentView)));
		System.out.println("Screenshot: target/home.png");
	}
}
