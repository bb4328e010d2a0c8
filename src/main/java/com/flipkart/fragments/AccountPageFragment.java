/*
 * Shows the account screen inside a sliding-menu host activity. From it the user can change
 * download bitrate, auto-download mode and download location, top up the wallet, log in or out,
 * and repoint the API base URL. onCreate builds the wallet charger and its loading dialog before
 * onCreateView wires the buttons, so the click handlers and activity results can rely on both. The
 * settings dialogs write through appSettings or FlytePreferenceManager and then refresh their own
 * text view. UpdateUiWithUserInfo re-derives the user name, wallet line and download-location
 * label, and it runs on each resume and on every WalletUpdatedEvent.
 */
package com.flipkart.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.activities.LoginActivity;
import com.flipkart.activities.PaymentMethodSelectionActivity;
import com.flipkart.analytics.AnalyticsRequest;
import com.flipkart.analytics.FlyteAnalytics;
import com.flipkart.commonlib.ErrorReporter;
import com.flipkart.commonlib.Logger;
import com.flipkart.components.FragmentWalletCharger;
import com.flipkart.components.downloader.DownloadQueue;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.library.LibraryUpdatedEvent;
import com.flipkart.event.wallet.WalletUpdatedEvent;
import com.flipkart.flyte.R;
import com.flipkart.library.OnlineLibraryUpdater;
import com.flipkart.listeners.onWalletChargerListener;
import com.flipkart.managers.FlytePreferenceManager;
import com.flipkart.mapper.FlyteMapper;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.push.PushNotificationManager;
import com.flipkart.storage.LibraryStorageManager;
import com.flipkart.utils.FkDialogHelper;
import com.flipkart.utils.FkLoadingDialog;
import com.flipkart.utils.GlobalStrings;
import com.flipkart.utils.Utils;
import com.omniture.AppMeasurement;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the wallet charger listener so FragmentWalletCharger can report progress and errors
 * back here. The request codes below are handed to that charger and come back through
 * onActivityResult.
 */
public class AccountPageFragment extends Fragment implements onWalletChargerListener{

	/**
	 * Request codes for startActivityForResult. onActivityResult forwards codes 2 to 5 to the
	 * wallet charger, while code 0 (login) relies on onResume refreshing the UI once the login
	 * screen returns.
	 */
	public static final int ERequestCodeLogin = 0;

	public static final int ERequestCodePaymentMethodSelection = 2;
	public static final int ERequestCodeUserAddressInput = 3;
	public static final int ERequestCodePayment = 4;
	public static final int ERequestCodeWalletLogin = 5;
	private static final String TAG = AccountPageFragment.class.getSimpleName();

	/**
	 * Holds the most recent dialog built by the quality or auto-download chooser.
	 */
	private AlertDialog alert;
	TextView user_name;
	Button btnAcc;

	TextView acc_wallet;
	Context context;
	Point point;
	Handler iUiHandler;
	Button btnAutoDownload;
	Button btnBitrate;
	private View view;
	Button iTopupWalletBtn;
	Button iBtnChangeDlLoc;
	TextView iTextViewSelectedDownloadLoc;
	/**
	 * Progress dialog shown while the charger requests payment options. It is dismissed when pay
	 * is fetched or when an error arrives.
	 */
	private FkLoadingDialog iWalletChargerDlg;
	private FragmentWalletCharger iWalletCharger;

	/**
	 * Page identifiers sent with each analytics request and given to the wallet charger for its
	 * own tracking.
	 */
	String pageName = "UserPage";
	String pageType = "UserPage";
	TextView txt_bitrate;
	TextView txt_auto_download;
	EventHandler iWalletUpdatedEventHandler;

