/*
 * Checks whether a newer build of the app is available and offers the update. A caller sets the
 * activity with setUpdateHandler and then calls updateLatestAvailableVersionOfApp. The first call
 * sends the installed version to the server. The response callback stores the latest version and
 * the mandatory flag, then calls the same method again to compare versions. A newer version brings
 * up either a mandatory dialog that exits the app or an optional one with a don't-remind checkbox,
 * and FlytePreferenceManager keeps the version last prompted for and the remind choice.
 */
package com.flipkart.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.flipkart.api.jackson.request.FkApiRequest;
import com.flipkart.api.jackson.request.FkApiRequestLatestAppVersion;
import com.flipkart.api.jackson.response.FKApiResponseVersionInfo;
import com.flipkart.commchannel.FkApiRequestHandler;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.flyte.R;
import com.flipkart.listeners.FkApiResponseHandler;
import com.flipkart.managers.FlytePreferenceManager;

/**
 * The single enum constant makes the checker one shared instance, so the version state, the popup
 * flag and the held activity last for the life of the process.
 */
public enum FlyteVersionChecker implements FkApiResponseHandler {
	instance;

	private static final String PLAY_STORE_APP_LINK = "market://details?id=com.flipkart.flyte";
	private static final String DONT_REMIND_MESSAGE = "Don't remind for this update again.";
	private static final String UPDATE_COMMAND = "Update";
	private static final String UPDATE_MESSAGE = "A new version of this App (%s) is available, would you like to update?";
	private static final String UPDATE_MESSAGE_MANDATORY = "A critical issue is fixed in the latest version. Hence please upgrade the App to continue using.";

	/**
	 * Activity used for package lookups, dialogs and launching the store;
	 * updateLatestAvailableVersionOfApp does nothing while it is null.
	 */
	private Activity updateHandler = null;

	private String currentAppVersion = "";
	private String latestAvailableAppVersion = "";
	private boolean isLatestUpdateMandatory = false;
	private boolean isVersionCheckDone = false;
	/**
	 * Set once the newer-version branch is taken, so that branch runs at most once per process
	 * even if the check is run again.
	 */
	private boolean updatePopupShown = false;
	private String lastVersionForWhichUserWasPrompted = "";
	private boolean promptForUpdate = true;

	/** ************* Server Response methods *************** */

	@Override
	public void offerFkApiResponseEvent(FkApiRequestHandler fkApiRequestEngine, TFkApiResponseHandlerEvent event,
			FkApiRequest fkApiRequest, String response) {

		// A null or empty body, or a status other than 200, leaves isVersionCheckDone false, so
		// the next call to updateLatestAvailableVersionOfApp sends the request again.
		if (response != null && response.length() != 0) {
			FKApiResponseVersionInfo versionInfo = new FKApiResponseVersionInfo(response);
			versionInfo.populateResponseObject();

			if (versionInfo.getStatusCode() == 200) {
				latestAvailableAppVersion = versionInfo.getLatestVersion();
				isLatestUpdateMandatory = versionInfo.isMandatory();
				isVersionCheckDone = true;
				// Entering again with isVersionCheckDone true takes the comparison branch with the
				// versions stored above.
				updateLatestAvailableVersionOfApp();
			}

		}
	}

	public void setUpdateHandler(Activity updateHandler) {
		this.updateHandler = updateHandler;
	}

