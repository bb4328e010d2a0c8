/*
 * Holds at most one progress dialog for a context: showDlg creates one only when none is held, and
 * cancelDlg or dismissDlg clear the reference so a later showDlg can create a new one. isShowing
 * reports whether a dialog is held, not its on-screen state.
 */
package com.flipkart.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.flipkart.commonlib.ErrorReporter;

public class FkProgressDialog {
	private ProgressDialog iProgressDlg = null;
	private Context iContext;

	public FkProgressDialog(Context tContext) {
		this.iContext = tContext;
	}
	
	public boolean cancelDlg() {
		boolean result = false;

		try {
			if (iProgressDlg != null) {
				iProgressDlg.cancel();
				// If cancel throws, the reference is kept and false is returned.
				iProgressDlg = null;
				result = true;
			}
		} catch (Exception ex) {

		}
		return result;
	}

	public boolean dismissDlg() 
	{

		boolean result = false;
		
		try {
			if (iProgressDlg != null) {
				 iProgressDlg.dismiss();
				 iProgressDlg = null;
				 result = true;
			}
		} 
		catch (Exception ex) {
		
		}
		return result;
	}
	
	public ProgressDialog getDialogInterface()
	{
		return iProgressDlg;
	}
	
	public boolean isShowing()
	{
		return (iProgressDlg != null);
	}
	
	public boolean showDlg(String tTitle, String tDesc, DialogInterface.OnCancelListener tCancelListener) {
		boolean result = false;
		try {
			// Returns false without showing anything when a dialog is already held or no context
			// was given.
			if (  iProgressDlg == null 
				&& iContext != null )
			{
				iProgressDlg = ProgressDialog.show(iContext, tTitle, tDesc, true);				
				iProgressDlg.setCancelable(true);
				if (tCancelListener != null) {
					iProgressDlg.setOnCancelListener(tCancelListener);
				}
				result = true;
			}
		} 
		catch (Exception ex) {
			ErrorReporter.logError(ex);
		}
		return result;
	}
	
	
}
