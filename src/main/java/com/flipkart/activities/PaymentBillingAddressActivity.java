/*
 * Collects a billing address in a form, checks it field by field, and returns it to the starting
 * activity as string extras. onCreate finds the views, attaches the listeners and sends a
 * page-view tracking event. The save button's listener runs ValidateForm, which reports only the
 * first field that fails. If every field passes, the listener returns a RESULT_OK intent keyed by
 * the KKey constants and finishes; otherwise it shows a toast for that error. Pressing the
 * keyboard action on the phone field goes through the same save button click.
 */
package com.flipkart.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.flyte.R;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.utils.GlobalStrings;
import com.omniture.AppMeasurement;

import java.util.Locale;

public class PaymentBillingAddressActivity extends Activity {
    /**
     * Extra keys under which the saved fields are returned, so a caller reads the result intent
     * with these same strings.
     */
    public static String KKeyName = "name";

    public static String KKeyAddress = "address";

    public static String KKeyCity = "city";

    public static String KKeyState = "state";

    public static String KKeyPincode = "pincode";

    public static String KKeyPhoneNumber = "phonenumber";

    EditText iName;

    EditText iAddress;

    EditText iCity;

    Spinner iState;

    EditText iPincode;

    EditText iPhoneNumber;

    Button iSaveAddress;

    TextView pageTitle;

    /**
     * Validation outcomes; ValidateForm returns exactly one, and EErrorNone only when every field
     * passes.
     */
    enum TValidateError {
        EErrorNameEmpty,
        EErrorAddressEmpty,
        EErrorCityEmpty,
        EErrorStateInvalid,
        EErrorPincodeEmpty,
        EErrorPincodeInvalid,
        EErrorPhoneNumberEmpty,
        EErrorNone
    }
    private String iPageName = "Checkout:Address";
    private String iPageType = "Checkout";
    /**
     * Checks fields in screen order and stops at the first failure, because lOk gates every later
     * check. For example, an empty name with pincode "12a" yields EErrorNameEmpty, not a pincode
     * error. Text fields are only tested for being exactly "", so a single space passes.
     */
    private TValidateError ValidateForm() {
        boolean lOk = true;

        TValidateError lError = TValidateError.EErrorNone;

        if (iName.getText().toString().equals(""))
        {
            lError = TValidateError.EErrorNameEmpty;
            lOk = false;
        }

        if (lOk && iAddress.getText().toString().equals(""))
        {
            lError = TValidateError.EErrorAddressEmpty;
            lOk = false;
        }

        if (lOk && iCity.getText().toString().equals(""))
        {
            lError = TValidateError.EErrorCityEmpty;
            lOk = false;
        }

        // The spinner shows states_names, but the value comes from states_values at the same
        // position, so the two arrays must keep the same length and order. An entry of "" in
        // states_values marks a choice that is rejected.
        if (lOk && getResources().getStringArray(R.array.states_values)[iState.getSelectedItemPosition()].equals(""))
        {
            lError = TValidateError.EErrorStateInvalid;
            lOk = false;
        }

        if (lOk)
        {
            String lPincode = iPincode.getText().toString();
            if (lPincode.equals(""))
            {
                lError = TValidateError.EErrorPincodeEmpty;
                lOk = false;
            }
            else if ((lPincode.length() != 6) || !isNumeric(lPincode))
            {
                lError = TValidateError.EErrorPincodeInvalid;
                lOk = false;
            }
        }

        if (lOk && iPhoneNumber.getText().toString().equals(""))
        {
            lError = TValidateError.EErrorPhoneNumberEmpty;
            lOk = false;
        }

        return lError;
    }

