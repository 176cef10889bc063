/*
 * Walks one banner ad module through its life: create by backend class name, init, request, hide
 * and show, the remove-ad button's animation and click, then dispose. Native callbacks are read
 * from GameHarness messages by method id; each carries the native object set by configure and the
 * module name.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.hg.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Test
	public void bannerAdLifecycle() {
		GameHarness game = new GameHarness();
		ViewGroup layout = game.app.getLayout();
		AdManager.configure(7);
		// An unknown backend class makes create return false, and size queries for that name give
		// 0.
		assertFalse(AdManager.create("x", "com.hg.ads.NoSuchBackend", new HashMap<String, String>()));
		assertTrue(AdManager.create("ad", "com.hg.ads.PlaceholderBannerBackend", new HashMap<String, String>()));
		AdManager.init("ad");
		AdManager.requestAd("ad");
		GameHarness.idle();
		assertEquals(7, game.messages(0).get(0).nativeObject);
		assertEquals("ad", game.messages(0).get(0).module);
		// The banner added by the request is the layout's last child, and its layout size is what
		// getAdWidth and getAdHeight report.
		ViewGroup banner = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(banner.getLayoutParams().width, AdManager.getAdWidth("ad"));
		assertEquals(banner.getLayoutParams().height, AdManager.getAdHeight("ad"));
		assertTrue(AdManager.getAdHeight("ad") > 0);
		assertEquals(0, AdManager.getAdWidth("x"));
		assertEquals(0, AdManager.getAdHeight("x"));

		AdManager.setAdVisibility("ad", false);
		GameHarness.idle();
		assertEquals(View.GONE, banner.getVisibility());
		AdManager.setAdVisibility("ad", true);
		GameHarness.idle();
		assertEquals(View.VISIBLE, banner.getVisibility());

		// Child 1 of the banner is the remove-ad button; clicking it sends message id 5 for the
		// module, and stopping with false leaves it disabled.
		Button button = (Button) banner.getChildAt(1);
		AdManager.startRemoveAdButtonAnimation("ad");
		GameHarness.idle();
		assertNotNull(button.getAnimation());
		button.performClick();
		assertEquals("ad", game.messages(5).get(0).module);
		AdManager.stopRemoveAdButtonAnimation("ad", false);
		GameHarness.idle();
		assertNull(button.getAnimation());
		assertFalse(button.isEnabled());

		// After dispose the banner is detached and another request sends no second message.
		AdManager.dispose("ad");
		AdManager.requestAd("ad");
		GameHarness.idle();
		assertNull(banner.getParent());
		assertEquals(1, game.messages(0).size());
		assertEquals(0, AdManager.getAdWidth("ad"));
	}
}
