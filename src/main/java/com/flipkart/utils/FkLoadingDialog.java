package com.flipkart.utils;

import android.content.Context;

/**
 * A modal "please wait" dialog: FkProgressDialog shown without a cancel listener.
 */
public class FkLoadingDialog extends FkProgressDialog {

	public FkLoadingDialog(Context tContext) {
		super(tContext);
	}

	public boolean showDlg(String tTitle, String tDesc) {
		return showDlg(tTitle, tDesc, null);
	}
}
