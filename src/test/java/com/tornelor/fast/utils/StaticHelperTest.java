/*
 * Checks that StaticHelper takes its settings from the assets file only once per process:
 * readSettings overwrites preset values, but a later setup(app) leaves them.
 */
package com.tornelor.fast.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvenor.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticHelperTest {

	@Test
	public void settingsAreReadFromTheAssetsFileOncePerProcess() throws Exception {
		Application app = TestHost.start();
		// Presetting true shows the file was read when it turns false.
		StaticHelper.MOB = true;
		TestHost.readSettings();
		assertFalse(StaticHelper.MOB);
		assertArrayEquals(new long[] {1440, 4320}, StaticHelper.PUSH_TIME_COMEBACK);
		// 104857600 is 100 × 1024 × 1024 bytes.
		assertEquals(104857600L, StaticHelper.GetObbSize());
		assertEquals("list.php", StaticHelper.LIST_PHP);
		assertNull(StaticHelper.RENAME_OBB);

		// Settings are already loaded, so setup doesn't reread them and MOB keeps the preset.
		StaticHelper.MOB = true;
		StaticHelper.setup(app);
		assertTrue(StaticHelper.MOB);
	}
}
