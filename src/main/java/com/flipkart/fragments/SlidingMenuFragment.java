/*
 * Runs the app's sliding navigation menu and wallet top-up panel. Tapping one of five rows
 * highlights it and tells the hosting FlyteMainPage to switch its main screen. The header and
 * wallet text follow the login state in appSettings and are refreshed on each WalletUpdatedEvent.
 * The recharge buttons drive a FragmentWalletCharger, which reports back through the
 * onWalletChargerListener methods and receives the activity results for its request codes.
 * onCreate builds the charger and dialog, onCreateView wires the views, selects the first screen
 * and registers the event handler, and onDestroy unregisters it.
 */
package com.flipkart.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.activities.PaymentMethodSelectionActivity;
import com.flipkart.components.FragmentWalletCharger;
import com.flipkart.event.Event;
import com.flipkart.event.EventHandler;
import com.flipkart.event.EventRegistry;
import com.flipkart.event.wallet.WalletUpdatedEvent;
import com.flipkart.flyte.R;
import com.flipkart.listeners.onWalletChargerListener;
import com.flipkart.miscellaneous.Messages;
import com.flipkart.miscellaneous.appSettings;
import com.flipkart.utils.FkLoadingDialog;
import com.flipkart.utils.GlobalStrings;

import java.util.Locale;

/**
 * selectOption casts getActivity() to FlyteMainPage, so this fragment only works when hosted by
 * that activity.
 */
public class SlidingMenuFragment extends Fragment implements onWalletChargerListener {

    /**
     * Stored by newInstance as the starting selection; selectOption matches no row for it, so
     * every row stays deselected.
     */
    public static final int NONE = -1;

    /**
     * Consecutive option ids 0 to 5, passed unchanged to FlyteMainPage.switchMainScreenToPos;
     * LOADING has no menu row, so selecting it clears all highlights.
     */
    public static final int BROWSE_FLYTE_STORE = 0;
    public static final int SEARCH_STORE = BROWSE_FLYTE_STORE + 1;
    public static final int YOUR_MUSIC = BROWSE_FLYTE_STORE + 2;
    public static final int MUSIC_PLAYER = BROWSE_FLYTE_STORE + 3;
    public static final int ACCOUNTS_AND_SETTINGS = BROWSE_FLYTE_STORE + 4;
    public static final int LOADING = BROWSE_FLYTE_STORE + 5;


    /**
     * Request codes given to FragmentWalletCharger and matched again in onActivityResult, so those
     * used there must stay distinct.
     */
    public static final int ERequestCodeFbPublishSongTimelineLogin = 1;
    public static final int ERequestCodePaymentMethodSelection = 2;
    public static final int ERequestCodeUserAddressInput = 3;
    public static final int ERequestCodePayment = 4;
    public static final int ERequestCodeWalletLogin = 5;


    /**
     * Key used both for the newInstance arguments and for the value written in
     * onSaveInstanceState; onCreate reads it from the arguments.
     */
    private static final String CURRENTLY_SELECTED = "currently_selected";
    //Wallet
    private FragmentWalletCharger iWalletCharger = null;
    /**
     * Progress dialog shown while payment options are requested and dismissed on
     * EEventTypeFetchedPay or on any charger error; it is built in onCreate, so the listener
     * callbacks depend on onCreate having run.
     */
    private FkLoadingDialog iWalletChargerDlg = null;
    //UI
    private TextView tvbrowseFlyteStore, tvsearchStore, tvYourMusic, tvMusicPlayer, tvAccountsAndSettings, tvSlidingMenuHeader, tvWalletText;
    private ImageView ivbrowseFlyteStore, ivsearchStore, ivYourMusic, ivMusicPlayer, ivAccountsAndSettings;
    private RelativeLayout browseFlyteStore, searchStore, yourMusic, musicPlayer, accountsAndSettings;
    private Button btnRechargeAmount1, btnRechargeAmount2, btnRechargeAmount3, btnRechargeAmountAny;
    private ScrollView scrollView;

    /**
     * Kept in a field so onDestroy can unregister the same handler object that onCreateView
     * registered.
     */
    EventHandler iWalletUpdatedEventHandler;

    /**
     * The option id last passed to selectOption, or the value read in onCreate before any
     * selection.
     */
    private int currentlySelected;

