/*
 * Checks that Back in WebViewXWalkActivity starts WebStoreActivity on the address from its backUrl
 * extra and finishes itself. The urlToLoad extra is supplied but not asserted.
 */
package com.peldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewXWalkActivityTest {

	@Test
	public void backReturnsToTheStorePageItCameFrom() {
		Intent start = new Intent().putExtra("urlToLoad", "http://localhost:8765/nubereader/read?id=1")
				.putExtra("backUrl", "http://localhost:8765/opac/?client=app#2");
		WebViewXWalkActivity activity = Robolectric.buildActivity(WebViewXWalkActivity.class, start).setup().get();

		activity.onBackPressed();

		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebStoreActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("http://localhost:8765/opac/?client=app#2", back.getStringExtra(WebStoreActivity.STORE_URL));
		assertTrue(activity.isFinishing());
	}
}
