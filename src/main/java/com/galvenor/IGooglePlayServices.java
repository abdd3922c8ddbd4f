/*
 * The Play Games contract that BxActivity implements. It covers leaderboards, achievements, score
 * submission, sign-in and sign-in state, plus two +1 visibility calls.
 */
package com.galvenor;

public interface IGooglePlayServices {
	public void googleServicesShowLeaderboard(String leaderboardId);
	public void googleServicesShowLeaderboards();
	public void googleServicesShowAchievements();
	public void googleServicesUnlockAchievement(String achievementId);
	public void googleServicesUnlockIncrementalAchievement(String achievementId, int numSteps);	
	public void googleServicesShowPlusOne();
	public void googleServicesHidePlusOne();
	boolean isGoogleServicesSignedIn();
	void googleServicesSignIn();
	void googleServicesSubmitScore(final String leaderboardId, final long score);	
}
