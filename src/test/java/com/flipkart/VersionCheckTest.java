package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** ST5: a newer version on the server brings the optional update prompt. */
public class VersionCheckTest extends AppTest {
    @Test
    public void newerVersionOffersAnUpdate() {
        device.server.setLatestVersion("1.0.3", false);
        launch();
        assertTrue(device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("(1.0.3) is available"));
        assertTrue(shadowOf(prompt).isCancelable());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
    }
}
