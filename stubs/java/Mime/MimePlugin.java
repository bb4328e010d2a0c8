/*
 * Stand-in for the media plugin that the app loads from a raw resource on SDK 7 and older:
 * "makeMediaPlayer" gives a MediaPlayer for the URL; "init" and "end" do nothing.
 */
package Mime;

import android.content.Context;
import android.media.MediaPlayer;

import java.lang.reflect.InvocationTargetException;

public class MimePlugin {

	public MimePlugin(Context context, int rawResId) {
	}

	public Object callMethod(String method, String arg)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if ("makeMediaPlayer".equals(method)) {
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(arg);
			} catch (Exception e) {
				throw new InvocationTargetException(e);
			}
			return player;
		}
		if ("init".equals(method) || "end".equals(method))
			return null;
		throw new NoSuchMethodException(method);
	}
}
