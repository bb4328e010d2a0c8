/*
 * Runs the sign-in screen: email/password login, Facebook and Google token login, and a hand-off
 * to a signup screen whose returned credentials are logged in straight away. Each path sends one
 * login request through a fresh FkApiRequestHandler kept in iHttpReqHandler and shows a progress
 * dialog kept in iHttpProgDlg. Responses arrive off the UI thread, are posted back to it, and are
 * dropped unless they come from the handler currently stored. A successful response records the
 * login type and token in appSettings.instance, saves settings, runs post-login tasks and finishes
 * with RESULT_OK, carrying the productId from the launching intent. The Facebook and Google
 * fetchers start their own activities, so onActivityResult routes those results back to them by
 * request code.
 */
package com.flipkart.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestFacebookLogin;
import com.flipkart.api.jackson.request.FkApiRequestGoogleLogin;
import com.flipkart.api.jackson.request.FkApiRequestLogin;
import com.flipkart.api.jackson.response.FkApiResponseFacebookLogin;
import com.flipkart.api.jackson.response.FkApiResponseGoogleLogin;
import com.flipkart.api.jackson.response.FkApiResponseLogin;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.flyte.R;
import com.flipkart.library.OnlineLibraryUpdater;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.listeners.OnApiResponseListener;
import com.flipkart.listeners.onFacebookTokenFetchedListener;
import com.flipkart.listeners.onGoogleTokenFetchedListener;
import com.flipkart.miscellaneous.FacebookConstants;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.Messages.Types;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.push.PushNotificationManager;
import com.flipkart.utils.ActivityFacebookTokenFetcher;
import com.flipkart.utils.FacebookTokenFetcher;
import com.flipkart.utils.FkLoadingDialog;
import com.flipkart.utils.FkProgressDialog;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.GoogleTokenFetcher;
import com.omniture.AppMeasurement;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Listens for API responses, for both token fetchers and for cancellation of the progress dialog.
 * Its outcome reaches the caller only through setResult before finish.
 */
