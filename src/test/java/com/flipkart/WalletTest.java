/*
 * Tests the wallet entry in the side menu: the balance display and the top-up flow, which the app
 * runs as a chain of activities started for result. Robolectric does not run those activities
 * itself. startedForResult finds the wanted activity among the page's started-for-result intents
 * and builds it; finishInto waits for it to finish and hands its result code and intent back to
 * the page. The request array carries the starting intent between the two calls. The top-up goes
 * through method selection, billing address and a payment web view, and ends with a toast and a
 * balance still at zero.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.flipkart.activities.LoginActivity;
import com.flipkart.activities.PaymentBillingAddressActivity;
import com.flipkart.activities.PaymentMethodSelectionActivity;
import com.flipkart.activities.PaymentWebViewActivity;
import com.flipkart.flyte.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** W1 and W2: the wallet balance and the top-up, whose payment page ends unpaid. */
public class WalletTest extends AppTest {

    private <T extends Activity> T startedForResult(Class<T> cls, Intent[] request) {
        Intent intent;
        do {
            // Intents for other activities are skipped until one names cls; running out of intents
            // ends in an exception, which fails the test.
            intent = shadowOf(page).getNextStartedActivityForResult().intent;
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        // Returned through the array because the method already returns the built activity, and
        // receiveResult needs the original intent.
        request[0] = intent;
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void finishInto(Activity child, Intent request) {
        // Waits up to 5 seconds for the child to call finish. Its result code and intent are then
        // delivered to the page, and the 300 ms settle lets the page act on them.
        assertTrue(device.waitFor(child::isFinishing, 5000));
        shadowOf(page).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        device.settle(300);
    }

    @Test
    public void balanceShowsInTheMenuAfterLogin() {
        login("asha@example.com");
        // A credit of 250 must appear in the menu in upper case as "WALLET BALANCE: RS.250".
        device.server.credit("asha@example.com", 250);
        launchWithLanguage("Hindi");
        page.toggle();
        waitText(page, "WALLET BALANCE: RS.250");
    }

    @Test
    public void topUpGoesThroughAddressAndPaymentPageAndEndsUnpaid() throws Exception {
        login("asha@example.com");
        launchWithLanguage("Hindi");
        page.toggle();
        click(page, "Rs. 500");
        Intent[] request = new Intent[1];
        PaymentMethodSelectionActivity method = startedForResult(PaymentMethodSelectionActivity.class, request);
        // The radio button with id second_topup_radio must already be checked when the screen
        // opens; credit card is then chosen as the method.
        assertTrue(((RadioButton) method.findViewById(R.id.second_topup_radio)).isChecked());
        ((RadioButton) method.findViewById(R.id.creditcard)).setChecked(true);
        click(method, "Continue");
        finishInto(method, request[0]);

        // After the method returns, the app must fetch payment options, and confirming the dialog
        // that follows opens the billing address screen.
        assertTrue(device.waitFor(() -> device.server.requests().contains("/mapi/2/Checkout/getPaymentOptions"), 5000));
        device.settle(300);
        press(AlertDialog.BUTTON_POSITIVE);
        PaymentBillingAddressActivity address = startedForResult(PaymentBillingAddressActivity.class, request);
        ((EditText) address.findViewById(R.id.editor_name)).setText("Asha Rao");
        ((EditText) address.findViewById(R.id.editor_address)).setText("1 MG Road");
        ((EditText) address.findViewById(R.id.editor_city)).setText("Bangalore");
        ((EditText) address.findViewById(R.id.editor_pincode)).setText("560001");
        ((EditText) address.findViewById(R.id.editor_phonenumber)).setText("9800000000");
        click(address, "Save address");
        // With the state spinner still at its default, saving must not finish the screen; choosing
        // entry 4 lets the second save go through.
        assertFalse("an empty state is refused", address.isFinishing());
        ((Spinner) address.findViewById(R.id.spinner_state)).setSelection(4);
        click(address, "Save address");
        finishInto(address, request[0]);

        assertTrue(device.waitFor(() -> device.server.requests().contains("/mapi/2/Checkout/pay"), 5000));
        device.settle(300);
        PaymentWebViewActivity payment = startedForResult(PaymentWebViewActivity.class, request);
        WebView web = (WebView) payment.findViewById(R.id.webview);
        // The web view only records the URL it was asked to load, so the page is fetched here
        // directly.
        String pageUrl = shadowOf(web).getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(pageUrl).openStream()) {
            // The \A delimiter makes the whole stream a single token, so the entire HTML is read
            // in one go.
            html = new Scanner(in).useDelimiter("\\A").next();
        }
        // Captures the text after "url=" up to the next double quote; for example,
        // content="0;url=X" gives X.
        Matcher target = Pattern.compile("url=([^\"]+)\"").matcher(html);
        assertTrue(target.find());
        // Reporting that target as a started page makes the activity react as if the browser had
        // gone there, after which it finishes.
        shadowOf(web).getWebViewClient().onPageStarted(web, target.group(1), null);
        finishInto(payment, request[0]);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The payment ends unpaid, so a toast must be shown and the balance must stay at 0.
        assertEquals(0, device.server.wallet("asha@example.com"));
    }

    @Test
    public void loggedOutTopUpAsksForLogin() {
        launchWithLanguage("Hindi");
        page.toggle();
        click(page, "Rs. 200");
        Intent[] request = new Intent[1];
        // A logged-out top-up must start the login screen for result instead of method selection.
        startedForResult(LoginActivity.class, request);
    }

    @Test
    public void backingOutOfTheTopUpFromTheMenuEndsItQuietly() {
        login("asha@example.com");
        launchWithLanguage("Hindi");
        page.toggle();
        click(page, "Any");
        Intent[] request = new Intent[1];
        PaymentMethodSelectionActivity method = startedForResult(PaymentMethodSelectionActivity.class, request);
        // Backing out of method selection must finish it without a toast and without any
        // payment-options request reaching the server.
        method.onBackPressed();
        finishInto(method, request[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(device.server.requests().contains("/mapi/2/Checkout/getPaymentOptions"));
    }
}
