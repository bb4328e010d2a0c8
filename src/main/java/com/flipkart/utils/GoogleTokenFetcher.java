/*
 * Gets a Google OAuth token for the email scope through AccountManager and reports progress to one
 * listener. fetchToken picks the account: no account ends in an error, one account is used
 * directly, and several open a picker whose cancel also ends in an error. The chosen account is
 * kept in iAccount. requestToken then either delivers the token or launches the consent screen.
 * The host activity must pass that screen's result to fetchTokenCallback, which retries with the
 * same account.
 */
package com.flipkart.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.listeners.onGoogleTokenFetchedListener;
import com.flipkart.miscellaneous.Messages;

import java.io.IOException;

/**
 * Fetches a Google auth token through the device's AccountManager. With several Google accounts the
 * user picks one; the consent screen, when the account asks for it, returns through
 * fetchTokenCallback. Events and errors are posted to the UI thread.
 */
public class GoogleTokenFetcher {

	private static final String TAG = GoogleTokenFetcher.class.getSimpleName();
	private static final String KAccountTypeGoogle = "com.google";
	private static final String KAuthTokenType = "oauth2:email";

	private Activity iActivity;
	private onGoogleTokenFetchedListener iObserver;
	private AlertDialog iAccountDialog;
	private Account iAccount;
	private String iAuthToken;
	/**
	 * Stored by fetchToken and used to launch the consent screen; the activity's result must come
	 * back under this code.
	 */
	private int iAuthActivityRequestCode;

	public GoogleTokenFetcher(Activity aActivity, onGoogleTokenFetchedListener aObserver) {
		iActivity = aActivity;
		iObserver = aObserver;
	}

	public void fetchToken(int aAuthActivityRequestCode, int aWebActivityRequestCode) {
		ErrorReporter.leaveBreadcrumb(TAG, "Fetching google token");
		iAuthActivityRequestCode = aAuthActivityRequestCode;
		// Final so the picker's listener can index the same array the names were built from.
		final Account[] accounts = AccountManager.get(iActivity).getAccountsByType(KAccountTypeGoogle);
		if (accounts.length == 0) {
			offerError(onGoogleTokenFetchedListener.EErrorUnableToAuthenticate);
		} else if (accounts.length == 1) {
			onAccountSelected(accounts[0]);
		} else {
			String[] names = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++)
				names[i] = accounts[i].name;
			iAccountDialog = new AlertDialog.Builder(iActivity)
					.setTitle(Messages.getMessageFor(Messages.Types.GOOGLE_LOGIN_TITLE_SELECT_ACCOUNT))
					.setItems(names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the list position; it matches accounts because names was
							// filled in the same order.
							onAccountSelected(accounts[which]);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							offerError(onGoogleTokenFetchedListener.EErrorCancel);
						}
					}).create();
			iAccountDialog.show();
		}
	}

	private void onAccountSelected(Account aAccount) {
		iAccount = aAccount;
		offerEvent(onGoogleTokenFetchedListener.EEventTypeGoogleAccountSelected, aAccount.name);
		requestToken();
	}

	private void requestToken() {
		// With notifyAuthFailure false, no notification is posted; a needed consent arrives as
		// KEY_INTENT in the result instead. With a null handler, the callback runs on the main
		// thread.
		AccountManager.get(iActivity).getAuthToken(iAccount, KAuthTokenType, null, false,
				new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							// getResult throws the failures caught below, and each one maps to one
							// error code for the listener.
							Bundle result = future.getResult();
							Intent consent = result.getParcelable(AccountManager.KEY_INTENT);
							if (consent != null) {
								iActivity.startActivityForResult(consent, iAuthActivityRequestCode);
							} else {
								iAuthToken = result.getString(AccountManager.KEY_AUTHTOKEN);
								offerEvent(onGoogleTokenFetchedListener.EEventTypeOfferAuthToken, iAuthToken);
							}
						} catch (OperationCanceledException e) {
							offerError(onGoogleTokenFetchedListener.EErrorCancel);
						} catch (AuthenticatorException e) {
							offerError(onGoogleTokenFetchedListener.EErrorUnableToAuthenticate);
						} catch (IOException e) {
							offerError(onGoogleTokenFetchedListener.EErrorIO);
						}
					}
				}, null);
	}

	/**
	 * Result of the consent activity: asks for the token again once the user allowed it.
	 */
	public void fetchTokenCallback(int aRequestCode, int aResultCode, Intent aData) {
		// The request code is not compared, so only results for the code given to fetchToken
		// should be passed in. A retry needs iAccount, so any other result, or a call made before
		// an account was chosen, reports a cancel.
		if (aResultCode == Activity.RESULT_OK && iAccount != null)
			requestToken();
		else
			offerError(onGoogleTokenFetchedListener.EErrorCancel);
	}

	public void cancelDialog() {
		if (iAccountDialog != null && iAccountDialog.isShowing())
			iAccountDialog.dismiss();
	}

	/**
	 * Null until a token arrives.
	 */
	public String getAuthToken() {
		return iAuthToken;
	}

	private void offerEvent(final int aEventType, final String aEventData) {
		// runOnUiThread runs the code at once when already on the UI thread and posts it
		// otherwise, so the listener always runs on the UI thread.
		iActivity.runOnUiThread(new Runnable() {
			public void run() {
				iObserver.onGoogleTokenFetcherEvent(aEventType, aEventData);
			}
		});
	}

	private void offerError(final int aErrorType) {
		iActivity.runOnUiThread(new Runnable() {
			public void run() {
				iObserver.onGoogleTokenFetchError(aErrorType);
			}
		});
	}
}
