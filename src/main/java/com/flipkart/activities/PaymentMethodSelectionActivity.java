/*
 * Lets the user pick a top-up amount and a card type, then returns both to the calling activity.
 * The amount is either one of three preset radio buttons or a custom number typed into a field.
 * onCreate maps radio ids to preset amounts and method names in two SparseArrays, preselects an
 * amount from the launching intent, and sends a page-view event. Two listeners keep the presets
 * and the custom field mutually exclusive, and they coordinate through the fromRadioButton flag.
 * On continue, ValidateForm and getPaymentAmount decide the amount, and the result intent carries
 * it as an int along with the method name.
 */
package com.flipkart.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.flyte.R;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.utils.GlobalStrings;
import com.omniture.AppMeasurement;

import java.util.Locale;

public class PaymentMethodSelectionActivity extends Activity {
    /**
     * Result extra keys: the amount is stored as an int and the method as a string.
     */
    public static String KKeyRechargeAmount = "recharge_amount";
    public static String KKeyRechargeMethod = "topup_method";

    /**
     * onCreate binds these to radio ids by index, so entry 0 goes to the first button, entry 1 to
     * the second, and so on.
     */
    public static String[] PaymentMethodNames = {"credit", "debit"};
    public static String[] TopupAmountValues = {"200", "500", "1000"};

    /**
     * Maps from radio id to method name and from radio id to preset amount; a checked id that is
     * absent from a map is not treated as a known choice.
     */
    SparseArray<String> iIdMethodNameMap;
    SparseArray<String> iIdPaymentValueMap;

    private EditText iAmountEditor;
    private RadioGroup iPaymentMethod;
    private RadioGroup iPaymentAmount;
    private Button iContinueButton;
    private TextView pageTitle;
    private String iPageName = "Checkout:TopUpAmount";
    private String iPageType = "Checkout";
    /**
     * Set just before a radio click clears the amount field, so the text watcher can tell that
     * change apart from typing and leave the preset checked.
     */
    private boolean fromRadioButton = false;

    enum TValidateError {
        EErrorAmountEmpty,
        EErrorAmountInvalid,
        EErrorPaymentMethodEmpty,
        EErrorPaymentMethodInvalid,
        EErrorNone
    }

    /**
     * Checks the amount first and the method only if the amount passed, so a single error is
     * returned. Examples: "" gives EErrorAmountEmpty; "0" and "-5" parse but are not positive;
     * "12.5" and "3000000000" (beyond int range) throw NumberFormatException. All four of those
     * give EErrorAmountInvalid, while "750" passes.
     */
    private TValidateError ValidateForm() {
        boolean lOk = true;

        TValidateError lError = TValidateError.EErrorNone;

        String lAmount = getPaymentAmount();

        if (lAmount.equals(""))
        {
            lError = TValidateError.EErrorAmountEmpty;
            lOk = false;
        }
        else
        {
            try
            {
                int lAmountInt = Integer.parseInt(lAmount);

                if (lAmountInt <= 0)
                {
                    lError = TValidateError.EErrorAmountInvalid;
                    lOk = false;
                }
            }
	    catch (NumberFormatException e)
        {
                lError = TValidateError.EErrorAmountInvalid;
                lOk = false;
            }
        }

        if (lOk)
        {
            // A value of -1 means no method radio is checked; a checked id missing from
            // iIdMethodNameMap gives EErrorPaymentMethodInvalid.
            int lId = iPaymentMethod.getCheckedRadioButtonId();
            if (lId == -1)
            {
                lError = TValidateError.EErrorPaymentMethodEmpty;
            }
            else if (iIdMethodNameMap.indexOfKey(lId) < 0)
            {
                lError = TValidateError.EErrorPaymentMethodInvalid;
            }
        }

        return lError;
    }

