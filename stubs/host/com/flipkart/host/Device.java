/*
 * The phone's part under Robolectric, for the start command and the tests: it points the app at
 * the replacement API server on loopback, runs the services the app starts and binds, lets the main
 * looper and the app's worker threads run until a condition holds, and reads the visible text of a
 * screen.
 */
package com.flipkart.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.flipkart.miscellaneous.appSettings;
import com.flipkart.push.PushNotificationManager;
import com.flipkart.server.ApiServer;
import com.flipkart.service.DownloaderService;
import com.flipkart.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class Device {
	public final ApiServer server;
	public final MediaStoreProvider media;
	private final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	public Device(ApiServer server) {
		this.server = server;
		app = RuntimeEnvironment.getApplication();
		appSettings.instance.setUrl(server.base());
		appSettings.instance.setSurl(server.base());
		PushNotificationManager.pushHost = "http://" + server.host() + "/push";
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.GET_ACCOUNTS);
		network(true);
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
		bindable(PlayerService.class);
		bindable(DownloaderService.class);
	}

	/** The phone's Wi-Fi: connected or not; it has no mobile data. */
	public void network(boolean wifiConnected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		shadowOf(cm).setActiveNetworkInfo(wifiConnected ? wifi : null);
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** The started app's server and device, with the API server on a free loopback port. */
	public static Device start() {
		return new Device(ApiServer.start());
	}

	private <T extends Service> void bindable(Class<T> cls) {
		ServiceController<T> controller = Robolectric.buildService(cls).create();
		services.put(cls.getName(), controller);
		Intent intent = new Intent(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				controller.get().onBind(intent));
	}

	public <T extends Service> T service(Class<T> cls) {
		return cls.cast(services.get(cls.getName()).get());
	}

	/** Runs the services started since the last call, as the system would. */
	public void runStartedServices() {
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				if (controller == null) {
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
					services.put(name, controller);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			controller.get().onStartCommand(intent, 0, ++startId);
		}
	}

	/** Runs the main looper and started services until the condition holds, for at most the given time. */
	public boolean waitFor(Callable<Boolean> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			try {
				if (condition.call())
					return true;
				if (System.currentTimeMillis() > end)
					return false;
				Thread.sleep(20);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the app work for the given time. */
	public void settle(long millis) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, millis);
	}

	/** The texts a person sees on the screen, in layout order. */
	public static String screenText(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	/** The texts a person sees in the view, in layout order. */
	public static String text(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t == null || t.length() == 0)
				t = ((TextView) view).getHint();
			if (t != null && t.toString().trim().length() > 0)
				text.append(t.toString().trim()).append('\n');
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
