/*
 * The start command's host: starts the replacement API server, creates the application and the
 * launcher activity as the phone would, prints the visible text of the screen and saves a
 * screenshot of it in target/screen.png.
 */
package com.flipkart.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.flipkart.activities.FlyteMainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws IOException {
		Device device = Device.start();
		FlyteMainPage page = Robolectric.buildActivity(FlyteMainPage.class).setup().get();
		device.settle(3000);
		System.out.println(Device.screenText(page));
		View screen = page.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
