/*
 * Robolectric tests of login, signup, logout and settings, driven from the app's account screen.
 * Each test opens the login screen through the menu and builds LoginActivity or SignupActivity
 * from the intent the previous screen started. Results are handed back by hand with receiveResult,
 * because started activities are only recorded, not run. Assertions check screen text, appSettings
 * and the requests the test server recorded.
 */
package com.flipkart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.flipkart.activities.LoginActivity;
import com.flipkart.activities.SignupActivity;
import com.flipkart.flyte.R;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.miscellaneous.appSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A1 to A5 and ST1 to ST3, ST6: the account screen and the login screens. */
public class AccountTest extends AppTest {

    /**
     * The intent that started the login screen, kept so returnToAccountScreen can answer that same
     * request.
     */
    private Intent loginRequest;

    private LoginActivity openLoginFromAccountScreen() {
        launchWithLanguage("Hindi");
        page.toggle();
        click(page, "Account & settings");
        waitText(page, "Not Logged In");
        click(page, "Login");
        // The click only records the start, so the intent is taken from the shadow and the
        // activity is built and set up from it.
        loginRequest = shadowOf(page).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, loginRequest).setup().get();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void returnToAccountScreen(LoginActivity login) {
        // Waits up to 8 s for the login screen to finish, then delivers its result code and data
        // to the account page and lets it settle for 300 ms.
        assertTrue(device.waitFor(login::isFinishing, 8000));
        shadowOf(page).receiveResult(loginRequest, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        device.settle(300);
    }

    /** Types the account's email and the given password on the login screen and presses Login. */
    private LoginActivity loginOnTheScreen(String password) {
        // The account must exist on the test server first; the password passed in decides whether
        // login succeeds.
        device.server.addAccount("asha@example.com", "secret", "Asha", "Rao");
        LoginActivity login = openLoginFromAccountScreen();
        type(login, R.id.user_id, "asha@example.com");
        type(login, R.id.user_password, password);
        click(login, "Login");
        return login;
    }

    @Test
    public void emailLoginShowsTheAccountAndStartsPostLoginTasks() {
        LoginActivity login = loginOnTheScreen("secret");
        returnToAccountScreen(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        waitText(page, "Asha Rao");
        waitText(page, "Wallet Balance: Rs.0");
        // The wallet request is checked at once, after the balance text has appeared. The library
        // request and the single push token registration are polled for up to 5 s each.
        assertTrue(device.server.requests().contains("/mapi/2/Checkout/getWalletBalance"));
        assertTrue(device.waitFor(() -> device.server.requests().contains("/mapi/2/account/getDigitalLibrary"), 5000));
        assertTrue(device.waitFor(() -> device.server.pushTokens().size() == 1, 5000));
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        LoginActivity login = loginOnTheScreen("wrong");
        // A refused password shows an alert titled Login Failed, and the login screen stays open
        // with no session.
        assertTrue(device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        assertEquals("Login Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(appSettings.instance.isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void skipLeavesLoggedOut() {
        LoginActivity login = openLoginFromAccountScreen();
        click(login, "Skip");
        assertTrue(login.isFinishing());
        // Skip finishes the login screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    /** Opens the signup screen the login screen started and signs up with the email. */
    private SignupActivity signUp(Intent signupRequest, String email) {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, signupRequest).setup().get();
        type(signup, R.id.user_id, email);
        type(signup, R.id.user_password, "pass1234");
        click(signup, "Sign up");
        return signup;
    }

    @Test
    public void signupCreatesTheAccountAndLogsIn() {
        LoginActivity login = openLoginFromAccountScreen();
        click(login, "Sign up");
        // The login screen starts the signup screen, so the signup request intent comes from the
        // login activity's shadow.
        Intent signupRequest = shadowOf(login).getNextStartedActivityForResult().intent;
        SignupActivity signup = signUp(signupRequest, "new@example.com");
        assertTrue(device.waitFor(signup::isFinishing, 8000));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Results go back in two hops: from signup to login, then from login to the account page.
        shadowOf(login).receiveResult(signupRequest, shadowOf(signup).getResultCode(), shadowOf(signup).getResultIntent());
        returnToAccountScreen(login);
        assertTrue(appSettings.instance.isLoggedIn());
        // Only the part of the email before the @ is waited for on the page.
        waitText(page, "new");
    }

    @Test
    public void refusedSignupShowsTheServersMessage() {
        // Registering the email first makes the server refuse the signup; its message appears as a
        // toast and the signup screen stays open.
        device.server.addAccount("taken@example.com", "secret", "T", "K");
        LoginActivity login = openLoginFromAccountScreen();
        click(login, "Sign up");
        SignupActivity signup = signUp(shadowOf(login).getNextStartedActivityForResult().intent, "taken@example.com");
        assertTrue(device.waitFor(() -> "An account with this email already exists".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertFalse(signup.isFinishing());
    }

    @Test
    public void facebookLoginUsesTheDevicesAccountAndCancelLeavesLoggedOut() {
        LoginActivity login = openLoginFromAccountScreen();
        // With no device account set, the first click must leave the app logged out.
        Facebook.setDeviceAccount(null, 0);
        click(login, "Login with Facebook");
        device.settle(300);
        assertFalse(appSettings.instance.isLoggedIn());

        // Second try, with a server-issued token valid for one hour (3600000 ms from now) as the
        // device account.
        Facebook.setDeviceAccount(device.server.issueToken("fan@example.com"), System.currentTimeMillis() + 3600000);
        click(login, "Login with Facebook");
        returnToAccountScreen(login);
        assertTrue(appSettings.instance.isLoggedIn());
        assertEquals(appSettings.LoginType.ELoginTypeFacebook, appSettings.instance.getLastLoginType());
        waitText(page, "fan");
    }

    @Test
    public void googleLoginUsesTheGoogleAccountPickedOnTheDevice() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Two Google accounts, each with a token for the oauth2:email type that GoogleTokenFetcher
        // asks for, so the fetcher shows its picker instead of using one account directly.
        for (String name : new String[] { "work@example.com", "gina@example.com" }) {
            Account google = new Account(name, "com.google");
            shadowOf(accounts).addAccount(google);
            accounts.setAuthToken(google, "oauth2:email", device.server.issueToken(name));
        }
        LoginActivity login = openLoginFromAccountScreen();
        click(login, "Login with Google");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 is the second account in the order added, which the stored email then confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        returnToAccountScreen(login);
        assertTrue(appSettings.instance.isLoggedIn());
        assertEquals(appSettings.LoginType.ELoginTypeGoogle, appSettings.instance.getLastLoginType());
        assertEquals("gina@example.com", appSettings.instance.getEmail());
    }

    @Test
    public void googleLoginWithoutAnAccountShowsTheError() {
        LoginActivity login = openLoginFromAccountScreen();
        click(login, "Login with Google");
        // No Google account is added, so the fetcher reports an authentication error; the test
        // waits up to 5 s for any toast.
        assertTrue(device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertFalse(appSettings.instance.isLoggedIn());
    }

    @Test
    public void logoutClearsTheSession() {
        LoginActivity login = loginOnTheScreen("secret");
        returnToAccountScreen(login);
        waitText(page, "Logout");
        click(page, "Logout");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation is pressed only if one is showing, so the test passes whether or not
        // logout asks first.
        if (confirm != null && confirm.isShowing())
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle(100);
        waitText(page, "Not Logged In");
        assertFalse(appSettings.instance.isLoggedIn());
        // The wallet balance line must be gone too, not just the session flag.
        assertFalse(screen(page).contains("Wallet Balance"));
    }

    @Test
    public void settingsAreKept() {
        launchWithLanguage("Hindi");
        page.toggle();
        click(page, "Account & settings");
        waitText(page, "Download quality");
        page.findViewById(R.id.button_change_bitrate).performClick();
        device.settle(100);
        // Item 1 of the bitrate list is expected to store 320.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        device.settle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.settle(100);
        assertEquals("320", appSettings.instance.getBitrate());
        // Sets a different in-memory value and reloads, so 320 can only come back from the saved
        // preferences.
        appSettings.instance.setBitrate("128");
        appSettings.instance.loadSettings();
        assertEquals("320", appSettings.instance.getBitrate());

        page.findViewById(R.id.button_change_auto_download).performClick();
        device.settle(100);
        // Item 2 of the auto-download list maps to "always".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("always", FlytePreferenceManager.instance.getAutoDownloadPreference());

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        page.findViewById(R.id.button_change_download_location).performClick();
        device.settle(100);
        // Either a new dialog or a toast satisfies this check.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != before || ShadowToast.getTextOfLatestToast() != null);

        type(page, R.id.et_api_url, device.server.host());
        click(page, "Set API host");
        // The typed host must become the server's full base URL in appSettings.
        assertEquals(device.server.base(), appSettings.instance.getUrl());
    }
}