public class LoginActivity extends Activity implements OnApiResponseListener,
        onGoogleTokenFetchedListener, onFacebookTokenFetchedListener,
        FkApiResponseHandler, DialogInterface.OnCancelListener {
    /**
     * Request codes are used with startActivityForResult, either directly or through the token
     * fetchers. onActivityResult dispatches on these values, so each must stay distinct.
     */
    public static final int ERequestCodeGoogleAuthActivity = 0;
    public static final int ERequestCodeGoogleWebActivity = 1;
    public static final int ERequestCodeFacebookLogin = 2;
    public static final int ERequestCodeSignup = 3;
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Both fetchers are created in onCreate, and the click listeners and callbacks dereference
     * them without null checks.
     */
    FacebookTokenFetcher iFbTokenFetcher;
    GoogleTokenFetcher iGTokenFetcher;
    /**
     * Every analytics request sent from this screen carries this page name and type.
     */
    private String pageName = "LoginPage";
    private String pageType = "LoginPage";
    private EditText email;
    private EditText pass;
    private CheckBox iShowPasswdCheckbox;
    private Button loginBtn;
    /**
     * Holds the single request that is in flight. processResponse ignores any handler other than
     * this exact instance, so replacing or nulling it discards late responses.
     */
    private FkApiRequestHandler iHttpReqHandler;
    private FkProgressDialog iHttpProgDlg;
    /**
     * Created once in onCreate and reused for the Google authenticating phase. It is dismissed but
     * never set back to null.
     */
    private FkLoadingDialog iSocialNetworkLoginDlg;
    private CompoundButton.OnCheckedChangeListener iCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton iShowPasswdCheckbox,
                boolean isChecked) {
            // Swapping the transformation method resets the selection, so the caret position is
            // saved here and restored afterwards. When the box is checked, the null transformation
            // shows the password as plain text.
            int pos = pass.getSelectionStart();
            if (isChecked) {
                pass.setTransformationMethod(null);
            } else {
                pass.setTransformationMethod(new PasswordTransformationMethod());
            }
            pass.setSelection(pos);
        }
    };
    private Button iFbLoginBtn;
    private View.OnClickListener iFbLoginBtnListener = new View.OnClickListener() {
        // The captured outer instance serves as the context and listener for the request handler
        // and the dialog created below.
        final LoginActivity activity = LoginActivity.this;

        @Override
        public void onClick(View v) {
            // If a session already exists, the activity returns RESULT_OK without any network
            // call.
            if (appSettings.instance.isLoggedIn()) {
                sendResultToParent(Activity.RESULT_OK);
            } else if (appSettings.instance.getLastLoginType() == appSettings.LoginType.ELoginTypeFacebook) {
                String LoggedAccessToken = appSettings.instance
                        .getAccessToken();
                long LoggedAccessTokenExpiry = appSettings.instance
                        .getAccessTokenExpiry();
                iFbTokenFetcher.setAccessToken(LoggedAccessToken);
                iFbTokenFetcher.setAccessExpires(LoggedAccessTokenExpiry);
                // A token that has expired or is invalid falls back to a full authorization, just
                // as when the last login was of another type.
                if (iFbTokenFetcher.isSessionValid()) {
                    cancelHttpRequest();
                    FkApiRequestFacebookLogin facebookLoginRequest = new FkApiRequestFacebookLogin(
                            iFbTokenFetcher.getAccessToken());
                    iHttpReqHandler = new FkApiRequestHandler(activity);
                    iHttpReqHandler.sendRequest(facebookLoginRequest);
                    iHttpProgDlg = new FkProgressDialog(activity);
                    iHttpProgDlg.showDlg("",
                            Messages.getMessageFor(Types.LOGGING_IN), activity);
                } else {
                    InitiateFacebookLogin();
                }
            } else {
                InitiateFacebookLogin();
            }
        }
    };
    private Button iGoogleLoginBtn;
    private View.OnClickListener iGoogleLoginBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (appSettings.instance.isLoggedIn()) {
                sendResultToParent(Activity.RESULT_OK);
            } else {
                // Stored login type and token are cleared before fetching, so a failed or
                // cancelled Google attempt leaves no old credentials. The fetcher reports back
                // through onGoogleTokenFetcherEvent or onGoogleTokenFetchError, and through
                // onActivityResult with one of the two Google request codes.
                appSettings.instance
                        .setLastLoginType(appSettings.LoginType.ELoginTypeUnknown);
                appSettings.instance.setAccessToken("");
                appSettings.instance.setAccessTokenExpiry(0);
                iGTokenFetcher.fetchToken(ERequestCodeGoogleAuthActivity,
                        ERequestCodeGoogleWebActivity);
            }
        }
    };
    private Button iSignupBtn;
    private View.OnClickListener iSignupBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
            // The registered credentials come back in onActivityResult under ERequestCodeSignup.
            // The signup-start analytics event is sent after the launch.
            startActivityForResult(intent, ERequestCodeSignup);

            AnalyticsRequest request = new AnalyticsRequest();
            request.tracker = new AppMeasurement(getApplication());
            request.setPageParams(pageName, pageType);
            request.setSignupStartParams();
            request.setTrackEvent( "", "o", AnalyticsRequest.iSignupStartsLinkName);
            FlyteAnalytics.sendTrackingData(request);
        }
    };
    private Button skip;
    private View.OnClickListener loginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Input is not trimmed, so a field holding only spaces counts as non-empty and is sent
            // as typed.
            String username = email.getText().toString();
            String password = pass.getText().toString();
            InitiateLogin(username, password);
        }
    };
    private View.OnClickListener skipListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Skipping returns RESULT_CANCELED with no productId extra, unlike sendResultToParent.
            LoginActivity.this.setResult(RESULT_CANCELED);
            LoginActivity.this.finish();
        }
    };
    private Context context;
    private TextView pageTitle;
    private String productId;

    /**
     * Clears the stored login state, then asks the fetcher to authorize with only the email
     * permission. The outcome arrives via onActivityResult under ERequestCodeFacebookLogin, and
     * from there through onFacebookTokenFetcherEvent or onFacebookTokenFetchError.
     */
    private void InitiateFacebookLogin() {
        appSettings.instance
                .setLastLoginType(appSettings.LoginType.ELoginTypeUnknown);
        appSettings.instance.setAccessToken("");
        appSettings.instance.setAccessTokenExpiry(0);

        String permissions[] = new String[] { FacebookConstants.LoginPermissionEmail };
        iFbTokenFetcher.authorize(ERequestCodeFacebookLogin, permissions);
    }

    /**
     * Email is checked first, so when both fields are empty only the email-required message
     * appears. On valid input it clears stored login state, cancels any pending request and sends
     * a direct login. It returns true only when a request was sent; the click listener ignores the
     * value.
     */
    private boolean InitiateLogin(String aEmailID, String aPassword) {
        boolean result = false;
        if (aEmailID.length() == 0) {
            _show(Messages.getMessageFor(Types.LOGIN_MSG_EMAILID_REQUIRED));
        } else if (aPassword.length() == 0) {
            _show(Messages.getMessageFor(Types.LOGIN_MSG_PASSWD_REQUIRED));
        } else {
            appSettings.instance
                    .setLastLoginType(appSettings.LoginType.ELoginTypeUnknown);
            appSettings.instance.setAccessToken("");
            appSettings.instance.setAccessTokenExpiry(0);
            cancelHttpRequest();
            FkApiRequestLogin loginRequest = new FkApiRequestLogin(aEmailID, aPassword);
            iHttpReqHandler = new FkApiRequestHandler(this);
            iHttpReqHandler.sendRequest(loginRequest);
            iHttpProgDlg = new FkProgressDialog(this);
            iHttpProgDlg.showDlg("", Messages.getMessageFor(Types.LOGGING_IN),
                    this);
            result = true;
        }
        return result;
    }

    private void _show(CharSequence aLabel) {
        Toast.makeText(this, aLabel, Toast.LENGTH_LONG).show();
    }

    /**
     * Tears down everything tied to the current request. The handler is cancelled and nulled, so a
     * late response fails the identity check in processResponse. The progress dialog is dismissed
     * and nulled, and the social-login and Google fetcher dialogs are dismissed. Every step is
     * null-guarded, so calling this with nothing pending has no effect.
     */
    private void cancelHttpRequest() {
        if (iHttpReqHandler != null) {
            iHttpReqHandler.cancel();
            iHttpReqHandler = null;
        }
        if (iHttpProgDlg != null) {
            iHttpProgDlg.dismissDlg();
            iHttpProgDlg = null;
        }
        if (iSocialNetworkLoginDlg != null) {
            iSocialNetworkLoginDlg.dismissDlg();
        }
        if (iGTokenFetcher != null) {
            iGTokenFetcher.cancelDialog();
        }
    }

    /**
     * Runs after settings for a successful login are saved. It refreshes the wallet, starts the
     * online library updater, registers for push, logs a breadcrumb with account id and login
     * type, and then finishes with RESULT_OK.
     */
    private void doPostLoginTasks() {
        FlyteMainPage.updateWallet();
        OnlineLibraryUpdater.instance.start();
        PushNotificationManager.getInstance().registerWithGCM(
                getApplicationContext());
        ErrorReporter
                .leaveBreadcrumb(
                        TAG,
                        String.format(
                                "Successfully logged in. AccountId - %s, LoginType - %s",
                                appSettings.instance.getAccountId(),
                                appSettings.instance.getLastLoginType()));
        sendResultToParent(RESULT_OK);
    }

    /**
     * A null response body is shown as a connectivity message when the network is unavailable, and
     * as the unknown-error message otherwise.
     */
    private void handleNullResponse() {
        if (appSettings.instance.isNetworkAvailable()) {
            Toast.makeText(this,
                    Messages.getMessageFor(Types.UNKNOWN),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    Messages
                            .getMessageFor(Types.NO_CONN_LISTEN_SONGS),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void sendLoginAnalytics() {
        // Any exception while building or sending the tracking request is swallowed here, so
        // doPostLoginTasks, which callers run next, still executes.
        try {
            AnalyticsRequest request = new AnalyticsRequest();
            request.tracker = new AppMeasurement(getApplication());
            request.setPageParams(pageName, pageType);
            request.setLoginParams();
            request.setTrackEvent( "", "o","Login" );
            FlyteAnalytics.sendTrackingData(request);

        } catch (Exception e) {
        }
    }

    private void sendResultToParent(int result) {
        Intent data = new Intent();
        // The productId read in onCreate is attached even when it is null, so the caller always
        // finds the extra key on this path.
        data.putExtra(GlobalStrings.productId.getStringVal(), productId);
        setResult(result, data);
        LoginActivity.this.finish();
    }

    private void setTitle(String title) {
        // Locale.US makes the uppercase title independent of the device locale; for example, a
        // Turkish locale would otherwise turn i into a dotted capital I.
        pageTitle.setText(title.toUpperCase(Locale.US));
    }

    @Override
    public void offerFkApiResponseEvent(
            final FkApiRequestHandler aRequestHandler,
            final TFkApiResponseHandlerEvent aEvent,
            final FkApiRequest aRequest, final String aResponse) {
        // The handler calls this off the UI thread. processResponse touches dialogs, toasts and
        // settings, so the work is posted to the UI thread.
        LoginActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processResponse(aRequestHandler, aEvent, aRequest, aResponse);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
            Intent data) {
        // Results from the Facebook and Google activities are handed back to the fetcher that
        // started them, which then calls the matching listener method on this activity.
        if (requestCode == LoginActivity.ERequestCodeFacebookLogin) {
            iFbTokenFetcher.authorizeCallback(requestCode, responseCode, data);
        } else if (requestCode == LoginActivity.ERequestCodeGoogleAuthActivity
                || requestCode == LoginActivity.ERequestCodeGoogleWebActivity) {
            iGTokenFetcher.fetchTokenCallback(requestCode, responseCode, data);
        } else if (requestCode == ERequestCodeSignup) {
            // SignupActivity returns the email and password it registered, and a direct login
            // request is sent with them straight away. The signup-completed analytics event is
            // sent only when both values are present.
            if (responseCode == Activity.RESULT_OK) {
                String email = data.getStringExtra(SignupActivity.KKeyEmail);
                String password = data
                        .getStringExtra(SignupActivity.KKeyPassword);
                if (email != null
                        && password != null) {
                    cancelHttpRequest();
                    FkApiRequestLogin loginRequest = new FkApiRequestLogin(email, password);
                    iHttpReqHandler = new FkApiRequestHandler(this);
                    iHttpReqHandler.sendRequest(loginRequest);
                    iHttpProgDlg = new FkProgressDialog(this);
                    iHttpProgDlg.showDlg("",
                            Messages.getMessageFor(Types.LOGGING_IN), this);
                    AnalyticsRequest request = new AnalyticsRequest();
                    request.tracker = new AppMeasurement(getApplication());
                    request.setPageParams(pageName, pageType);
                    request.setSignupSuccessfulParams();
                    request.setTrackEvent( "" , "o", AnalyticsRequest.iSignupCompletesLinkName);
                    FlyteAnalytics.sendTrackingData(request);
                } else {
                    _show(Messages.getMessageFor(Types.UNKNOWN));
                }
            } else if (responseCode == Activity.RESULT_CANCELED) {
                // nothing to do
            } else {
                // Any result code other than OK or CANCELED is shown as an unknown error and
                // logged along with the code.
                _show(Messages.getMessageFor(Types.UNKNOWN));
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("Result Code", responseCode);
                params.put("Message", "On login activity result unknown result code");
                ErrorReporter.logError(ErrorType.Login, params);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only cancelling the current progress dialog aborts the request. Nulling iHttpReqHandler
        // makes processResponse drop any response that still arrives.
        if (iHttpProgDlg != null
                && iHttpProgDlg.getDialogInterface() == dialog) {
            if (iHttpReqHandler != null) {
                iHttpReqHandler.cancel();
                iHttpReqHandler = null;
            }
            iHttpProgDlg = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait orientation is requested again on every configuration change.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);
        ErrorReporter.leaveBreadcrumb(TAG, "Logging in");
        email = (EditText) findViewById(R.id.user_id);
        pass = (EditText) findViewById(R.id.user_password);
        iShowPasswdCheckbox = (CheckBox) findViewById(R.id.checkbox_show_password);
        loginBtn = (Button) findViewById(R.id.btn_login);
        iSignupBtn = (Button) findViewById(R.id.btn_signup);
        iFbLoginBtn = (Button) findViewById(R.id.btn_login_facebook);
        iGoogleLoginBtn = (Button) findViewById(R.id.btn_login_google);
        loginBtn.setOnClickListener(loginClick);
        iFbLoginBtn.setOnClickListener(iFbLoginBtnListener);
        iGoogleLoginBtn.setOnClickListener(iGoogleLoginBtnListener);
        iSignupBtn.setOnClickListener(iSignupBtnListener);
        iShowPasswdCheckbox.setOnCheckedChangeListener(iCheckedChangeListener);
        iSocialNetworkLoginDlg = new FkLoadingDialog(this);
        // Both fetchers get this activity as host and as listener, so their callbacks land in the
        // on*TokenFetch* methods below.
        iFbTokenFetcher = new ActivityFacebookTokenFetcher(this, this);
        iGTokenFetcher = new GoogleTokenFetcher(this, this);

        TextView tnc = (TextView) findViewById(R.id.tnc);
        // Builds a link to the terms URL held in settings, and the LinkMovementMethod set below
        // makes the link tappable.
        tnc.setText(Html.fromHtml("<a href=\""
                + appSettings.instance.getHref_tnc() + "\"" + "> "
                + "Terms of Use " + "</a>"));

        tnc.setMovementMethod(LinkMovementMethod.getInstance());

        skip = (Button) findViewById(R.id.button_skip);
        skip.setOnClickListener(skipListener);
        context = this;

        // When the extra is absent, productId stays null. Any exception while reading it is
        // swallowed.
        try {
            Intent data = getIntent();
            productId = data.getStringExtra(GlobalStrings.productId
                    .getStringVal());
        } catch (Exception e) {
        }

        pageTitle = (TextView) findViewById(R.id.txt_page_title);
        ImageView imgBackBtn = (ImageView) findViewById(R.id.img_logo_back);
        imgBackBtn.setVisibility(View.VISIBLE);
        imgBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the system back button, which finishes with the
                // activity's default result, RESULT_CANCELED.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only dialogs that are still showing are dismissed before the activity is destroyed. The
        // references are kept.
        if (iSocialNetworkLoginDlg != null
                && iSocialNetworkLoginDlg.isShowing()) {
            iSocialNetworkLoginDlg.dismissDlg();
        }
        if (iHttpProgDlg != null && iHttpProgDlg.isShowing()) {
            iHttpProgDlg.dismissDlg();
        }
        super.onDestroy();
    }

    @Override
    public void onFacebookTokenFetchError(TFacebookTokenFetcherErrorType aErr,
            String aErrMsg) {
        // For cancellation and Facebook-side errors, the fetcher's own message is shown; for every
        // other error type, a generic message is shown.
        if (aErr == TFacebookTokenFetcherErrorType.EErrorCancel
                || aErr == TFacebookTokenFetcherErrorType.EErrorFacebook) {
            _show(aErrMsg);
        } else {
            _show(Messages.getMessageFor(Types.UNKNOWN));
        }
    }

    public void onFacebookTokenFetcherEvent(TFacebookTokenFetcherEventType aSE,
            Bundle aUserData) {
        // isError starts true and is cleared only on the token-received event with a non-null
        // token in a non-null bundle. Every other case shows a generic message and is logged once
        // at the end.
        boolean isError = true;
        if (aSE == TFacebookTokenFetcherEventType.EEventTypeAuthTokenReceived) {
            if (aUserData != null) {
                String token = aUserData
                        .getString(FacebookTokenFetcher.KKeyAccessToken);
                if (token != null) {
                    isError = false;
                    // This path does not call cancelHttpRequest before replacing iHttpReqHandler;
                    // a replaced handler's response is then ignored by processResponse.
                    FkApiRequestFacebookLogin facebookLoginRequest = new FkApiRequestFacebookLogin(
                            token);
                    iHttpReqHandler = new FkApiRequestHandler(this);
                    iHttpReqHandler.sendRequest(facebookLoginRequest);
                    iHttpProgDlg = new FkProgressDialog(this);
                    iHttpProgDlg.showDlg("",
                            Messages.getMessageFor(Types.LOGGING_IN), this);
                } else {
                    _show(Messages.getMessageFor(Types.UNKNOWN));
                }
            } else {
                _show(Messages.getMessageFor(Types.UNKNOWN));
            }
        } else {
            _show(Messages.getMessageFor(Types.UNKNOWN));
        }
        if (isError) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("Message", "Error on facebook token fetch event");
            ErrorReporter.logError(ErrorType.Login, params);
        }
    }

    @Override
    public void onGoogleTokenFetchError(int errCode) {
        try {
            // An IllegalArgumentException from dismissing is ignored, so the error message below
            // is still shown.
            iSocialNetworkLoginDlg.dismissDlg();
        } catch (IllegalArgumentException e) {

        }
        String errMsg;
        // Codes 0 and 3 share the generic login-failed message. Any code not listed falls to the
        // unknown-error message.
        switch (errCode) {
        case 2:
            errMsg = Messages
                    .getMessageFor(Types.LOGIN_FAILED_ERR_UNABLE_TO_AUTHENTICATE);
            break;
        case 1:
            errMsg = Messages.getMessageFor(Types.LOGIN_CANCELLED);
            break;
        case 0:
        case 3:
            errMsg = Messages.getMessageFor(Types.LOGIN_FAILED_ERR_UNKNOWN);
            break;
        default:
            errMsg = Messages.getMessageFor(Types.UNKNOWN);
        }
        _show(errMsg);

    }

    @Override
    public void onGoogleTokenFetcherEvent(int event, String authToken) {
        switch (event) {
        case 0: // auth token received
            try {
                iSocialNetworkLoginDlg.dismissDlg();
            } catch (IllegalArgumentException e) {

            }
            // Any previous request is cancelled before the Google token is sent to the server, so
            // only this request's response will be processed.
            cancelHttpRequest();
            FkApiRequestGoogleLogin googleLoginRequest = new FkApiRequestGoogleLogin(
                    authToken);
            iHttpReqHandler = new FkApiRequestHandler(this);
            iHttpReqHandler.sendRequest(googleLoginRequest);
            iHttpProgDlg = new FkProgressDialog(this);
            iHttpProgDlg.showDlg("",
                    Messages.getMessageFor(Types.LOGGING_IN), this);
            break;
        case 1: { // started fetching the auth token
            String detailMsg = Messages
                    .getMessageFor(Types.GOOGLE_LOGIN_AUTHENTICATING_WITH_GOOGLE_SERVER);
            // The loading dialog stays up until a token or an error arrives, and both of those
            // paths dismiss it.
            iSocialNetworkLoginDlg.showDlg("", detailMsg);
        }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels the request and dismisses its dialogs. A response that
        // arrives after resuming is ignored, so the user has to start the login again.
        cancelHttpRequest();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A page-view event is sent on every resume, not only on first display.
        AnalyticsRequest request = new AnalyticsRequest();
        request.tracker = new AppMeasurement(getApplication());
        request.setPageParams(pageName, pageType);
        request.setTrackPageView();
        FlyteAnalytics.sendTrackingData(request);

        setTitle(GlobalStrings.flyteLogin.getStringVal());
    }

    /**
     * Handles responses on the UI thread. Only the response-received event for the current handler
     * is acted on, and it dispatches on the request type for direct, Facebook or Google login.
     */
    protected void processResponse(
            final FkApiRequestHandler aRequestHandler,
            final TFkApiResponseHandlerEvent aEvent,
            final FkApiRequest aRequest,  final String aResponse) {
        // Responses from handlers that were cancelled or replaced are discarded here.
        if (iHttpReqHandler != aRequestHandler) {
            return;
        }
        switch (aEvent) {
        case EEventResponseReceived:
            if (iHttpProgDlg != null) {
                iHttpProgDlg.dismissDlg();
                iHttpProgDlg = null;
            }
            // The handler is cleared before parsing, so the request counts as finished even if
            // parsing throws.
            iHttpReqHandler = null;
            switch (aRequest.getRequestType()) {
            case LOGIN:
                FkApiResponseLogin responseLogin = null;
                try {
                    if (aResponse != null) {
                        responseLogin = new FkApiResponseLogin(aResponse);
                        responseLogin.populateResponseObject();
                        // For direct login, success is read from appSettings.instance.isLoggedIn()
                        // after populateResponseObject, not from the status code. The stored
                        // access token is cleared because this login type keeps none.
                        if (appSettings.instance.isLoggedIn()) {
                            appSettings.instance
                                    .setLastLoginType(appSettings.LoginType.ELoginTypeDirect);
                            appSettings.instance.setAccessToken("");
                            appSettings.instance.setAccessTokenExpiry(0);
                            appSettings.instance.saveSettings();

                            sendLoginAnalytics();
                            doPostLoginTasks();
                        } else {
                            FlyteMainPage
                                    .errorBox(
                                            context,
                                            GlobalStrings.loginFailed.getStringVal(),
                                            Messages.getMessageFor(Types.LOGIN_FAILED));
                        }
                    } else {
                        handleNullResponse();
                    }
                } catch (Exception e) {
                    _show(Messages.getMessageFor(Types.UNKNOWN));
                    Map<String, Object> params = new HashMap<String, Object>();
                    if (responseLogin != null) {
                        params.put("Status Code", responseLogin.getStatusCode());
                    }
                    params.put("Message", "Default login threw an exception");
                    ErrorReporter.logError(ErrorType.Login, params,e);
                }
                break;
            case FACEBOOK_LOGIN:
                FkApiResponseFacebookLogin responseFacebookLogin = null;
                if (aResponse != null) {
                    try {
                        responseFacebookLogin = new FkApiResponseFacebookLogin(
                                aResponse);
                        responseFacebookLogin.populateResponseObject();

                        // Facebook success requires both status code 200 and a true response
                        // status. The token and expiry saved here come from the fetcher, and the
                        // Facebook click listener reloads them to reuse the session next time.
                        if (responseFacebookLogin.getStatusCode() == 200
                                && responseFacebookLogin.getResponseStatus()) {
                            appSettings.instance
                                    .setLastLoginType(appSettings.LoginType.ELoginTypeFacebook);
                            appSettings.instance
                                    .setAccessToken(iFbTokenFetcher
                                            .getAccessToken());
                            appSettings.instance
                                    .setAccessTokenExpiry(iFbTokenFetcher
                                            .getAccessExpires());
                            appSettings.instance.saveSettings();
                            sendLoginAnalytics();
                            doPostLoginTasks();

                        } else {
                            FlyteMainPage
                                    .errorBox(
                                            context,
                                            GlobalStrings.loginFailed.getStringVal(),
                                            Messages.getMessageFor(
                                                    Messages.Types.LOGIN_FAILED_ERR_UNKNOWN));
                        }
                    } catch (Exception e) {
                        _show(Messages.getMessageFor(Types.UNKNOWN));
                        Map<String, Object> params = new HashMap<String, Object>();
                        if (responseFacebookLogin != null) {
                            params.put("Status Code", responseFacebookLogin.getStatusCode());
                        }
                        params.put("Message", "Facebook login threw an exception");
                        ErrorReporter.logError(ErrorType.Login, params,e);
                    }

                } else {
                    handleNullResponse();
                }
                break;
            case GOOGLE_LOGIN:
                FkApiResponseGoogleLogin responseGoogleLogin = null;
                if (aResponse != null) {
                    try {
                        responseGoogleLogin = new FkApiResponseGoogleLogin(
                                aResponse);
                        responseGoogleLogin.populateResponseObject();
                        if (responseGoogleLogin.getStatusCode()== 200
                                && responseGoogleLogin.getResponseStatus()) {
                            // A Google login stores the fetcher's auth token with an expiry of 0.
                            appSettings.instance
                                    .setLastLoginType(appSettings.LoginType.ELoginTypeGoogle);
                            appSettings.instance.setAccessToken(iGTokenFetcher
                                    .getAuthToken());
                            appSettings.instance.setAccessTokenExpiry(0);
                            appSettings.instance.saveSettings();
                            sendLoginAnalytics();
                            doPostLoginTasks();
                        } else {
                            FlyteMainPage
                                    .errorBox(
                                            context,
                                            GlobalStrings.loginFailed.getStringVal(),
                                            Messages.getMessageFor(
                                                    Messages.Types.LOGIN_FAILED_ERR_UNKNOWN));
                        }
                    } catch (Exception e) {
                        _show(Messages.getMessageFor(Types.UNKNOWN));
                        Map<String, Object> params = new HashMap<String, Object>();
                        if (responseGoogleLogin != null) {
                            params.put("Status Code", responseGoogleLogin.getStatusCode());
                        }
                        params.put("Message", "Google login threw an exception");
                        ErrorReporter.logError(ErrorType.Login, params,e);
                    }
                } else {
                    // A null response body for any login type gets the same network-aware message
                    // from handleNullResponse.
                    handleNullResponse();
                }
                break;
            default:
                break;
            }
            break;
        // Events other than response-received leave the handler and progress dialog in place; only
        // onPause, cancellation or a newer request clears them.
        default:
            break;
        }
    }

}
