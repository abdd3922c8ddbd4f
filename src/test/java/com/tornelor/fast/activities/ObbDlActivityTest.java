/*
 * Tests the launcher that makes sure the game's OBB data file is present before starting the game.
 * Each test builds ObbDlActivity on a host with known free space and a fake network state, then
 * drives it through broadcasts, button clicks and main-looper idling. DownloadService replaces the
 * system download manager's query so the activity can read status, reason and byte counts, and it
 * records every cursor it hands out. The helpers write the OBB at a chosen length, tap Download,
 * finish a request with a status and reason, and read the download id the activity keeps in its
 * "ObbDl" preferences, where -1 means none.
 */
package com.tornelor.fast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galvenor.BxActivity;
import com.galvenor.TestHost;
import com.tornelor.fast.utils.StaticHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ObbDlActivityTest.DownloadService.class)
public class ObbDlActivityTest {

	/** The system's download service: Robolectric's cursor reports the status alone, this one also the reason and the sizes. */
	@Implements(DownloadManager.class)
	public static class DownloadService extends ShadowDownloadManager {
		/**
		 * Failure reasons keyed by download id. An id with no entry reports reason 0. Both lists
		 * are static, so setUp clears them before every test.
		 */
		static final Map<Long, Integer> reasons = new HashMap<Long, Integer>();
		/**
		 * Every cursor handed out, so a test can later check that the activity closed each one.
		 */
		static final List<Cursor> cursors = new ArrayList<Cursor>();

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
					DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
			// Ids the manager no longer holds are skipped, so a query for a removed download
			// returns an empty cursor rather than failing.
			for (long id : ((ShadowQuery) Shadow.extract(query)).getIds())
				if (getRequest(id) != null) {
					ShadowRequest request = Shadow.extract(getRequest(id));
					Integer reason = reasons.get(id);
					cursor.addRow(new Object[] {request.getStatus(), reason == null ? 0 : reason, request.getTotalSize(), request.getBytesSoFar()});
				}
			cursors.add(cursor);
			return cursor;
		}
	}

	private Application app;
	private File obb;
	private DownloadService downloads;

	@Before
	public void setUp() throws Exception {
		// TestHost.start resets StaticHelper's public fields, so flags such as MOB or
		// CHECK_PERMISSIONS set by one test do not leak into the next.
		app = TestHost.start();
		// The launcher checks this exact name in the app's OBB directory. The download destination
		// is asserted against it.
		obb = new File(app.getObbDir(), "main.1.com.galvenor.obb");
		downloads = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
		DownloadService.reasons.clear();
		DownloadService.cursors.clear();
		// The arguments are total, free and available blocks. With 100000 available the space
		// check passes; one test lowers this to 10 to make it fail.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
	}

	private ObbDlActivity launch() {
		ObbDlActivity activity = Robolectric.buildActivity(ObbDlActivity.class).setup().get();
		TestHost.idle();
		return activity;
	}

	/** The system's connectivity broadcast; the host has no ping, so this is how the launcher learns it is online. */
	private void connectivity(boolean connected) {
		// The extra carries the opposite of connected, as the platform's connectivity broadcast
		// defines it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		TestHost.idle();
	}

	private void writeObb(long size) throws Exception {
		RandomAccessFile file = new RandomAccessFile(obb, "rw");
		file.setLength(size);
		file.close();
	}

	private long storedId() {
		return app.getSharedPreferences("ObbDl", Context.MODE_PRIVATE).getLong("sharedDownloadID", -1);
	}

	/** Taps Download on the offer while online; the request that it enqueued. */
	private ShadowDownloadManager.ShadowRequest download(ObbDlActivity activity) {
		connectivity(true);
		TestHost.find(activity.getWindow().getDecorView(), "Download").performClick();
		TestHost.idle();
		// The request is looked up by the id the activity stored after enqueueing, so this also
		// checks that the id was saved.
		return Shadow.extract(downloads.getRequest(storedId()));
	}

	private void finish(ShadowDownloadManager.ShadowRequest request, int status, int reason) {
		request.setStatus(status);
		DownloadService.reasons.put(request.getId(), reason);
		// The activity re-queries the download only on this broadcast, so status and reason must
		// be set before it is sent.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		TestHost.idle();
	}

	private static void rotate(ObbDlActivity activity) {
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Calling onConfigurationChanged directly keeps the same activity instance. The test can
		// then see whether its content view was rebuilt and whether dialogs survive.
		activity.onConfigurationChanged(landscape);
	}

	/** The dialogs showing now. */
	private static int showing() {
		int count = 0;
		// getShownDialogs also returns dialogs that were later dismissed, hence the isShowing
		// filter.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				count++;
		return count;
	}

	private static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		TestHost.idle();
	}

	private static CharSequence message(Dialog dialog) {
		return ((org.robolectric.shadows.ShadowAlertDialog) Shadow.extract(dialog)).getMessage();
	}

	private void assertGameStarted(ObbDlActivity activity) {
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.galvenor.intent.action.ACTIVITY_MAIN", game.getAction());
		assertEquals(BxActivity.class.getName(), app.getPackageManager().resolveActivity(game, 0).activityInfo.name);
		assertTrue(activity.isFinishing());
	}

	private void assertCancelled(ObbDlActivity activity) {
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void completeFileStartsTheGame() throws Exception {
		// Only a file of exactly the expected size counts as complete. Then the game starts
		// without any download.
		writeObb(StaticHelper.GetObbSize());
		assertGameStarted(launch());
	}

	@Test
	public void missingFileIsDownloadedUntilItsSizeIsRight() throws Exception {
		ObbDlActivity activity = launch();
		ViewGroup content = activity.findViewById(android.R.id.content);
		View offer = content.getChildAt(0);
		assertNotNull(TestHost.find(offer, "The game needs to download its data before it starts."));
		rotate(activity);
		// After the rotation the offer view was replaced, yet the Download button is still there.
		assertNotSame(offer, content.getChildAt(0));
		assertNotNull(TestHost.find(content, "Download"));

		ShadowDownloadManager.ShadowRequest request = download(activity);
		assertEquals(Uri.parse(StaticHelper.getUrlObb()), request.getUri());
		assertEquals(Uri.fromFile(obb), request.getDestination());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		request.setStatus(DownloadManager.STATUS_RUNNING);
		request.setTotalSize(104857600);
		request.setBytesSoFar(5242880);
		// 5242880 / 1048576 = 5.0 and 104857600 / 1048576 = 100.0 MB. Advancing the clock 450 ms
		// gives the progress refresh time to read these values.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertEquals("Downloading game data: 5.0 MB of 100.0 MB", message(progress).toString());

		// A 1000-byte file does not match the expected size. A "successful" download therefore
		// does not start the game, and the stored id is cleared for a new attempt.
		writeObb(1000);
		finish(request, DownloadManager.STATUS_SUCCESSFUL, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(-1, storedId());

		request = download(activity);
		writeObb(StaticHelper.GetObbSize());
		finish(request, DownloadManager.STATUS_SUCCESSFUL, 0);
		assertGameStarted(activity);
		// Two requests in all: the undersized one and the retry.
		assertEquals(2, downloads.getRequestCount());
		for (Cursor cursor : DownloadService.cursors)
			assertTrue(cursor.isClosed());
	}

	@Test
	public void onlineCheckPingsOffTheMainThread() throws Exception {
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are collected instead of run, overriding the executor TestHost
		// installed. The state can then be checked before any ping has happened.
		AsyncTask.setDefaultExecutor(background::add);
		ObbDlActivity activity = launch();
		assertNull(activity.connected); // the main thread did not wait for a ping
		Thread ping = new Thread(background.get(0));
		// The collected ping is run on a thread of its own, as it would be off the main thread on
		// a device.
		ping.start();
		ping.join();
		assertFalse(activity.connected); // this host has no ping
	}

	@Test
	public void lostNetworkWaitsForItOrCancelsTheDownload() throws Exception {
		ObbDlActivity activity = launch();
		download(activity);
		long id = storedId();
		org.robolectric.shadows.ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo info = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		// With no active network and a disconnect broadcast, the activity shows the network
		// message. Once the network is back, the progress dialog returns and the same download id
		// is kept.
		network.setActiveNetworkInfo(null);
		connectivity(false);
		assertEquals("The download needs a network connection. Check it and try again.", message(ShadowDialog.getLatestDialog()).toString());
		network.setActiveNetworkInfo(info);
		connectivity(true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(id, storedId());

		// A partial file is written so the cancel below can be seen to delete it.
		writeObb(1000);
		network.setActiveNetworkInfo(null);
		connectivity(false);
		click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
		// The clock is advanced 500 ms before the checks, giving the cancellation time to
		// complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(-1, storedId());
		assertNull(downloads.getRequest(id));
		assertFalse(obb.exists());
		assertCancelled(activity);
	}

	@Test
	public void failedDownloadsShowWhatWentWrong() throws Exception {
		// With only 10 available blocks, the space check refuses before anything is enqueued.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 10, 10);
		ObbDlActivity activity = launch();
		connectivity(true);
		TestHost.find(activity.getWindow().getDecorView(), "Download").performClick();
		assertEquals("There is not enough free space for the game data.", message(ShadowDialog.getLatestDialog()).toString());
		assertEquals(-1, storedId());

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
		activity = launch();
		// A download that fails with ERROR_INSUFFICIENT_SPACE shows the same message as the check
		// before enqueueing. Confirming it removes the request and cancels the launcher.
		finish(download(activity), DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE);
		assertEquals("There is not enough free space for the game data.", message(ShadowDialog.getLatestDialog()).toString());
		click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		assertEquals(0, downloads.getRequestCount());
		assertCancelled(activity);

		activity = launch();
		ShadowDownloadManager.ShadowRequest first = download(activity);
		finish(first, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_CANNOT_RESUME);
		// ERROR_CANNOT_RESUME offers Retry instead of just closing.
		assertEquals("Retry", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).getText());
		activity.connected = true; // as the ping answers on a device
		click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		// Retry enqueues a fresh request with a new id rather than reusing the failed one.
		assertTrue(storedId() != first.getId());
		assertNotNull(downloads.getRequest(storedId()));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

	}

	@Test
	public void reopenedDownloadKeepsItsProgressAndCancelAsksFirst() throws Exception {
		// A running download is enqueued and its id stored before launch, as if left by an earlier
		// visit. The activity must pick it up rather than start a new one.
		long id = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse(StaticHelper.getUrlObb())));
		app.getSharedPreferences("ObbDl", Context.MODE_PRIVATE).edit().putLong("sharedDownloadID", id).commit();
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
		request.setStatus(DownloadManager.STATUS_RUNNING);
		request.setTotalSize(62914560);
		request.setBytesSoFar(20971520);
		writeObb(1000);
		ObbDlActivity activity = launch();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		// 20971520 / 1048576 = 20.0 and 62914560 / 1048576 = 60.0 MB.
		assertEquals("Downloading game data: 20.0 MB of 60.0 MB", message(progress).toString());
		rotate(activity);
		assertTrue(progress.isShowing());
		// The rotation keeps the progress dialog and shows no second one.
		assertEquals(1, showing());

		click(progress, Dialog.BUTTON_NEUTRAL);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Cancel the download?", message(confirm).toString());
		// Declining the confirmation leaves the download and its progress dialog in place.
		click(confirm, Dialog.BUTTON_NEGATIVE);
		assertTrue(progress.isShowing());
		assertFalse(activity.isFinishing());

		click(progress, Dialog.BUTTON_NEUTRAL);
		click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Confirming removes the download, deletes the partial file and returns RESULT_CANCELED.
		assertEquals(0, downloads.getRequestCount());
		assertFalse(obb.exists());
		assertCancelled(activity);
	}

	@Test
	public void mobOffersTheDownloadInOneDialog() throws Exception {
		StaticHelper.MOB = true;
		ActivityController<ObbDlActivity> launcher = Robolectric.buildActivity(ObbDlActivity.class).setup();
		Thread.sleep(200); // a resume within 150 ms of the last one checks nothing
		// The pause and resume make the launcher check again once the 150 ms window has passed.
		launcher.pause().resume();
		TestHost.idle();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The game needs to download its data before it starts.", message(offer).toString());
		// In MOB mode the offer is a single dialog that cannot be dismissed, not a button in the
		// layout.
		assertFalse(shadowOf(offer).isCancelable());
		assertEquals(1, showing());
		connectivity(true);
		click(offer, Dialog.BUTTON_POSITIVE);
		assertEquals(1, downloads.getRequestCount());
		// The offer is replaced by the progress dialog, so exactly one dialog is still showing.
		assertEquals(1, showing());
	}

	@Test
	public void permissionsAreAskedBeforeTheDownload() throws Exception {
		StaticHelper.CHECK_PERMISSIONS = true;
		ObbDlActivity activity = launch();
		connectivity(true);
		TestHost.find(activity.getWindow().getDecorView(), "Download").performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(StaticHelper.REQUEST_PERMISSION, asked.requestCode);
		// Nothing is enqueued until the permission result arrives.
		assertEquals(0, downloads.getRequestCount());
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		// A grant result of 0 is PackageManager.PERMISSION_GRANTED. The download is enqueued only
		// once it is delivered.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
		assertEquals(1, downloads.getRequestCount());
	}

	@Test
	public void permissionsAreAskedBeforeTheGame() throws Exception {
		StaticHelper.CHECK_PERMISSIONS = true;
		writeObb(StaticHelper.GetObbSize());
		ObbDlActivity activity = launch();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		// Activity.requestPermissions works by starting the system's ACTION_REQUEST_PERMISSIONS
		// activity, so that start is the visible sign of the request.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
		assertGameStarted(activity);
	}
}
