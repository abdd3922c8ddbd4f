package com.galvenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelor.fast.utils.StaticHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The host each test starts on: a device with external storage, the settings as a new process
 * reads them from the assets file, and the launcher's ping pointed at this machine.
 */
public final class TestHost {

	private static Map<Field, Object> defaults;

	public static Application start() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard" + System.nanoTime());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (defaults == null) {
			defaults = new HashMap<Field, Object>();
			for (Field field : StaticHelper.class.getFields())
				if (!Modifier.isFinal(field.getModifiers()))
					defaults.put(field, field.get(null));
		}
		for (Map.Entry<Field, Object> entry : defaults.entrySet())
			entry.getKey().set(null, entry.getValue());
		readSettings();
		StaticHelper.PING_ADDRESS = "127.0.0.1";
		// Background work (the launcher's ping) runs when the main looper idles, so every run takes the same turns.
		AsyncTask.setDefaultExecutor(work -> new Handler(Looper.getMainLooper()).post(work));
		return RuntimeEnvironment.getApplication();
	}

	/** Reads the settings file again, as a new process does. */
	public static void readSettings() throws Exception {
		Field loaded = StaticHelper.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
		StaticHelper.setup(RuntimeEnvironment.getApplication());
		StaticHelper.Ctx = null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible view under root that shows text, or null. */
	public static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
