/*
 * The start command's host: starts the replacement API server, creates the application and the
 * launcher activity as the phone would, and prints the visible text of the screen.
 */
package com.flipkart.host;

import com.flipkart.activities.FlyteMainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Device device = Device.start();
		FlyteMainPage page = Robolectric.buildActivity(FlyteMainPage.class).setup().get();
		device.settle(3000);
		System.out.println(Device.screenText(page));
	}
}
