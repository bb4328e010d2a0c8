/*
 * Checks buying albums and tracks from the album page against the device's API server. A test logs
 * in or stays logged out, opens an album, taps its price or "Free" button and confirms the dialog.
 * It then reads what the server recorded: the owned track keys, the wallet balance or the request
 * paths. Wallet credit and the auto-download preference are set before the album opens, so the
 * purchase sees them.
 */
package com.flipkart;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.flipkart.activities.AlbumPageActivity;
import com.flipkart.activities.LoginActivity;
import com.flipkart.activities.PaymentMethodSelectionActivity;
import com.flipkart.managers.FlytePreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

/** W1 to W5: buying albums and tracks from the wallet, whose billing answers unpaid. */
public class PurchaseTest extends AppTest {

    @Test
    public void freeAlbumIsBoughtAndShowsPurchased() {
        AlbumPageActivity album = openAlbumLoggedIn("English", "Open Roads");
        click(album, "Free");
        press(AlertDialog.BUTTON_POSITIVE);
        waitText(album, "Purchased");
        // The server's owned set for the account must hold exactly the album's two track keys.
        assertEquals(Set.of("TRK6", "TRK7"), device.server.owned("asha@example.com"));
    }

    @Test
    public void paidAlbumWithAnEmptyWalletOffersTopUp() {
        // No credit is added, so the wallet cannot cover Rs. 99.
        login("asha@example.com");
        AlbumPageActivity album = openAlbum("Hindi", "Dil Ki Baat");
        click(album, "Rs. 99");
        press(AlertDialog.BUTTON_POSITIVE);
        // Waits for the newest dialog whose positive button text contains "top", in any letter
        // case; confirming it must lead to payment method selection.
        assertTrue(device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().toLowerCase().contains("top"), 5000));
        press(AlertDialog.BUTTON_POSITIVE);
        next(album, PaymentMethodSelectionActivity.class);
        // Declining to pay leaves the account owning nothing.
        assertTrue(device.server.owned("asha@example.com").isEmpty());
    }

    @Test
    public void paidAlbumIsBoughtAfterTheTestCreditsTheWallet() {
        login("asha@example.com");
        // 100 credited against a price of 99 must leave a balance of 100 − 99 = 1.
        device.server.credit("asha@example.com", 100);
        // With downloads set to "never", the purchase starts no download, unlike the "always" case
        // below.
        FlytePreferenceManager.instance.setAutoDownloadPreference("never");
        AlbumPageActivity album = openAlbum("Hindi", "Dil Ki Baat");
        click(album, "Rs. 99");
        press(AlertDialog.BUTTON_POSITIVE);
        waitText(album, "Purchased");
        assertEquals(1, device.server.wallet("asha@example.com"));
    }

    @Test
    public void loggedOutPurchaseAsksForLoginFirst() {
        AlbumPageActivity album = openAlbum("English", "Open Roads");
        click(album, "Free");
        press(AlertDialog.BUTTON_POSITIVE);
        // A logged-out purchase must open the login screen instead of buying.
        next(album, LoginActivity.class);
    }

    @Test
    public void freeTrackIsBoughtAndItsRowOffersDownload() {
        AlbumPageActivity album = openAlbumLoggedIn("Hindi", "Dil Ki Baat");
        // Row 1 of the track list is the free track TRK2.
        ListView list = trackList(album);
        click(row(list, 1), "Free");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(device.waitFor(() -> device.server.owned("asha@example.com").contains("TRK2"), 5000));
        // The row is fetched again on every poll, and its download button must become visible once
        // the track is owned.
        assertTrue(device.waitFor(() -> row(list, 1).findViewById(com.flipkart.flyte.R.id.button_download).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void alreadyBoughtTrackIsReported() {
        AlbumPageActivity album = openAlbumLoggedIn("Hindi", "Dil Ki Baat");
        ListView list = trackList(album);
        // The row is captured while it still offers "Free", before the track is bought behind the
        // screen's back.
        View freeRow = row(list, 1);
        // Buys TRK2 directly through the API client, so the server already owns it when the screen
        // tries to buy it.
        com.flipkart.api.jackson.FkApiClient.instance.processRequest(new com.flipkart.api.jackson.request.FkApiRequestPurchaseNew(
                "TRK2", com.flipkart.api.jackson.request.FkApiRequest.PaymentMode.WALLET, null));
        click(freeRow, "Free");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        // The server's duplicate answer must surface as a dialog whose message contains "already
        // have".
        assertTrue(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already have"));
    }

    @Test
    public void purchaseStartsTheDownloadWhenThePreferenceAllows() {
        login("asha@example.com");
        FlytePreferenceManager.instance.setAutoDownloadPreference("always");
        AlbumPageActivity album = openAlbum("English", "Open Roads");
        click(album, "Free");
        press(AlertDialog.BUTTON_POSITIVE);
        waitText(album, "Purchased");
        // The download request path must reach the server within 8 seconds after the album shows
        // as purchased.
        assertTrue(device.waitFor(() -> device.server.requests().contains("/mapi/2/dl"), 8000));
    }
}