    /**
     * A checked preset wins, and the typed text is used only when no amount radio is checked. For
     * example, with the 500 button checked, the field is ignored and "500" is returned.
     */
    private String getPaymentAmount()
    {
        String lPaymentAmount = "";

        int lCheckedRadioId = iPaymentAmount.getCheckedRadioButtonId();
        if (lCheckedRadioId == -1)
        {
            lPaymentAmount = iAmountEditor.getText().toString();
        }
        else
        {
            lPaymentAmount = iIdPaymentValueMap.get(lCheckedRadioId);
        }

        return lPaymentAmount;
    }

    private View.OnClickListener iContinueBtnListener = new View.OnClickListener()
    {
        Activity activity = PaymentMethodSelectionActivity.this;
        public void onClick(View arg0) {
            TValidateError lError = ValidateForm();
            if (lError == TValidateError.EErrorNone)
            {
                Intent lIntent = new Intent();

                // Parses the same string that ValidateForm has just accepted, so it does not throw
                // here.
                int lRechargeAmount = Integer.parseInt(getPaymentAmount().toString());
                int lMethodChecked = iPaymentMethod.getCheckedRadioButtonId();
                String lRechargeMethod = iIdMethodNameMap.get(lMethodChecked);

                lIntent.putExtra(KKeyRechargeAmount, lRechargeAmount);
                lIntent.putExtra(KKeyRechargeMethod, lRechargeMethod);
                // When this activity runs inside a parent activity, the result is set on the
                // parent so that the parent's caller receives it; otherwise it is set here.
                Activity parent = activity.getParent();
			    if (parent == null)
                    setResult(RESULT_OK, lIntent);
                else parent.setResult(RESULT_OK, lIntent);

                activity.finish();
            }
            else
            {
                String lMsg = "";
                switch (lError)
                {
                    case EErrorAmountEmpty:
                        lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_METHOD_SELECTION_ERROR_AMOUNT_EMPTY);
                        break;
                    case EErrorAmountInvalid:
                        lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_METHOD_SELECTION_ERROR_AMOUNT_INVALID);
                        break;
                    case EErrorPaymentMethodEmpty:
                        lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_METHOD_SELECTION_ERROR_METHOD_EMPTY);
                        break;
                    case EErrorPaymentMethodInvalid:
                        lMsg = Messages.getMessageFor(Messages.Types.PAYMENT_METHOD_SELECTION_ERROR_METHOD_INVALID);
                        break;
                    // Only EErrorNone reaches this branch without a matching case, and it never
                    // comes through the error path, so lMsg is filled for every real error.
                    default:
                }
                _show(lMsg);
            }
        }
    };

    /**
     * A private String overload of the title setter. It writes the upper-cased text into the
     * page's own title view rather than the window title, and it needs pageTitle to be set in
     * onCreate first.
     */
    private void setTitle(String aTitle)
	{
		pageTitle.setText(aTitle.toUpperCase(Locale.US));
	}
	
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

        setContentView(R.layout.payment_method_selection);

        iAmountEditor = (EditText) findViewById(R.id.payment_amount);

        iPaymentMethod = (RadioGroup) findViewById(R.id.payment_method);

        iPaymentAmount = (RadioGroup) findViewById(R.id.payment_amount_radio);

        // Checks the 500 preset as the starting state; the intent handling further down may
        // replace this choice.
        iPaymentAmount.check(R.id.second_topup_radio);

        iContinueButton = (Button) findViewById(R.id.continue_button);

        // The initial capacities match the two method buttons and the three preset buttons.
        iIdMethodNameMap = new SparseArray<String>(2);
        iIdMethodNameMap.put(R.id.creditcard, PaymentMethodNames[0]);
        iIdMethodNameMap.put(R.id.debitcard, PaymentMethodNames[1]);

        iIdPaymentValueMap = new SparseArray<String>(3);
        RadioButton radioBtn1 = (RadioButton)findViewById(R.id.first_topup_radio);
        // Each preset button's label and its mapped value come from the same TopupAmountValues
        // entry, so the number shown equals the amount returned.
        radioBtn1.setText(TopupAmountValues[0]);
        iIdPaymentValueMap.put(R.id.first_topup_radio, TopupAmountValues[0]);
        RadioButton radioBtn2 = (RadioButton)findViewById(R.id.second_topup_radio);
        radioBtn2.setText(TopupAmountValues[1]);
        iIdPaymentValueMap.put(R.id.second_topup_radio, TopupAmountValues[1]);
        RadioButton radioBtn3 = (RadioButton)findViewById(R.id.third_topup_radio);
        radioBtn3.setText(TopupAmountValues[2]);
        iIdPaymentValueMap.put(R.id.third_topup_radio, TopupAmountValues[2]);

        iContinueButton.setOnClickListener(iContinueBtnListener);
        
        // Tapping the field shows the cursor again after a preset click has hidden it.
        iAmountEditor.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
            	iAmountEditor.setCursorVisible(true);
            }
        });

        pageTitle = (TextView)findViewById(R.id.txt_page_title);
		
		 ImageView logo = (ImageView)findViewById(R.id.img_logo_back);
		logo.setVisibility(View.VISIBLE);
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Picking a preset amount clears the custom amount field
		View.OnClickListener listener = new View.OnClickListener(){
            public void onClick(View view) {
            	// The flag must be set before setText, so the text watcher sees it during the
            	// change that setText causes.
            	fromRadioButton = true;
            	iAmountEditor.setText("");
            	iAmountEditor.setCursorVisible(false);
            }
        };
        
        radioBtn1.setOnClickListener(listener);
        radioBtn2.setOnClickListener(listener);
        radioBtn3.setOnClickListener(listener);
        
		// Typing a custom amount clears the preset selection, unless the change came from a radio button
		iAmountEditor.addTextChangedListener(new TextWatcher(){
			public void  afterTextChanged(Editable s){}
			public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
			// A change caused by a radio click uses up the flag and keeps the preset. Any other
			// change, such as typing, unchecks every preset so that getPaymentAmount reads the
			// field.
			public void  onTextChanged(CharSequence s, int start, int before, int count){
				if(fromRadioButton){
					fromRadioButton = false;
				}else{
					iPaymentAmount.clearCheck();
				}
			}
		});
		
		
		if(getIntent() != null)
		{
			// The caller may pass default_value; a missing extra reads as 0, which falls to the
			// default case.
			int defaultVal = getIntent().getIntExtra("default_value", 0);
			RadioGroup aGroup = (RadioGroup)findViewById(R.id.payment_amount_radio);
			switch(defaultVal)
			{
			// Only 200, 500 and 1000 select a preset. Any other value, such as 0 or 750, clears
			// the presets, focuses the custom field and asks for the soft keyboard to be shown.
			case 200:
				aGroup.check(R.id.first_topup_radio);
				break;
			case 500:
				aGroup.check(R.id.second_topup_radio);
				break;
			case 1000:
				aGroup.check(R.id.third_topup_radio);
				break;
			default:
				aGroup.clearCheck();
				iAmountEditor.requestFocus();
				iAmountEditor.setCursorVisible(true);
				getWindow().setSoftInputMode(
	                       WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				break;
			}
			
			
		}
           // Tracking failures are ignored, so the screen still opens.
           try {
            AnalyticsRequest lRequest = new AnalyticsRequest();
            lRequest.tracker = new AppMeasurement(getApplication());

            lRequest.setPageParams(iPageName, iPageType);
            lRequest.setTrackPageView();
            FlyteAnalytics.sendTrackingData(lRequest);
        } catch (Exception e) { }
    }
	protected void onResume()
	{
		super.onResume();
		// The title is applied again each time the activity resumes.
		setTitle(GlobalStrings.topUpWallet.getStringVal());
	}
	
	
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}
}