	@SuppressLint("NewApi")
	public void updateLatestAvailableVersionOfApp() {
		if (updateHandler != null) {
			try {

				// The first call reads the installed versionName and sends it with this enum as
				// the response handler; currentAppVersion is only set here, and the comparison
				// branch relies on it.
				if (!(isVersionCheckDone)) {
					currentAppVersion = updateHandler.getPackageManager().getPackageInfo(
							updateHandler.getPackageName(), 0).versionName;
					FkApiRequestLatestAppVersion fkApiRequestLatestAppVersion = new FkApiRequestLatestAppVersion(
							currentAppVersion);
					new FkApiRequestHandler(this).sendRequest(fkApiRequestLatestAppVersion);
				} else {

					lastVersionForWhichUserWasPrompted = FlytePreferenceManager.instance
							.getLastVersionForWhichUserWasPrompted();

					// Versions are compared part by part, numerically where both parts are numbers,
					// e.g. "2.10" > "2.9".
					if (compareVersions(latestAvailableAppVersion, currentAppVersion) > 0 && (!updatePopupShown)) {
						updatePopupShown = true;
						// Stored choice from the checkbox below; false means the user asked not to
						// be reminded.
						promptForUpdate = FlytePreferenceManager.instance.getPromptForUpdate();

						// A newer update than the one last prompted for is offered again
						if (lastVersionForWhichUserWasPrompted.compareTo(latestAvailableAppVersion) < 0) {
							promptForUpdate = true;
						}

						if (isLatestUpdateMandatory) {
							// Direct user to update .. no options..

							AlertDialog.Builder alert = new AlertDialog.Builder(updateHandler);

							alert.setMessage(UPDATE_MESSAGE_MANDATORY);

							// Not cancelable, and both buttons call System.exit(0), so the app
							// cannot go on from this dialog on the old version; Update opens the
							// store first.
							alert.setCancelable(false);
							alert.setPositiveButton(UPDATE_COMMAND, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(PLAY_STORE_APP_LINK));
									updateHandler.startActivity(goToMarket);
									System.exit(0);
								}
							});
							alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									System.exit(0);
								}
							});
							// Building and showing are posted to the activity's UI thread; an
							// exception while showing is swallowed, so no dialog appears and
							// nothing is logged.
							updateHandler.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										FkDialogHelper.showDialog(alert.create());
									} catch (Exception ex) {
										return;
									}
								}
							});
						} else if (promptForUpdate) {

							View checkBoxView = View.inflate(updateHandler, R.layout.checkbox_alert, null);
							CheckBox dontRemindAgain = (CheckBox) checkBoxView.findViewById(R.id.checkbox_alert);

							// The preference is reset to true before showing, so a choice saved
							// for an older version is cleared; the checkbox listener then writes
							// each toggle straight back.
							FlytePreferenceManager.instance.setPromptForUpdate(true);

							dontRemindAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									if (isChecked) {
										promptForUpdate = false;
									} else
										promptForUpdate = true;
									FlytePreferenceManager.instance.setPromptForUpdate(promptForUpdate);
								}
							});
							dontRemindAgain.setText(DONT_REMIND_MESSAGE);

							AlertDialog.Builder alert;

							// API 11 and above uses the Holo light themed builder with light-theme
							// text colour; older versions use the default builder with dark-theme
							// text.
							if (Build.VERSION.SDK_INT >= 11) {
								alert = new AlertDialog.Builder(updateHandler, AlertDialog.THEME_HOLO_LIGHT);
								dontRemindAgain
										.setTextColor(updateHandler.getResources().getColor(
												android.R.color.primary_text_light));
							} else {
								alert = new AlertDialog.Builder(updateHandler);
								dontRemindAgain
										.setTextColor(updateHandler.getResources().getColor(
												android.R.color.primary_text_dark));
							}
							alert.setMessage(String.format(UPDATE_MESSAGE, latestAvailableAppVersion));
							alert.setView(checkBoxView);
							alert.setPositiveButton(UPDATE_COMMAND, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent goToMarket = new Intent();
									goToMarket.setAction(Intent.ACTION_VIEW);
									goToMarket.setData(Uri.parse(PLAY_STORE_APP_LINK));
									updateHandler.startActivity(goToMarket);
								}
							});
							alert.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							updateHandler.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										FkDialogHelper.showDialog(alert.create());
									} catch (Exception ex) {
										return;
									}
								}
							});
						}

					} else
						promptForUpdate = false;

					// Runs on every comparison, so the latest version is recorded as prompted even
					// when no dialog was shown, for example when the installed version is already
					// current.
					lastVersionForWhichUserWasPrompted = latestAvailableAppVersion;
					FlytePreferenceManager.instance
							.setLastVersionForWhichUserWasPrompted(lastVersionForWhichUserWasPrompted);
				}

			} catch (Exception ex) {
				// Any failure, including a missing package entry from getPackageInfo, is logged
				// and not rethrown.
				ErrorReporter.logError(ex);
			}
		}
	}

	/**
	 * Splits on dots and returns the first non-zero part difference, padding the shorter version
	 * with "0". Parts of 1 to 18 digits, which fit in a long, compare numerically, and other parts
	 * compare in String order. For example, "2.10" against "2.9" compares 10 with 9 and gives a
	 * positive result. "1.2" against "1.2.0" gives 0. "1.0b" against "1.0a" compares "0b" with
	 * "0a" as strings and gives a positive result.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c = (x.matches("\\d{1,18}") && y.matches("\\d{1,18}"))
					? Long.valueOf(x).compareTo(Long.valueOf(y)) : x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

}
