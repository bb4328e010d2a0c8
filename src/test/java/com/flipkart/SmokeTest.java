package com.flipkart;

import static org.junit.Assert.*;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Device device = Device.start();
        FlyteMainPage page = Robolectric.buildActivity(FlyteMainPage.class).setup().get();
        device.settle(3000);
        System.out.println("SCREEN:\n" + Device.screenText(page));
        System.out.println("REQUESTS: " + device.server.requests());
        assertNotNull(page);
    }
}
