package com.galvenor.gameNotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the notification the game stored in the default preferences, beside the other
 * game_notifications_* keys.
 */
public class GameNotificationsManager {

	/** The stored notification, or null when none is stored. */
	public static GameNotification GetNextGameNotification(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String title = prefs.getString("game_notifications_title", null);
		String message = prefs.getString("game_notifications_message", null);
		if (title == null || message == null)
			return null;
		return new GameNotification(title, message, prefs.getString("game_notifications_icon", ""),
				prefs.getInt("game_notifications_id", 0));
	}
}
