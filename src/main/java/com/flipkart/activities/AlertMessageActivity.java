/*
 * Shows a message screen whose title and body come from the launching intent's "title" and
 * "description" extras; tapping the OK text closes it.
 */
package com.flipkart.activities;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flipkart.flyte.R;

import java.util.Locale;

public class AlertMessageActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification_alert);
		TextView okButton = (TextView) findViewById(R.id.tv_ok_button);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getThis() returns the activity, not the anonymous listener.
				getThis().finish();
			}
		});
		// Fallbacks kept when the intent or either extra is null; the body then stays empty.
		String title = "Flyte Message";
		String message = "";
		if (getIntent() != null) {
			if(getIntent().getStringExtra("title") != null){
				title = getIntent().getStringExtra("title");
			}
			if (getIntent().getStringExtra("description") != null) {
				message = getIntent().getStringExtra("description");
			}
		}
		((TextView) findViewById(R.id.tv_push_message_banner)).setText(message);
		// API 14 and up shows the title upper-cased in the layout header; older versions hide that
		// header and use the window title.
		if (Build.VERSION.SDK_INT >= 14) {
			((TextView) findViewById(R.id.txt_page_title)).setText(title.toUpperCase(Locale.US));
		} else {
			((LinearLayout) findViewById(R.id.header)).setVisibility(View.GONE);
			setTitle(title);
		}
	}

	protected Activity getThis() {
		return this;
	}
}
