/*
 * Hosts a payment page in a WebView and turns its outcome into an activity result. onCreate clears
 * cookies, cache and history, then loads the URL from the launching intent. The inner
 * WebViewClient watches each page start and, when the page is the payment response URL, reads its
 * status parameter. Its callbacks are posted to the UI thread through runOnUiThread and land in
 * the two listener methods. Those methods show or dismiss the loading dialog and, for a
 * transaction outcome, store transaction_status in the result intent and finish. Cancelling the
 * loading dialog instead stops loading and returns RESULT_CANCELED.
 */
package com.flipkart.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.Logger;
import com.flipkart.flyte.R;
import com.flipkart.listeners.PaymentWebViewActivityClientListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.PaymentConstants;
import com.flipkart.utils.FkProgressDialog;
import com.flipkart.utils.GlobalStrings;
import com.omniture.AppMeasurement;

import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class PaymentWebViewActivity extends Activity implements PaymentWebViewActivityClientListener,DialogInterface.OnCancelListener {
	
	private TextView pageTitle;
	private WebView iWebView;
	private FkProgressDialog iLoadingDlg;
	private String iPageName = "Checkout:Payment";
	private String iPageType = "Checkout";
	
	/**
	 * WebViewClient that reports load progress and payment outcomes to the listener; every report
	 * goes through offerEvent or offerError, which re-post it to the activity's UI thread before
	 * calling the listener.
	 */
	private class PaymentWebViewActivityClient extends WebViewClient 
	{
		Activity iActivity;
		PaymentWebViewActivityClientListener iObserver;
	
		public PaymentWebViewActivityClient(Activity aActivity, PaymentWebViewActivityClientListener aObserver)
		{
			iActivity = aActivity;
			iObserver = aObserver;
		}
		
		void offerError(final TPaymentWebViewActivityClientListenerError tEvent, final String tArg1)
		{
			iActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					iObserver.offerPaymentWebViewActivityClientListenerError(tEvent, tArg1);
				}
			});
		}
	
		void offerEvent(final TPaymentWebViewActivityClientListenerEvent tEvent, final String tArg1)
		{
			iActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					iObserver.offerPaymentWebViewActivityClientListenerEvent(tEvent, tArg1);
				}
			});
		}
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			offerEvent(TPaymentWebViewActivityClientListenerEvent.EEventLoadingFinished, "");
			super.onPageFinished(view, url);
		}
	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			Logger.verbose(
					"PaymentWebViewActivity::onPageStarted Webview page loaded",
					url);
			
			offerEvent(TPaymentWebViewActivityClientListenerEvent.EEventLoadingStarted, "");

			Uri uri = Uri.parse(url);
			
			// compare the url without the query string. The query params will be different for different transactions
			String urlWithoutQueryParams = String.format("%s://%s%s", uri.getScheme(), uri.getHost(), uri.getPath());
			if (urlWithoutQueryParams.equalsIgnoreCase(PaymentConstants.KValueUrlPaymentResponse)) {
				
				// compare the value of the status param returned by the server
				String status = uri.getQueryParameter(PaymentConstants.KKeyParamStatus);
				// Only the configured success value yields a success event; a missing, empty or
				// any other status value is reported as a transaction failure.
				if (status != null && !status.equals("")) {
					if (status.equalsIgnoreCase(PaymentConstants.KValueParamStatusSuccess))	{						
						offerEvent(TPaymentWebViewActivityClientListenerEvent.EEventTransactionSuccess,	"");
					} else if (status.equalsIgnoreCase(PaymentConstants.KValueParamStatusFailure)) {
						offerError(TPaymentWebViewActivityClientListenerError.EErrorTransactionFailure, "");
					} else { // status of server present is different from specified and expected values
						offerError(TPaymentWebViewActivityClientListenerError.EErrorTransactionFailure, "");
					}
				} else { // status not found in server response
					offerError(TPaymentWebViewActivityClientListenerError.EErrorTransactionFailure, "");
				}
				
			} else { // not the payment response url
				super.onPageStarted(view, url, favicon);
			}
		}
		
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
		{
		    // Any SSL error cancels the request instead of proceeding, so a page with a
		    // certificate problem is not displayed.
		    handler.cancel();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
	
			// Returning false lets the WebView load every link itself, so each navigation passes
			// through onPageStarted and the response URL check.
			return false;
		}
	}

	@Override
	public void offerPaymentWebViewActivityClientListenerError(TPaymentWebViewActivityClientListenerError aEvent, String aArg1) 
	{
		// A failure still returns RESULT_OK; the caller tells success from failure only by the
		// transaction_status extra, while RESULT_CANCELED comes from onCancel.
		switch (aEvent) 
		{
			case EErrorTransactionFailure:
				// Dismiss loading dialog
				iLoadingDlg.dismissDlg();
				
		        Intent intent = new Intent();
		        intent.putExtra(KKeyTransactionStatus, KValueTransactionStatusFailure);
	            setResult(Activity.RESULT_OK, intent);
				finish();
				break;				
			default:
				break;
		}
	}

	@Override
	public void offerPaymentWebViewActivityClientListenerEvent(TPaymentWebViewActivityClientListenerEvent aEvent, String aArg1) 
	{
		switch (aEvent) 
		{
			case EEventTransactionSuccess:
				// Dismiss loading dialog
				iLoadingDlg.dismissDlg();
				
				// Return success to Parent
		        Intent intent = new Intent();
		        intent.putExtra(KKeyTransactionStatus, KValueTransactionStatusSuccess);
	            setResult(Activity.RESULT_OK, intent);
				finish();
				break;				
			// The activity is passed to the dialog as the third argument; it implements
			// DialogInterface.OnCancelListener, and onCancel below ends the payment with
			// RESULT_CANCELED.
			case EEventLoadingStarted:
			{
				// Display loading dialog
				String msg = Messages.getMessageFor(Messages.Types.LOADING);
				iLoadingDlg.showDlg("", msg, this);
			}
			break;
			case EEventLoadingFinished:
				// Dismiss loading dialog
				iLoadingDlg.dismissDlg();
				break;				
			default:
				break;
		}
	}

    /**
     * Intent extra keys and values shared with callers: url, payment_method and payment_amount are
     * read from the launching intent, and transaction_status carries success or failure back in
     * the result.
     */
    public static String KKeyUrl = "url";
    public static String KKeyTransactionStatus = "transaction_status";
    public static String KValueTransactionStatusSuccess = "success";
    public static String KValueTransactionStatusFailure = "failure";
    public static String KKeyPaymentMethod = "payment_method";
    public static String KKeyPaymentAmount = "payment_amount";
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
				
		iLoadingDlg = new FkProgressDialog(this);

		pageTitle = (TextView) findViewById(R.id.txt_page_title);
		pageTitle.setText(GlobalStrings.paymentWebViewTitle.getStringVal()
				.toUpperCase(Locale.US));

		ImageView flipkartlogo = (ImageView) findViewById(R.id.img_logo_back);
		flipkartlogo.setVisibility(View.VISIBLE);
		flipkartlogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Initialize web view
		iWebView = (WebView) findViewById(R.id.webview);
		iWebView.setWebViewClient(new PaymentWebViewActivityClient(this, this));
		iWebView.getSettings().setJavaScriptEnabled(true);
		
		// Clear all cookies from earlier sessions
		CookieSyncManager.createInstance(this);
		// Done after CookieSyncManager.createInstance, which older Android versions need before
		// CookieManager is used; together with the cache and history clears below, each payment
		// starts without cookies or pages from an earlier session.
		CookieManager.getInstance().removeAllCookie();
		
        iWebView.clearCache(true);
        iWebView.clearHistory();
        
        // Load the url which was passed as the intent payload
		Intent intent = getIntent();
		String url = intent.getStringExtra(KKeyUrl);
        // A missing payment_method becomes "" and a missing payment_amount becomes 0; both values
        // feed only the analytics request below.
        String paymentMethod = (intent.getStringExtra(KKeyPaymentMethod) != null) ? intent.getStringExtra(KKeyPaymentMethod) : "";
        int paymentAmount = intent.getIntExtra(KKeyPaymentAmount, 0);
        iWebView.loadUrl(url);
		
		// analytics for the payment request; failures are ignored
        try {
                AnalyticsRequest request = new AnalyticsRequest();
                request.tracker = new AppMeasurement(getApplication());
                request.setPageParams(iPageName, iPageType);
                request.setWalletTopupPaymentMethodAndAmountVariables(paymentMethod, paymentAmount);
                request.setTrackPageView();
                FlyteAnalytics.sendTrackingData(request);
        } catch (Exception e) {
        }
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);    	
    	// Forces portrait orientation whenever a configuration change is reported.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

	@Override
	public void onCancel(DialogInterface aInterface) 
	{
		// Stops the current load, then returns RESULT_CANCELED with an empty intent, so the caller
		// receives no transaction_status in this case.
		iWebView.stopLoading();
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Releases the WebView before the activity itself is torn down.
		iWebView.destroy();
		super.onDestroy();
	}
}
