package com.flipkart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.flipkart.activities.FlyteMainPage;
import com.flipkart.host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a phone would, against the replacement server, and drives its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Device device;
    protected ActivityController<FlyteMainPage> controller;
    protected FlyteMainPage page;

    @Before
    public void startServer() {
        device = Device.start();
        com.flipkart.miscellaneous.appSettings.instance.logout();
    }

    @After
    public void stopServer() {
        device.server.stop();
    }

    protected FlyteMainPage launch() {
        controller = Robolectric.buildActivity(FlyteMainPage.class).setup();
        page = controller.get();
        return page;
    }

    /** Launches the app and picks a language on the first-run list. */
    protected FlyteMainPage launchWithLanguage(String language) {
        launch();
        waitText(page, language);
        click(page, language);
        waitText(page, "Top Songs");
        return page;
    }

    protected String screen(Activity activity) {
        return Device.screenText(activity);
    }

    protected void waitText(final Activity activity, final String text) {
        assertTrue("screen shows " + text + ":\n" + screen(activity),
                device.waitFor(() -> screen(activity).contains(text), 8000));
    }

    protected void waitGone(final Activity activity, final String text) {
        assertTrue("screen no longer shows " + text + ":\n" + screen(activity),
                device.waitFor(() -> !screen(activity).contains(text), 8000));
    }

    /** Clicks the visible view showing the text, as a tap would: a list row or the view itself. */
    protected void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text + ":\n" + screen(activity), view != null);
        View child = view;
        for (View parent = parentOf(view); parent != null; child = parent, parent = parentOf(parent)) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                device.settle(50);
                return;
            }
        }
        View target = view;
        while (!target.isClickable() && parentOf(target) != null)
            target = parentOf(target);
        target.performClick();
        device.settle(50);
    }

    private static View parentOf(View v) {
        return v.getParent() instanceof View ? (View) v.getParent() : null;
    }

    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    protected Activity nextActivity(Activity from) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("an activity was started", intent != null);
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