    /**
     * Calls recharge with 0 and no null check, so it relies on the charger built in onCreate.
     */
    final View.OnClickListener iTopupWalletBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            iWalletCharger.recharge(0);
        }
    };

    /**
     * Long toast with the hosting activity as context; used for charger messages and errors.
     */
    private void _show(String aMsg) {
        Toast.makeText(getActivity(),
                aMsg,
                Toast.LENGTH_LONG).show();

    }

    /**
     * Resets all five rows to the plain style and hides their indicators; selectOption calls it
     * first so at most one row is highlighted.
     */
    private void deselectAllOptions() {
        tvbrowseFlyteStore.setTextAppearance(getActivity(), R.style.SlidingMenuText);
        tvsearchStore.setTextAppearance(getActivity(), R.style.SlidingMenuText);
        tvYourMusic.setTextAppearance(getActivity(), R.style.SlidingMenuText);
        tvMusicPlayer.setTextAppearance(getActivity(), R.style.SlidingMenuText);
        tvAccountsAndSettings.setTextAppearance(getActivity(), R.style.SlidingMenuText);
        ivbrowseFlyteStore.setVisibility(View.GONE);
        ivsearchStore.setVisibility(View.GONE);
        ivYourMusic.setVisibility(View.GONE);
        ivMusicPlayer.setVisibility(View.GONE);
        ivAccountsAndSettings.setVisibility(View.GONE);
    }

    /**
     * Looks up each row's layout, label and indicator in the inflated menu. Each row's click calls
     * selectOption with that row's id. Each recharge button builds the charger if it is missing
     * and then charges its amount.
     */
    private void initializeViews(View rootView) {
        browseFlyteStore = (RelativeLayout) rootView.findViewById(R.id.browse_flyte_store);
        tvbrowseFlyteStore = (TextView) rootView.findViewById(R.id.tv_browse_flyte_store);
        ivbrowseFlyteStore = (ImageView) rootView.findViewById(R.id.iv_browse_flyte_store_idicator);
        browseFlyteStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(BROWSE_FLYTE_STORE);
            }
        });
        searchStore = (RelativeLayout) rootView.findViewById(R.id.search_store);
        tvsearchStore = (TextView) rootView.findViewById(R.id.tv_search_store);
        ivsearchStore = (ImageView) rootView.findViewById(R.id.iv_search_store_idicator);
        searchStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(SEARCH_STORE);
            }
        });
        yourMusic = (RelativeLayout) rootView.findViewById(R.id.your_music);
        tvYourMusic = (TextView) rootView.findViewById(R.id.tv_your_music);
        ivYourMusic = (ImageView) rootView.findViewById(R.id.iv_your_music_idicator);
        yourMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(YOUR_MUSIC);
            }
        });
        accountsAndSettings = (RelativeLayout) rootView.findViewById(R.id.accounts_and_settings);
        tvAccountsAndSettings = (TextView) rootView.findViewById(R.id.tv_accounts_and_settings);
        ivAccountsAndSettings = (ImageView) rootView.findViewById(R.id.iv_accounts_and_settings_idicator);
        accountsAndSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(ACCOUNTS_AND_SETTINGS);
            }
        });
        musicPlayer = (RelativeLayout) rootView.findViewById(R.id.music_player);
        tvMusicPlayer = (TextView) rootView.findViewById(R.id.tv_music_player);
        ivMusicPlayer = (ImageView) rootView.findViewById(R.id.iv_music_player_idicator);
        musicPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(MUSIC_PLAYER);
            }
        });
        tvSlidingMenuHeader = (TextView) rootView.findViewById(R.id.tv_sign_in);
        tvWalletText = (TextView) rootView.findViewById(R.id.tv_wallet_balance_sm);
        btnRechargeAmount1 = (Button) rootView.findViewById(R.id.btn_recharge_amount_1);
        btnRechargeAmount1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebuilds the charger with the same request codes as onCreate, so
                // onActivityResult still routes the results correctly.
                if (iWalletCharger == null)
                    iWalletCharger = new FragmentWalletCharger(SlidingMenuFragment.this, getActivity(), SlidingMenuFragment.this,
                            ERequestCodeUserAddressInput, ERequestCodePaymentMethodSelection, ERequestCodePayment, ERequestCodeWalletLogin);
                // Charges the amount at index 0 of
                // PaymentMethodSelectionActivity.TopupAmountValues; the second and third buttons
                // use indexes 1 and 2.
                iWalletCharger.recharge(Integer.valueOf(PaymentMethodSelectionActivity.TopupAmountValues[0]));
            }
        });
        btnRechargeAmount2 = (Button) rootView.findViewById(R.id.btn_recharge_amount_2);
        btnRechargeAmount2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (iWalletCharger == null)
                    iWalletCharger = new FragmentWalletCharger(SlidingMenuFragment.this, getActivity(), SlidingMenuFragment.this,
                            ERequestCodeUserAddressInput, ERequestCodePaymentMethodSelection, ERequestCodePayment, ERequestCodeWalletLogin);
                iWalletCharger.recharge(Integer.valueOf(PaymentMethodSelectionActivity.TopupAmountValues[1]));
            }
        });
        btnRechargeAmount3 = (Button) rootView.findViewById(R.id.btn_recharge_amount_3);
        btnRechargeAmount3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (iWalletCharger == null)
                    iWalletCharger = new FragmentWalletCharger(SlidingMenuFragment.this, getActivity(), SlidingMenuFragment.this,
                            ERequestCodeUserAddressInput, ERequestCodePaymentMethodSelection, ERequestCodePayment, ERequestCodeWalletLogin);
                iWalletCharger.recharge(Integer.valueOf(PaymentMethodSelectionActivity.TopupAmountValues[2]));
            }
        });
        btnRechargeAmountAny = (Button) rootView.findViewById(R.id.btn_recharge_amount_any);
        btnRechargeAmountAny.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (iWalletCharger == null)
                    iWalletCharger = new FragmentWalletCharger(SlidingMenuFragment.this, getActivity(), SlidingMenuFragment.this,
                            ERequestCodeUserAddressInput, ERequestCodePaymentMethodSelection, ERequestCodePayment, ERequestCodeWalletLogin);
                // The open-amount button passes 0 instead of an entry from the amount table.
                iWalletCharger.recharge(0);
            }
        });

    }

    /**
     * Puts NONE under the selection key so a new menu starts with nothing selected.
     */
    public static SlidingMenuFragment newInstance() {
        SlidingMenuFragment f = new SlidingMenuFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENTLY_SELECTED, NONE);
        f.setArguments(args);
        return f;
    }

    /**
     * Asks the FlyteMainPage singleton which screen to open first and selects it, which also
     * switches the main screen. For YOUR_MUSIC it additionally asks the page to show the
     * downloading-song event.
     */
    private void selectFirstFragment() {
        int desiredFrag = FlyteMainPage.instance.getDesiredFragment();
        selectOption(desiredFrag);
        if (desiredFrag == YOUR_MUSIC)
        	FlyteMainPage.instance.showDownloadingSongEvent();
    }

    /**
     * Locale.US keeps the upper-casing the same on every device locale, such as Turkish, where "i"
     * would otherwise become a dotted capital.
     */
    private void setWalletText(String text) {
        tvWalletText.setText(text.toUpperCase(Locale.US));
    }

    /**
     * If logged in, the wallet line is label + ": " + denomination + balance; for example
     * "Balance", "Rs." and 50 become "BALANCE: RS.50", and the header uses the logged-in text.
     * Otherwise it uses the logged-out header and the not-logged-in wallet message.
     */
    void UpdateUiWithUserInfo() {
        if (appSettings.instance.isLoggedIn()) {
            setWalletText(GlobalStrings.walletBalance.getStringVal() + ": " + GlobalStrings.denomination.getStringVal() + appSettings.instance.getWallet_balance());
            tvSlidingMenuHeader.setText(GlobalStrings.sliding_menu_header_logged_in.getStringVal().toUpperCase(Locale.US));
        } else {
            tvSlidingMenuHeader.setText(GlobalStrings.sliding_menu_header_not_logged_in.getStringVal().toUpperCase(Locale.US));
            setWalletText(GlobalStrings.walletMessageWhenNotLoggedIn.getStringVal());
        }
    }


    /**
     * WalletChargerListener implementation
     */
    @Override
    public void offerWalletChargerError(TWalletChargerListenerErrorType aError, String aErrorMsg) {
        // Dismisses the dialog first for every error. The four cancel types set the flag and
        // suppress the toast; any other error type falls out of the switch and its message is
        // shown.
        boolean quite = false;
        iWalletChargerDlg.dismissDlg();
        switch (aError) {
            case EErrorPaymentMethodSelectionCancel:
            case EErrorPaymentCancel:
            case EErrorPaymentBillingAddressInputCancel:
            case EErrorLoginSessionCancel:
                quite = true;
        }
        if (!quite)
            _show(aErrorMsg);
    }

    @Override
    public void offerWalletChargerEvent(TWalletChargerListenerEventType aEvent, String aEventStr) {
        // A recharge success toasts the message, and requesting payment options opens the dialog
        // with an empty title. Fetched options and requesting pay leave the dialog as it is, and
        // fetched pay dismisses it.
        if (aEvent == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeRechargeSuccess) {
            _show(aEventStr);
        } else if (aEvent == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeRequestingPaymentOptions) {
            iWalletChargerDlg.showDlg("", aEventStr);
        } else if (aEvent == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeFetchedPaymentOptions ||
                aEvent == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeRequestingPay) {
        } else if (aEvent == onWalletChargerListener.TWalletChargerListenerEventType.EEventTypeFetchedPay) {
            iWalletChargerDlg.dismissDlg();
        } else {
            // Any event type not matched above shows the generic unknown message.
            _show(Messages.getMessageFor(Messages.Types.UNKNOWN));
        }
    }


    /**
     * Fragment callbacks
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three payment codes and the wallet-login code are all handed to the charger. If
        // there is no charger, a general wallet error is toasted instead, and other request codes
        // are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ERequestCodePaymentMethodSelection:
            case ERequestCodeUserAddressInput:
            case ERequestCodePayment:
                if (iWalletCharger != null)
                    iWalletCharger.rechargeCallback(requestCode, resultCode, data);
                else
                    _show(Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL));
                break;
            case ERequestCodeWalletLogin:
                if (iWalletCharger != null)
                    iWalletCharger.rechargeCallback(requestCode, resultCode, data);
                else
                    _show(Messages.getMessageFor(Messages.Types.WALLET_CHARGER_ERROR_GENERAL));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Takes the starting selection from the arguments, or NONE if there are none. It then
        // creates the charger, with this fragment as both its host and its listener, and the
        // loading dialog, both of which need the activity.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentlySelected = getArguments().getInt(CURRENTLY_SELECTED);
        } else {
            currentlySelected = NONE;
        }
        if (iWalletCharger == null)
            iWalletCharger = new FragmentWalletCharger(this, getActivity(), this,
                    ERequestCodeUserAddressInput, ERequestCodePaymentMethodSelection, ERequestCodePayment, ERequestCodeWalletLogin);
        iWalletChargerDlg = new FkLoadingDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view. The
        // ScrollView is kept so updateSlidingMenu can tell whether the views exist yet.
        scrollView = (ScrollView) inflater.inflate(R.layout.sliding_menu, container, false);
        initializeViews(scrollView);

        // Must follow initializeViews, because selectOption styles the row views found there.
        selectFirstFragment();

        // Refreshes the header and wallet text each time a WalletUpdatedEvent is delivered.
        iWalletUpdatedEventHandler = new EventHandler() {
            @Override
            public boolean execute(Event event) {
                UpdateUiWithUserInfo();
                return true;
            }
        };

        // Registered with the same class, handler and 2.0 value that onDestroy passes to
        // unregister.
        EventRegistry.instance.register(WalletUpdatedEvent.class, iWalletUpdatedEventHandler, 2.0);
        return scrollView;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy with the arguments used at registration, so the
        // registry stops calling into this fragment.
        EventRegistry.instance.unregister(WalletUpdatedEvent.class, iWalletUpdatedEventHandler, 2.0);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current option id under the shared key before the superclass stores its own
        // state.
        outState.putInt(CURRENTLY_SELECTED, currentlySelected);
        super.onSaveInstanceState(outState);
    }

    /**
     * Needs the views from initializeViews. After clearing all rows it highlights the one matching
     * id. Ids without a row, such as NONE or LOADING, leave everything deselected but are still
     * forwarded to switchMainScreenToPos.
     */
    public void selectOption(int id) {
        deselectAllOptions();
        currentlySelected = id;
        switch (id) {
            case BROWSE_FLYTE_STORE:
                tvbrowseFlyteStore.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
                ivbrowseFlyteStore.setVisibility(View.VISIBLE);
                break;
            case SEARCH_STORE:
                tvsearchStore.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
                ivsearchStore.setVisibility(View.VISIBLE);
                break;
            case YOUR_MUSIC:
                tvYourMusic.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
                ivYourMusic.setVisibility(View.VISIBLE);
                break;
            case MUSIC_PLAYER:
                tvMusicPlayer.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
                ivMusicPlayer.setVisibility(View.VISIBLE);
                break;
            case ACCOUNTS_AND_SETTINGS:
                tvAccountsAndSettings.setTextAppearance(getActivity(), R.style.SlidingMenuTextSelected);
                ivAccountsAndSettings.setVisibility(View.VISIBLE);
                break;
            default:
        }

        ((FlyteMainPage) getActivity()).switchMainScreenToPos(id);
    }

    /**
     * Does nothing until onCreateView has inflated the menu, because UpdateUiWithUserInfo writes
     * to its text views.
     */
    public void updateSlidingMenu() {
        if (scrollView == null) return;
        UpdateUiWithUserInfo();
    }

}
