/*
 * Stand-in for the analytics SDK's measurement object: it holds the variables the app sets and,
 * instead of sending them, writes what would be sent to the log (tag "AppMeasurement").
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.lang.reflect.Field;

public class AppMeasurement {
	public static final String TAG = "AppMeasurement";

	public String account, currencyCode, pageName, pageType, events, products, purchaseID;
	public String eVar1, eVar2, eVar3, eVar4, eVar5, eVar6, eVar8, eVar9, eVar11, eVar14, eVar15,
			eVar18, eVar20, eVar23, eVar25, eVar26, eVar30, eVar41, eVar42, eVar51;
	public String prop3, prop4, prop5, prop8;

	public AppMeasurement(Application application) {
	}

	public void track() {
		Log.i(TAG, "track " + variables());
	}

	public void trackLink(String linkUrl, String linkType, String linkName) {
		Log.i(TAG, "trackLink " + linkType + " " + linkName + " " + variables());
	}

	private String variables() {
		StringBuilder sent = new StringBuilder();
		for (Field field : AppMeasurement.class.getFields()) {
			try {
				Object value = field.get(this);
				if (value != null && field.getType() == String.class)
					sent.append(field.getName()).append('=').append(value).append(' ');
			} catch (IllegalAccessException e) {
			}
		}
		return sent.toString().trim();
	}
}