    /**
     * Download-location chooser, kept so onDestroyView can dismiss it if it is still open. It is
     * set back to null after the user picks an entry.
     */
    private AlertDialog iDlgChangeDlLoc;
	/**
	 * List adapter for the download-location dialog. In each row, first is the label with total
	 * size and second is the raw mount path.
	 */
	private static class DownloadPathAdapter extends ArrayAdapter<Pair<String, String>> {
		public DownloadPathAdapter(Context context, int resource, List<Pair<String, String>> displayText) {
			super(context, resource, displayText);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given, and inflates primary_secondary_text only
			// for fresh rows.
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.primary_secondary_text, parent, false);
			TextView primary = (TextView) convertView.findViewById(R.id.primary_text);
			TextView secondary = (TextView) convertView.findViewById(R.id.secondary_text);
			Pair<String, String> item = getItem(position);
			primary.setText(item.first);
			secondary.setText(item.second);
			return convertView;
		}
	}

	/**
	 * Shows a long toast using the Context captured in onCreate.
	 */
	private void _show(String pMessage) {
        Toast.makeText(context, pMessage, Toast.LENGTH_LONG).show();
	}

    /**
     * Builds one display label per mount path, in the same order as the input, so index i of the
     * result matches index i of iMemoryList. The dialog and UpdateUiWithUserInfo both depend on
     * that order. Only lists of one or two entries that contain the primary external storage
     * directory get friendly names; every other list falls back to path labels.
     */
    private CharSequence[] formatDownloadPathList(List<String> iMemoryList) {
        CharSequence[] formattedList;
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // One mount: if it is the primary external storage directory, it is labelled SD card when
        // that storage is removable and internal memory when it is not.
        if(iMemoryList.size() == 1) {
            if (externalStorageDirectory != null && externalStorageDirectory.getAbsolutePath().equals(iMemoryList.get(0))) {
                if(Utils.isExternalStorageRemovable())
                    formattedList = new CharSequence[]{formatRow(GlobalStrings.sdCard.getStringVal(), iMemoryList.get(0))};
                else
                    formattedList = new CharSequence[]{formatRow(GlobalStrings.internalMemory.getStringVal(), iMemoryList.get(0))};
            } else
                formattedList = formatMemoryListWithPathNames(iMemoryList);
        } else if(iMemoryList.size() == 2) {
            // Two mounts: finds the index of the primary external storage directory. The result is
            // -1 when it is absent from the list or when the directory itself is null.
            int lInternalStoragePosition = externalStorageDirectory != null ? iMemoryList.indexOf(externalStorageDirectory.getAbsolutePath()) : -1;
            if(lInternalStoragePosition != -1) {
                // (p + 1) % 2 picks the other of the two indexes: 0 maps to 1 and 1 maps to 0.
                int lSdCardPosition = (lInternalStoragePosition + 1) % 2;
                formattedList = new CharSequence[2];
                // If the primary external storage is removable, it gets the SD card label and the
                // other mount gets internal memory; otherwise the two labels swap. Example: [A, B]
                // with A primary and not removable gives [internal memory (size of A), SD card
                // (size of B)].
                if(Utils.isExternalStorageRemovable()) {
                    formattedList[lInternalStoragePosition] = formatRow(GlobalStrings.sdCard.getStringVal(), iMemoryList.get(lInternalStoragePosition));
                    formattedList[lSdCardPosition] = formatRow(GlobalStrings.internalMemory.getStringVal(), iMemoryList.get(lSdCardPosition));
                } else {
                    formattedList[lSdCardPosition] = formatRow(GlobalStrings.sdCard.getStringVal(), iMemoryList.get(lSdCardPosition));
                    formattedList[lInternalStoragePosition] = formatRow(GlobalStrings.internalMemory.getStringVal(), iMemoryList.get(lInternalStoragePosition));
                }
            } else
                formattedList = formatMemoryListWithPathNames(iMemoryList);
        } else {
            // Lists with zero or three or more mounts get path labels. An empty list yields an
            // empty array.
            formattedList = formatMemoryListWithPathNames(iMemoryList);
        }
        return formattedList;
    }

    /**
     * Uses each path as its own display name, so /mnt/x becomes "/mnt/x (size)".
     */
    private CharSequence[] formatMemoryListWithPathNames(List<String> iMemoryList) {
        CharSequence[] formattedList;
        formattedList = new CharSequence[iMemoryList.size()];
        int i = 0;
        for(String lPath : iMemoryList) {
            formattedList[i] = formatRow(lPath, lPath);
            i++;
        }
        return formattedList;
    }

	/**
	 * Produces "name (size)", where size is the total space of the mount point formatted by
	 * Utils.formatSize.
	 */
	private String formatRow(String pNameToAppend, String iMountPoint) {
		return String.format("%s (%s)", pNameToAppend, Utils.formatSize(Utils.getTotalSpace(iMountPoint)));
	}

	/**
	 * Tears down the session in this order: invalidate the library session and fetch timestamp,
	 * clear the downloader, stop the online updater, wipe the stored online library and drop the
	 * push registration. It then logs out of appSettings and resets the widgets. Failures inside
	 * the storage and push block are only logged, so the remaining logout steps still run.
	 */
	private void logout() {
		ErrorReporter.leaveBreadcrumb(TAG, "Logging out.");
        appSettings.instance.setLibrarySessionValid(false);
        FlytePreferenceManager.instance.setLibraryFetchTimestamp(null);

        //Clear Downloader and the stored owned list
        FlyteMainPage.clearDownloader(context);

        LibraryStorageManager lLibraryStorageManager = null;
        try {
            OnlineLibraryUpdater.instance.stop();
            // The storage manager is created inside try so that finally can close it even if
            // clearing or unregistering throws. If the constructor itself fails, the variable
            // stays null, which the check in finally covers.
            lLibraryStorageManager = new LibraryStorageManager(context);
            lLibraryStorageManager.open();
            lLibraryStorageManager.clearOnlineLibrary();

            //Unregister the last push registration id
            PushNotificationManager.getInstance().unregisterFromStackmob(PushNotificationManager.getInstance().getLastRegistrationId());

        } catch (Exception e) {
            // Logs a fallback text when the exception has no string form.
            Logger.debug("AccountPageActivity", String.format("Error occured while trying to clear online library database [%s]", e != null && e.toString() != null ? e.toString() : "Unknown error"));
        } finally {
            if (lLibraryStorageManager != null) {
                lLibraryStorageManager.close();
            }
        }

        // The UI is set to the logged-out state directly here rather than through
        // UpdateUiWithUserInfo.
        appSettings.instance.logout();

        btnAcc.setText(GlobalStrings.login.getStringVal());
        user_name.setText(GlobalStrings.notLoggedIn.getStringVal());
		acc_wallet.setVisibility(View.GONE);
        // Lets the host refresh its wallet display. The LibraryUpdatedEvent then tells listeners
        // that the library has changed.
        FlyteMainPage.setWallet();
        EventRegistry.instance.fire(new LibraryUpdatedEvent());
	}

	/**
	 * which is the index chosen in showQualitySelection. 0 sets 128 kbps at once; 1 asks for
	 * confirmation first and sets 320 only on the positive button. Any other value does nothing.
	 */
	private void setAudioQuality(final int which) {
	    switch(which) {
        case 0:
            appSettings.instance.setBitrate("128");
            // updateBitrateField reads the rate back from appSettings, so setBitrate has to come
            // before it.
            updateBitrateField();
            appSettings.instance.saveSettings();
            break;

        case 1:
            String msg=   Messages.getMessageFor(Messages.Types.ACCOUNT_PAGE_DLG_MSG_UPDATE_TO_320KBPS_BITRATE_WARNING);
        	String positiveButtonText=  Messages.getMessageFor(Messages.Types.ACCOUNT_PAGE_DLG_BTN_POS_UPDATE_TO_320KBPS);
        	String negativeButtonText= Messages.getMessageFor(Messages.Types.ACCOUNT_PAGE_DLG_BTN_NEG_CANCEL);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(msg)
			       .setTitle(Messages.getMessageFor(Messages.Types.ALERT_TITLE))
			       .setIcon(R.drawable.global_icon_warning)
				   .setCancelable(true)
			       .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						 appSettings.instance.setBitrate("320");
						 updateBitrateField();
						 appSettings.instance.saveSettings();
					}
				})
				.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                     // Cancel keeps the current bitrate. The chooser was already closed before
                     // setAudioQuality was called.
                     public void onClick(DialogInterface dialog, int id) {
                         //do nothing
                	}
                });
                AlertDialog alert = builder.create();
				FkDialogHelper.showDialog(alert);
            break;
	    }
    }

    /**
     * Takes the displayed label, maps it to its stored form through FlyteMapper and saves that.
     * The view keeps showing the label unchanged.
     */
    private void setAutoDownloadSelection(CharSequence pAutoDownloadOption) {
        String iAutoDownloadPreference = FlyteMapper.getPersistableAutoDownload(pAutoDownloadOption.toString());
        FlytePreferenceManager.instance.setAutoDownloadPreference(iAutoDownloadPreference);
        txt_auto_download.setText(pAutoDownloadOption);

        ErrorReporter.leaveBreadcrumb(TAG, "Changing auto download to "+ pAutoDownloadOption);
    }

    /**
     * Offers Never, WiFi and Always in that order and preselects the stored preference. "always"
     * and "wifi" map to their own labels, and any other stored value preselects Never.
     */
    private void showAutoDownloadSelection() {
        CharSequence[] items = {GlobalStrings.autoDownloadNever.getStringVal(), GlobalStrings.autoDownloadWiFi.getStringVal(), GlobalStrings.autoDownloadAlways.getStringVal()};
        final List<CharSequence> lUserSelectableValues = Arrays.asList(items);
        String iAutoDownloadPreference = FlytePreferenceManager.instance.getAutoDownloadPreference();
        int lDefaultSelection;
        // Example: a stored "wifi" gives index 1, the position of the WiFi label in items.
        if(iAutoDownloadPreference.equals("always"))
        	lDefaultSelection = lUserSelectableValues.indexOf(GlobalStrings.autoDownloadAlways.getStringVal());
        else if(iAutoDownloadPreference.equals("wifi"))
            lDefaultSelection = lUserSelectableValues.indexOf(GlobalStrings.autoDownloadWiFi.getStringVal());
        else
            lDefaultSelection = lUserSelectableValues.indexOf(GlobalStrings.autoDownloadNever.getStringVal());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(GlobalStrings.autoDownloadDialogTitle.getStringVal());
        builder.setSingleChoiceItems(items, lDefaultSelection,new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int position) {
               dialog.cancel();
               CharSequence iSelectedHumanReadableAutoDownloadOption = lUserSelectableValues.get(position);
               setAutoDownloadSelection(iSelectedHumanReadableAutoDownloadOption);
           }
        });
        alert = builder.create();
		FkDialogHelper.showDialog(alert);
    }

    /**
     * Does nothing when getActivity returns null. Otherwise each row pairs the label from
     * formatDownloadPathList with the raw mount path at the same index.
     */
    private void showMountPointsDlg(final List<String> tMountDirList) {
		FragmentActivity lActivity = getActivity();
		if(lActivity != null) {
			CharSequence[] mountDirDisplayStrArray = formatDownloadPathList(tMountDirList);
			int selectedItem = -1;
			String selectedDownloadPath = FlytePreferenceManager.instance.getPreferredDownloadPath();
			int counter = 0;
			for (final String path : tMountDirList) {
				String downloadPath = FlytePreferenceManager.getDownloadPathOnDrive(path);
				if(downloadPath.equals(selectedDownloadPath)) {
					selectedItem = counter;
					break;
				}
				counter++;
			}
			List<Pair<String, String>> downloadPath = new ArrayList<Pair<String, String>>();
			counter = 0;
			for (final String path : tMountDirList) {
				// Relies on formatDownloadPathList returning one entry per path, in input order.
				downloadPath.add(new Pair<String, String>(mountDirDisplayStrArray[counter].toString(), path));
				counter++;
			}
			DownloadPathAdapter adapter = new DownloadPathAdapter(getActivity(), R.layout.primary_secondary_text, downloadPath);

			AlertDialog.Builder lDlgBuilderDlLoc = new AlertDialog.Builder(lActivity);
			lDlgBuilderDlLoc.setTitle(GlobalStrings.changeDownloadLocation.getStringVal());
			lDlgBuilderDlLoc.setCancelable(true);
			lDlgBuilderDlLoc.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Stores the download folder derived from the chosen mount, not the mount path
					// itself. It then refreshes the labels and drops the dialog reference, since
					// that dialog has just been cancelled.
					String downloadPath = FlytePreferenceManager.getDownloadPathOnDrive(tMountDirList.get(which));
					FlytePreferenceManager.instance.setPreferredDownloadPath(downloadPath);
					UpdateUiWithUserInfo();
					iDlgChangeDlLoc = null;
				}
			});
			iDlgChangeDlLoc = lDlgBuilderDlLoc.create();
			iDlgChangeDlLoc.show();
		}
	}

	/**
	 * Offers two options, index 0 for 128 kbps and index 1 for 320. Any stored bitrate other than
	 * "128" preselects the high option.
	 */
	private void showQualitySelection() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(GlobalStrings.selectDownloadQuality.getStringVal());

		String[] types = {GlobalStrings.bitrateMed.getStringVal(), GlobalStrings.bitrateHigh.getStringVal()};

		int lDefaultSelectedIndex;
		if(appSettings.instance.getBitrate().equals("128"))
			lDefaultSelectedIndex=0;
		else
			lDefaultSelectedIndex=1;

		b.setSingleChoiceItems(types, lDefaultSelectedIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tapping the option that is already selected leaves the dialog open and changes
				// nothing. A different option closes the dialog and passes its index to
				// setAudioQuality.
				if(which != lDefaultSelectedIndex) {
					dialog.cancel();
					setAudioQuality(which);
				}
			}
		});

		alert = b.create();
		FkDialogHelper.showDialog(alert);
	}

	/**
	 * Shows the current rate, for example "320 kbps", and sends a setBitRate analytics event. It
	 * also runs from onCreateView, so the event is sent on every view creation as well. It needs
	 * an attached activity for getApplication.
	 */
	private void updateBitrateField() {
		txt_bitrate.setText(appSettings.instance.getBitrate() + " kbps");
		ErrorReporter.leaveBreadcrumb(TAG, "Changing bitrate to "+ appSettings.instance.getBitrate());
		AnalyticsRequest request = new AnalyticsRequest();
		request.tracker = new AppMeasurement(getActivity().getApplication());
		request.setPageParams(pageName, pageType);
		request.setTrackEvent("", "o", "setBitRate");
		request.setAccountSettings();
		FlyteAnalytics.sendTrackingData(request);
	}

	private final android.view.View.OnClickListener BitrateChange = new android.view.View.OnClickListener() {
			@Override public void onClick(View v) {
				showQualitySelection();
			}
	};

	View.OnClickListener autoDownloadChange = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        showAutoDownloadSelection();
	    }
	};

	View.OnClickListener iChangeDlLocListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Keeps only the mounted storage directories and opens the chooser. If none are
			// mounted, it asks the user to insert an SD card.
			List<String> listMounts = Utils.getStorageDirectories();
			listMounts = Utils.filterMountedDirs(listMounts);
			if(listMounts.size()!=0) {
				showMountPointsDlg(listMounts);
			} else {
				_show(Messages.getMessageFor(Messages.Types.INSERT_SDCARD));
			}
		}
	};

    View.OnClickListener iTopupWalletBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recharges with the second entry of the payment screen's top-up amounts, parsed as an
			// integer.
			iWalletCharger.recharge(Integer.valueOf(PaymentMethodSelectionActivity.TopupAmountValues[1]));
		}
	};

	/**
	 * Acts as logout when the user is logged in and as login otherwise. With downloads pending,
	 * logout waits until the user confirms that active downloads will be cancelled.
	 */
	View.OnClickListener loginActivityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(appSettings.instance.isLoggedIn()) {
				if (DownloadQueue.instance.getPendingCount() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(Messages.getMessageFor(Messages.Types.CANCEL_ACTIVE_DOWNLOADS));
					builder.setPositiveButton(GlobalStrings.yes.getStringVal(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					});
					builder.setNegativeButton(GlobalStrings.cancel.getStringVal(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					FkDialogHelper.showDialog(builder.create());
				} else {
					logout();
				}
			}
			else {
				// The login result is not handled in onActivityResult. Coming back from the login
				// screen resumes this fragment, and onResume refreshes the UI from appSettings.
				Intent i = new Intent(context, LoginActivity.class);
				startActivityForResult(i, ERequestCodeLogin);
			}
		}
	};

	/**
	 * Picks a display name: first and last name when either holds a real value, else the username,
	 * else the email. A name counts as empty when it is blank or the literal text null in any
	 * case. The method then rewrites the download-location label.
	 */
	void UpdateUiWithUserInfo()
	{
		if(appSettings.instance.isLoggedIn())
		{
			String firstName=appSettings.instance.getFirst_name();
			String lastName=appSettings.instance.getLast_name();
			if( (firstName.compareToIgnoreCase("null")!=0 && !firstName.equals(""))
				|| (lastName.compareToIgnoreCase("null")!=0 && !lastName.equals("")) )
			{
				// Empty parts become "", so a first name of "null" with a last name of "B" is
				// shown as " B".
				if(firstName.compareToIgnoreCase("null")==0|| firstName.equals("")) firstName="";
				if(lastName.compareToIgnoreCase("null")==0|| lastName.equals("")) lastName="";
				user_name.setText(firstName + " " + lastName);

			}
			else if(appSettings.instance.getUsername()!=null && appSettings.instance.getUsername().length()>0)
			{
				user_name.setText(appSettings.instance.getUsername());

			}
			else
			{
				user_name.setText(appSettings.instance.getEmail());
			}
			btnAcc.setText(GlobalStrings.logout.getStringVal());
			acc_wallet.setVisibility(View.VISIBLE);
			// The wallet line is built from the label, a colon, the currency symbol and then the
			// stored balance as it is.
			acc_wallet.setText(GlobalStrings.walletBalance.getStringVal() + ": "
					            + GlobalStrings.denomination.getStringVal()
					            + appSettings.instance.getWallet_balance());
		}
		else
		{
			user_name.setText(GlobalStrings.notLoggedIn.getStringVal());
			btnAcc.setText(GlobalStrings.login.getStringVal());
			acc_wallet.setVisibility(View.GONE);
		}
		// Matches the preferred download path against each mounted drive's download folder. On a
		// match, the friendly label at that index is shown; otherwise the raw stored path is
		// shown.
		List<String> lMounts = Utils.filterMountedDirs(Utils.getStorageDirectories());
		CharSequence[] mountDirDisplayStrArray = formatDownloadPathList(lMounts);
		int selectedItem = -1;
		String selectedDownloadPath = FlytePreferenceManager.instance.getPreferredDownloadPath();
		int counter = 0;
		for (final String path : lMounts) {
			String downloadPath = FlytePreferenceManager.getDownloadPathOnDrive(path);
			if(downloadPath.equals(selectedDownloadPath)) {
				selectedItem = counter;
				break;
			}
			counter++;
		}
		if(selectedItem == -1)
			iTextViewSelectedDownloadLoc.setText(selectedDownloadPath);
		else
			iTextViewSelectedDownloadLoc.setText(mountDirDisplayStrArray[selectedItem]);
	}

	/**
	 * Requires an attached activity, since it goes through getActivity.
	 */
	public Application getApplicationForAnalytics() {
		return getActivity().getApplication();
	}

	@Override
	public void offerWalletChargerError(TWalletChargerListenerErrorType pWalletChargerListenerErrorType, String pErrorMsg) {
		iWalletChargerDlg.dismissDlg();
		switch(pWalletChargerListenerErrorType) {
		case EErrorPaymentMethodSelectionCancel:
		case EErrorPaymentBillingAddressInputCancel:
		case EErrorPaymentCancel:
		case EErrorLoginSessionCancel:
			break;
		default:
			_show(pErrorMsg);
			break;
		}
	}

	@Override
	public void offerWalletChargerEvent(TWalletChargerListenerEventType pWalletChargerListenerEventType, String pEventMsg) {
		if(pWalletChargerListenerEventType == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeRechargeSuccess) {
			_show(pEventMsg);
		} else if(pWalletChargerListenerEventType == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeRequestingPaymentOptions) {
			iWalletChargerDlg.showDlg("", pEventMsg);
		} else if(pWalletChargerListenerEventType == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeFetchedPaymentOptions
				|| pWalletChargerListenerEventType == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeRequestingPay) {

		} else if(pWalletChargerListenerEventType == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeFetchedPay) {
			iWalletChargerDlg.dismissDlg();
		}
		else {
			_show(Messages.getMessageFor(Messages.Types.UNKNOWN));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        FlyteMainPage.setTitle(GlobalStrings.account.getStringVal());
		FlyteMainPage.instance.hideFilterOption();
		FlyteMainPage.instance.showHeaderSearchButton();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug(TAG, "onActivityResult in Account Page Fragment requestCode:" + requestCode + " resultCode:" + resultCode);

		switch(requestCode) {
		case ERequestCodePaymentMethodSelection:
		case ERequestCodeUserAddressInput:
		case ERequestCodePayment:
			if(iWalletCharger != null) {
				iWalletCharger.rechargeCallback(requestCode, resultCode, data);
			} else {
				_show(Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL));
			}
			break;
		case ERequestCodeWalletLogin:
			if(iWalletCharger != null) {
				iWalletCharger.rechargeCallback(requestCode, resultCode, data);
			} else {
				_show(Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL));
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		iWalletChargerDlg = new FkLoadingDialog(context);
		if(iWalletCharger == null) {
			iWalletCharger = new FragmentWalletCharger(this, getActivity(), this, ERequestCodeUserAddressInput, ERequestCodePaymentMethodSelection, ERequestCodePayment, ERequestCodeWalletLogin);
			iWalletCharger.enableOmnitureTracking(pageName, pageType);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Binds the views and their listeners. updateBitrateField runs here, so txt_bitrate must
		// be assigned before it is called.
		view = inflater.inflate(R.layout.account_page_fragment,  container, false);
		acc_wallet = (TextView)view.findViewById(R.id.accountdetails_wallet_detail);
		user_name = (TextView)view.findViewById( R.id.accountdetails_user_detail);

		txt_bitrate = (TextView) view.findViewById(R.id.accountdetails_bitrate);

		btnBitrate = (Button) view.findViewById(R.id.button_change_bitrate);
		btnBitrate.setOnClickListener(BitrateChange);
		updateBitrateField();

		txt_auto_download = (TextView) view.findViewById(R.id.accountdetails_auto_download);
		String iAutoDownloadPreference = FlytePreferenceManager.instance.getAutoDownloadPreference();
		// Converts the stored auto-download value into its display label, the reverse of
		// setAutoDownloadSelection.
		String lPersistableAutoDownload = FlyteMapper.getDisplayableAutoDownload(iAutoDownloadPreference);
		txt_auto_download.setText(lPersistableAutoDownload);

		btnAutoDownload = (Button) view.findViewById(R.id.button_change_auto_download);
		btnAutoDownload.setOnClickListener(autoDownloadChange);

		iBtnChangeDlLoc = (Button) view.findViewById(R.id.button_change_download_location);
		iBtnChangeDlLoc.setOnClickListener(iChangeDlLocListener);
		iTextViewSelectedDownloadLoc = (TextView) view.findViewById(R.id.txtview_download_location_change_secondary_name);

		iTopupWalletBtn = (Button) view.findViewById(R.id.button_topup_wallet);
		iTopupWalletBtn.setOnClickListener(iTopupWalletBtnListener);

        TextView tnc = (TextView)view.findViewById( R.id.tnc);
        // Builds a link from the configured terms URL, and LinkMovementMethod makes it tappable.
        tnc.setText(Html.fromHtml("<a href=\""+appSettings.instance.getHref_tnc()+"\"> Terms of Use </a>"));
        tnc.setMovementMethod(LinkMovementMethod.getInstance());
        
        btnAcc = (Button)view.findViewById(R.id.button_user_logout);
		btnAcc.setOnClickListener(loginActivityListener);
		// Lets the sliding menu open with a swipe anywhere on this page.
		FlyteMainPage.instance.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
    	 // Refreshes the name, wallet and location labels whenever the wallet changes.
    	 iWalletUpdatedEventHandler= new EventHandler() {

			@Override
			public boolean execute(Event event) {
				UpdateUiWithUserInfo();
				return true;
			}
    	};
    	// Registered with the value 2.0. onDestroyView must unregister with the same class,
    	// handler and 2.0.
    	EventRegistry.instance.register(WalletUpdatedEvent.class, iWalletUpdatedEventHandler, 2.0);
    	
    	final TextView tvCurrentApi = (TextView)view.findViewById( R.id.tv_current_api);
    	tvCurrentApi.setText(appSettings.instance.getUrl());
    	final EditText et_api_url = (EditText)view.findViewById( R.id.et_api_url);
    	Button btnChangeApi = (Button)view.findViewById( R.id.btn_api_url);
    	btnChangeApi.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				String url=et_api_url.getText().toString();
				appSettings.instance.setUrl("http://" +url+"/mapi");
				appSettings.instance.setSurl("https://" +url+"/mapi");
				tvCurrentApi.setText(appSettings.instance.getUrl());
				
			}
    	});
		return view;
	}

    @Override
    public void onDestroyView() {
    	EventRegistry.instance.unregister(WalletUpdatedEvent.class, iWalletUpdatedEventHandler, 2.0);
        if(iDlgChangeDlLoc!=null) iDlgChangeDlLoc.dismiss();
        iDlgChangeDlLoc = null;
        super.onDestroyView();
    }

    @Override
	public void onResume() {
		super.onResume();
		UpdateUiWithUserInfo();
		try
		{
			AnalyticsRequest request = new AnalyticsRequest();
			request.tracker = new AppMeasurement(getApplicationForAnalytics());
			request.setPageParams(pageName, pageType);
			request.setTrackPageView();
			FlyteAnalytics.sendTrackingData(request);			
		}
		catch (Exception e) {
		}

}
}
