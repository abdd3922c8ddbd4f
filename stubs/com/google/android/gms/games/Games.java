/*
 * Stand-in for Play Games: each screen is an intent that names it and carries its id, and what is
 * submitted, unlocked or incremented is kept here, where a run can read it back.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {

	public static final class Leaderboards {

		public static final Map<String, Long> submitted = new HashMap<String, Long>();

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			submitted.put(leaderboardId, score);
		}
	}

	public static final class Achievements {

		public static final Set<String> unlocked = new HashSet<String>();
		public static final Map<String, Integer> steps = new HashMap<String, Integer>();

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}

		public static void unlock(GoogleApiClient client, String achievementId) {
			unlocked.add(achievementId);
		}

		public static void increment(GoogleApiClient client, String achievementId, int numSteps) {
			Integer sum = steps.get(achievementId);
			steps.put(achievementId, (sum == null ? 0 : sum) + numSteps);
		}
	}
}
