/*
 * Robolectric tests that start Application through GameHarness and check what it forwards to
 * plugins. Before each harness starts the activity, a lifecycle listener and a key listener are
 * registered with PluginRegistry. They append strings to events, so the assertions compare an
 * ordered record of what the activity passed on. tearDown unregisters both listeners and restores
 * the default locale, because PluginRegistry and Locale are static and would leak into later
 * tests.
 */
package com.hg.android.cocos2dx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.hg.GameHarness;
import com.hg.cloudsandsheep2free.R;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.IActivityLifecycleListener;
import com.hg.framework.IActivityResultListener;
import com.hg.framework.IKeyListener;
import com.hg.framework.IPermissionCallback;
import com.hg.framework.PluginRegistry;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

	/**
	 * Filled by both listeners and by the result listeners made in result, and cleared by each
	 * test before the part it checks.
	 */
	private final List<String> events = new ArrayList<String>();
	private final Locale locale = Locale.getDefault();
	private GameHarness h;
	private Object createdLayout;

	private final IActivityLifecycleListener lifecycle = new IActivityLifecycleListener() {
		public void onCreate() {
			events.add("create");
			// The layout is captured at onCreate time so the start test can check that plugins see
			// the same layout that later sits on screen.
			createdLayout = Application.getInstance().getLayout();
		}
		public void onStart() { events.add("start"); }
		public void onRestart() { events.add("restart"); }
		public void onResume() { events.add("resume"); }
		public void onPause() { events.add("pause"); }
		public void onStop() { events.add("stop"); }
		public void onDestroy() { events.add("destroy"); }
	};

	private final IKeyListener keys = new IKeyListener() {
		public boolean onKeyPressed(int keyCode) {
			events.add("key " + keyCode);
			return true;
		}
	};

	/** Answers the authority check with a foreign value. */
	public static class OtherAuthority extends Application {
		/**
		 * Built once and reused, so every getResources call sees the same overriding instance.
		 */
		private Resources res;

		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			if (res == null) {
				res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only the authority lookup is changed; every other string comes from the
						// real resources.
						return id == R.string.contentprovider_authority ? "other.fileprovider" : base.getString(id);
					}
				};
			}
			return res;
		}
	}

	@Before
	public void setUp() {
		// Registered before GameHarness builds the activity, so the first create, start and resume
		// are recorded.
		PluginRegistry.registerActivityLifecycleListener(lifecycle);
		PluginRegistry.registerKeyListener(keys);
		h = new GameHarness();
	}

	@After
	public void tearDown() {
		PluginRegistry.unregisterActivityLifecycleListener(lifecycle);
		PluginRegistry.unregisterKeyListener(keys);
		Locale.setDefault(locale);
	}

	@Test
	public void startAddsLayoutOverPlayerHidesSystemUiAndCallsPlugins() {
		assertSame(h.app, Application.getInstance());
		ViewGroup content = (ViewGroup) h.app.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertSame(h.app.getLayout(), content.getChildAt(1));
		int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// Masking with flags checks only these two bits, so other visibility flags may also be
		// set.
		assertEquals(flags, h.app.getWindow().getDecorView().getSystemUiVisibility() & flags);
		assertSame(h.app.getLayout(), createdLayout);
		assertEquals("[create, start, resume]", events.toString());
		try {
			// An activity whose authority string differs must fail during setup with a message
			// naming the content provider authority.
			Robolectric.buildActivity(OtherAuthority.class).setup();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("content provider authority"));
		}
	}

	@Test
	public void forwardsLifecycleResultsAndPermissions() {
		events.clear();
		// After restart the activity also passes through start, which is why the expected list
		// holds "restart, start".
		h.controller.pause().stop().restart().resume().pause().stop().destroy();
		assertEquals("[pause, stop, restart, start, resume, pause, stop, destroy]", events.toString());

		PluginRegistry.registerActivityResultListener(result("a"));
		// Only the listener registered under the code passed to onActivityResult is called, so "a"
		// must not appear.
		int code = PluginRegistry.registerActivityResultListener(result("b"));
		events.clear();
		h.app.onActivityResult(code, 0, null);
		assertEquals("[b " + code + "]", events.toString());

		FrameworkWrapper.requestPermission("android.permission.CAMERA", new IPermissionCallback() {
			public void OnPermissionDenied(String permission) { }
			public void OnPermissionGranted(String permission) { events.add("granted " + permission); }
			public String getExplanation() { return null; }
		});
		// The request code Robolectric recorded for the permission request is used, so the result
		// reaches this callback.
		h.app.onRequestPermissionsResult(shadowOf(h.app).getLastRequestedPermission().requestCode,
				new String[] { "android.permission.CAMERA" }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(events.contains("granted android.permission.CAMERA"));
	}

	@Test
	public void pausesResumesPlayerAndForwardsBackKey() {
		UnityPlayer player = (UnityPlayer) ((ViewGroup) h.app.findViewById(android.R.id.content)).getChildAt(0);
		h.app.pausePlayer(true);
		assertTrue(player.isPaused());
		assertEquals(View.GONE, player.getVisibility());
		h.app.resumePlayer();
		assertFalse(player.isPaused());
		assertEquals(View.VISIBLE, player.getVisibility());

		events.clear();
		// 4 is KeyEvent.KEYCODE_BACK and is the only code expected to reach the key listener; the
		// other produces no event.
		Application.onForwardKeyEvent(4);
		Application.onForwardKeyEvent(27);
		assertEquals("[key 4]", events.toString());
	}

	@Test
	public void reportsDeviceInfo() {
		assertEquals("1.4.7", Application.getVersion());
		// The locale is built with the legacy language code "in", and the assertion fixes "id_ID"
		// as the form getLanguage must report.
		Locale.setDefault(new Locale("in", "ID"));
		assertEquals("id_ID", Application.getLanguage());
		assertEquals(35, Application.getOSVersion());
		// The shadow vibrator is set to report no hardware, so hasVibration must answer false.
		shadowOf((Vibrator) h.app.getSystemService(Vibrator.class)).setHasVibrator(false);
		assertFalse(Application.hasVibration());
	}

	private IActivityResultListener result(final String name) {
		return new IActivityResultListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				events.add(name + " " + requestCode);
			}
		};
	}
}
