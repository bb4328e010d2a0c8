/*
 * Collects an email and password, sends a signup request and returns the new credentials to the
 * caller when the server accepts them. The signup button checks that neither field is empty before
 * building FkApiRequestSignup. The reply comes back as an FKApiResponseEvent, which a UI-thread
 * handler registered in onCreate filters for this activity and hands to responseDone. A 200 status
 * puts email and password in the result intent, on the parent activity when one exists, and
 * finishes; any other outcome shows a toast and the screen stays open. The handler is unregistered
 * in onDestroy with the same arguments used to register it.
 */
package com.flipkart.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestSignup;
import com.flipkart.api.jackson.response.FkApiResponse;
import com.flipkart.api.jackson.response.FkApiResponseSignup;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.UiEventHandler;
import com.flipkart.event.commchannel.FKApiResponseEvent;
import com.flipkart.flyte.R;
import com.flipkart.listeners.OnApiResponseListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.GlobalStrings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SignupActivity extends Activity implements OnApiResponseListener {

	EditText iEmailEditor;
	EditText iPasswordEditor;
	CheckBox iShowPasswdCheckbox;
	Button iSignupButton;
	
    TextView pageTitle;
    private EventHandler iFkApiResponseEventHandler;
	
	/**
	 * Result intent keys under which the new credentials are returned.
	 */
	public static String KKeyEmail = "email";
	public static String KKeyPassword = "password";

	private CompoundButton.OnCheckedChangeListener iCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() 
	{
		// The selection start is saved before and restored after the switch so toggling leaves the
		// cursor where it was; checked shows the password as typed, unchecked masks it again.
		public void onCheckedChanged(CompoundButton arg0, boolean ischecked) 
		{
			// Remember selection start location
			int selection = iPasswordEditor.getSelectionStart();
			
			if (ischecked) 
			{
				// Show password in plain text (no transformation)
				iPasswordEditor.setTransformationMethod(null);
			} 
			else 
			{
				// Hide password (with the PasswordTransformationMethod)
				iPasswordEditor.setTransformationMethod(new PasswordTransformationMethod());
			}

			// Restore selection start
			iPasswordEditor.setSelection(selection);
		}
	};
	
    /**
     * Long toast used for every message shown on this screen.
     */
    private void _show(String msg) 
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
    
	private View.OnClickListener iSignupBtnListener = new View.OnClickListener() 
	{
		public void onClick(View arg0) 
		{
			String emailStr = iEmailEditor.getText().toString();
			String passwordStr = iPasswordEditor.getText().toString();
	
			// Email is checked first, so with both fields empty only the email message appears; no
			// format check is made and any non-empty text is sent.
			if (emailStr.length() == 0) 
			{
				_show(Messages.getMessageFor(Messages.Types.SIGNUP_MSG_EMAILID_REQUIRED));
			} 
			else if (passwordStr.length() == 0) 
			{
				_show(Messages.getMessageFor(Messages.Types.SIGNUP_MSG_PASSWD_REQUIRED));
			} 
			else 
			{
				FkApiRequestSignup signupRequest = new FkApiRequestSignup(emailStr, passwordStr);
				String msg = Messages.getMessageFor(Messages.Types.SIGNUP_CREATING_ACCOUNT);
		        // The result is not returned here; it arrives later as an FKApiResponseEvent
		        // through the handler registered in onCreate.
		        signupRequest.sendRequest(SignupActivity.this, msg, SignupActivity.this);
			}
		}
	};
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Forces portrait orientation whenever a configuration change is reported.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		
		iEmailEditor = (EditText) findViewById(R.id.user_id);
		iPasswordEditor = (EditText) findViewById(R.id.user_password);
		iShowPasswdCheckbox = (CheckBox) findViewById(R.id.checkbox_show_password);
		iSignupButton = (Button) findViewById(R.id.btn_signup);
				
		// Initialize button and check box listeners
		iSignupButton.setOnClickListener(iSignupBtnListener);
		iShowPasswdCheckbox.setOnCheckedChangeListener(iCheckedChangeListener);
		
		// Set page title
        pageTitle = (TextView)findViewById (R.id.txt_page_title);
        pageTitle.setText(GlobalStrings.signUpTitle.getStringVal().toUpperCase(Locale.US));
        
        ImageView flipkartlogo = (ImageView)findViewById(R.id.img_logo_back);
        flipkartlogo.setVisibility(View.VISIBLE);
        flipkartlogo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onBackPressed();
            }
        });
        
        // Create UI thread handler for incoming FK API responses
        iFkApiResponseEventHandler = new UiEventHandler() {
            @Override
            public void handle(Event event) {
                // Only events whose activity argument is this same instance and that carry a
                // response reach responseDone; others, including responses for other activities,
                // are dropped.
                if (event != null && event.getArgs() != null) {
                    if ( event.getArgs().containsKey(GlobalStrings.activity.getStringVal()) && 
                         ((Activity)event.getArgs().get(GlobalStrings.activity.getStringVal())).equals(SignupActivity.this) ) {
                        if ( event.getArgs().containsKey(GlobalStrings.response.getStringVal()) ) {
                            FkApiResponse signupResponse = (FkApiResponse)event.getArgs().get(GlobalStrings.response.getStringVal());
                            responseDone(signupResponse);
                        }
                    }
                }
            }
        };
        // Uses the same event class, handler and 1.0 as the unregister call in onDestroy.
        EventRegistry.instance.register(FKApiResponseEvent.class, iFkApiResponseEventHandler, 1.0);
	}
	
    @Override
    protected void onDestroy() {
        EventRegistry.instance.unregister(FKApiResponseEvent.class, iFkApiResponseEventHandler, 1.0);
        super.onDestroy();
    }
    
	// Callback to handle response from FK API server
    protected void responseDone(FkApiResponse response) 
    {
        // Check for simple failures
    	if (response != null && response.getJsonResponse() != null) 
        {
    		// This is what we were waiting for. Check its for us.
            if (response.getRequestType() == FkApiRequest.RequestType.SIGNUP) 
            {
            	// Finally, process signup response
            	FkApiResponseSignup signupResp = (FkApiResponseSignup)response;
            	// Parses the response before its status code and error are read.
            	signupResp.populateResponseObject();

            	// Only status 200 counts as success; the email and password are then read again
            	// from the fields and returned.
            	if ( signupResp.getStatusCode() == 200 ) 
            	{
                    _show(Messages.getMessageFor(Messages.Types.SIGNUP_ACCOUNT_CREATED));
                    String emailStr = iEmailEditor.getText().toString();
                    String passwordStr = iPasswordEditor.getText().toString();
                    
                    // Create intent object to hold the new credentials and send it to the parent activity
                    Intent intent = new Intent();
                    intent.putExtra(KKeyEmail, emailStr);
                    intent.putExtra(KKeyPassword, passwordStr);
                    // When this activity is embedded in another, getParent is non-null and the
                    // result is set on the parent instead of on this activity.
                    Activity parentActivity = getParent();
                    if (parentActivity == null) 
                    {
                    	setResult(Activity.RESULT_OK, intent);
                    } 
                    else 
                    {
                    	parentActivity.setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                    
            	} 
            	else 
            	{
                    // Any non-200 status is logged under ErrorType.Login, and the server's own
                    // error text is shown when it is non-empty, otherwise the general signup
                    // error.
                    Map<String, Object> args = new HashMap<String, Object>();
                    args.put("Message","Error while sign up");
                    ErrorReporter.logError(ErrorType.Login , args );
                	if (!signupResp.getError().equals("")) {
                       _show(signupResp.getError());
                	} else {
                		_show(Messages.getMessageFor(Messages.Types.SIGNUP_ERROR_GENERAL));
                	}
            	}
            }
        } 
        else 
        {
        	// A null response or one without JSON gets the no-connection message when the network
        	// is down, otherwise the null-response message; a response of any other request type
        	// is ignored without a message.
        	String message;
            if (!appSettings.instance.isNetworkAvailable()) 
            {
            	message = Messages.getMessageFor(Messages.Types.NO_CONN_LISTEN_SONGS);
            } 
            else 
            {
            	message = Messages.getMessageFor(Messages.Types.SIGNUP_ERROR_NULL_RESPONSE);
            }
            _show(message);
        }
    }
}
