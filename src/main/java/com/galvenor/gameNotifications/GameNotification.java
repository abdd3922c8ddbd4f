/*
 * Immutable holder for one stored notification. GameNotificationsManager builds it from the
 * default preferences, putting "" for a missing icon name and 0 for a missing id. The getters only
 * hand those values back.
 */
package com.galvenor.gameNotifications;

/**
 * A notification the game stored for BxService to send.
 */
public class GameNotification {

	private final String _gameNotificationTitle;
	private final String _gameNotificationMessage;
	private final String _gameNotificationIconName;
	private final int _gameNotificationId;

	public GameNotification(String title, String message, String iconName, int id) {
		_gameNotificationTitle = title;
		_gameNotificationMessage = message;
		_gameNotificationIconName = iconName;
		_gameNotificationId = id;
	}

	public String get_gameNotificationTitle() {
		return _gameNotificationTitle;
	}

	public String get_gameNotificationMessage() {
		return _gameNotificationMessage;
	}

	public String get_gameNotificationIconName() {
		return _gameNotificationIconName;
	}

	public int get_gameNotificationId() {
		return _gameNotificationId;
	}
}