    /**
     * Holds the enclosing activity so the anonymous listener can reach its resources, parent and
     * finish.
     */
    private View.OnClickListener iSaveAddressBtnListener = new View.OnClickListener()
    {
        Activity activity = PaymentBillingAddressActivity.this;
        public void onClick(View arg0) {
            TValidateError lError = ValidateForm();
            if (lError == TValidateError.EErrorNone)
            {
                Intent lIntent = new Intent();

                String lName = iName.getText().toString();
                String lAddress = iAddress.getText().toString();
                String lCity = iCity.getText().toString();
                // Reads states_values again rather than the spinner's displayed name, so the
                // caller receives the value entry for the chosen position.
                String lState = activity.getResources().getStringArray(R.array.states_values)[iState.getSelectedItemPosition()];
                String lPincode = iPincode.getText().toString();

                String lPhoneNumber = iPhoneNumber.getText().toString();
                lIntent.putExtra(KKeyName, lName);
                lIntent.putExtra(KKeyAddress, lAddress);
                lIntent.putExtra(KKeyCity, lCity);
                lIntent.putExtra(KKeyState, lState);
                lIntent.putExtra(KKeyPincode, lPincode);
                lIntent.putExtra(KKeyPhoneNumber, lPhoneNumber);
                // When this activity runs inside a parent activity, the result is set on the
                // parent, because the parent is the one that reports back to its own caller.
                // Otherwise the result is set here.
                Activity parent = activity.getParent();
		
		            if (parent == null)
                    setResult(RESULT_OK, lIntent);
                else parent.setResult(RESULT_OK, lIntent);

                activity.finish();
            }
            else
            {
                // Stays empty only for EErrorNone, which never reaches this branch, so each error
                // gets its own message.
                String lMsg = "";
                if (lError == TValidateError.EErrorNameEmpty)
                {
                    lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_BILLING_ADDRESS_ERROR_NAME_EMPTY);
                }
                else if (lError == TValidateError.EErrorAddressEmpty)
                {
                    lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_BILLING_ADDRESS_ERROR_ADDRESS_EMPTY);
                }
                else if (lError == TValidateError.EErrorCityEmpty)
                {
                    lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_BILLING_ADDRESS_ERROR_CITY_EMPTY);
                }
                else if (lError == TValidateError.EErrorStateInvalid)
                {
                    lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_BILLING_ADDRESS_ERROR_STATE_INVALID);
                }
                else if (lError == TValidateError.EErrorPincodeEmpty)
                {
                    lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_BILLING_ADDRESS_ERROR_PINCODE_EMPTY);
                }
                else if (lError == TValidateError.EErrorPincodeInvalid)
                {
                    lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_BILLING_ADDRESS_ERROR_PINCODE_INVALID);
                }
                else if (lError == TValidateError.EErrorPhoneNumberEmpty)
                {
                    lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_BILLING_ADDRESS_ERROR_PHONENUMBER_EMPTY);
                }

                _show(lMsg);
            }
        }
    };

    /**
     * Returns false at the first character that is not a digit; Character.isDigit accepts any
     * Unicode decimal digit. An empty string returns true, which is why the caller tests for ""
     * first.
     */
    private static boolean isNumeric(String aString)
    {
        boolean lResult = false;

        char lChar[] = aString.toCharArray();

        for (char ilChar: lChar)
        {
            if (!Character.isDigit(ilChar))
            {
                return lResult;
            }
        }

        lResult = true;

        return lResult;
    }

    /**
     * Any editor action on the phone field, such as the keyboard's done key, simulates a save tap.
     * It reports the action as handled when performClick ran a listener.
     */
    private TextView.OnEditorActionListener iPhoneNumberEditorActionListener =
            new TextView.OnEditorActionListener()
    {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            return iSaveAddress.performClick();
        }
    };

    /**
     * Shows a long toast and is used for validation messages.
     */
    void _show(String aMsg)
    {
        Toast.makeText(this, aMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
		// Requests orientation 1, the platform's portrait constant, each time this callback runs.
		setRequestedOrientation(1);
     
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_billing_address);

        // The listeners read these fields directly, so all lookups from payment_billing_address
        // must finish here before any click can arrive.
        iName = (EditText) findViewById(R.id.editor_name);

        iAddress = (EditText) findViewById(R.id.editor_address);

        iCity = (EditText) findViewById(R.id.editor_city);

        iState = (Spinner) findViewById(R.id.spinner_state);
        ArrayAdapter<CharSequence> statesAdapter = ArrayAdapter.createFromResource(this,
                R.array.states_names, android.R.layout.simple_spinner_item);
        statesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iState.setAdapter(statesAdapter);


        iPincode = (EditText) findViewById(R.id.editor_pincode);

        iPhoneNumber = (EditText) findViewById(R.id.editor_phonenumber);
        iPhoneNumber.setOnEditorActionListener(iPhoneNumberEditorActionListener);

        iSaveAddress = (Button) findViewById(R.id.button_save_address);
        iSaveAddress.setOnClickListener(iSaveAddressBtnListener);

		pageTitle = (TextView)findViewById(R.id.txt_page_title);
		// The title comes from a global string and is upper-cased with Locale.US, so device locale
		// rules do not alter the letters.
		pageTitle.setText(GlobalStrings.paymentAddressTitle.getStringVal().toUpperCase(Locale.US));

		ImageView logo = (ImageView)findViewById(R.id.img_logo_back);
		logo.setVisibility(View.VISIBLE);
		// The back logo acts like the system back key.
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
        // Any exception from building or sending the page-view event is ignored, so the form still
        // opens.
        try {
            AnalyticsRequest lRequest = new AnalyticsRequest();
            lRequest.tracker = new AppMeasurement(getApplication());

            lRequest.setPageParams(iPageName, iPageType);
            lRequest.setTrackPageView();
            FlyteAnalytics.sendTrackingData(lRequest);
        } catch (Exception e) { }
    }

}
