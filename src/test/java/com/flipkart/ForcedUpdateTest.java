package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;

/** ST5: a strict newer version on the server blocks the app with the forced update dialog. */
public class ForcedUpdateTest extends AppTest {
    @Test
    public void strictVersionForcesTheUpdate() {
        device.server.setLatestVersion("1.0.3", true);
        launch();
        AlertDialog forced = alertShowing("upgrade the App to continue");
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals("Exit", forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
