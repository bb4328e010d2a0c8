/*
 * Static wrappers that show, cancel or dismiss dialogs, catching any exception and reporting it
 * through ErrorReporter instead of letting it reach the caller.
 */
package com.flipkart.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.ErrorType;

import java.util.HashMap;
import java.util.Map;

public class FkDialogHelper {
	/**
	 * A null dialog fails inside the try, so it is logged rather than thrown.
	 */
	public static void cancelDialog(final AlertDialog dlg) {
		try {
			dlg.cancel();
		} catch (Exception ex) {
			ErrorReporter.logError(ex);
		}

	}

	public static void dismissProgressDialog(final ProgressDialog dlg) {
		try {
			dlg.dismiss();
		} catch (Exception ex) {
			ErrorReporter.logError(ex);
		}

	}

	public static void showDialog(final AlertDialog dlg) {
		try {
			dlg.show();
		} catch (Exception ex) {
			ErrorReporter.logError(ex);
		}

	}

	/**
	 * Returns null if showing fails; that failure is logged with the Dialog error type and the
	 * title in the crash parameters.
	 */
	public static ProgressDialog showProgressDialog(Context ctx,
			String titleTxt, String messageTxt, boolean progress) {
		ProgressDialog progressDialog = null;
		try {
			progressDialog = ProgressDialog.show(ctx, titleTxt, messageTxt,
					true);
		} catch (Exception ex) {
			Map<String, Object> crashParams = new HashMap<String, Object>();
			crashParams.put("Message", "Showing" + titleTxt);
			ErrorReporter.logError(ErrorType.Dialog, crashParams, ex);
		}
		return progressDialog;
	}

}
