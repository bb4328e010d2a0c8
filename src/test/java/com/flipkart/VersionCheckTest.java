/*
 * Sets the server's latest version to 1.0.10 before launch and checks that the prompt names it,
 * can be cancelled, and closes when its negative button is pressed.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

/** ST5: a newer version on the server brings the optional update prompt. */
public class VersionCheckTest extends AppTest {
    @Test
    public void newerVersionOffersAnUpdate() {
        device.server.setLatestVersion("1.0.10", false);
        launch();
        AlertDialog prompt = alertShowing("(1.0.10) is available");
        assertTrue(shadowOf(prompt).isCancelable());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        device.settle(100);
        assertFalse(prompt.isShowing());
    }
}
