/*
 * Robolectric tests that drive the live wallpaper the way the system does and then read what it
 * drew on a recorded canvas. bind attaches the engine through the service's binder, catches the
 * engine wrapper through a proxy connection, and makes the engine visible. frames and touch then
 * advance the main looper or dispatch pointer events. Every test shares the wrapper, engine and
 * canvas fields, so bind must run before frames, touch or imageX.
 */
package ixrinor.livewallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/** The phone's part of getWallpaper(): the home-screen image that the test set. */
	@Implements(WallpaperManager.class)
	public static class ShadowPhoneWallpaper extends ShadowWallpaperManager {
		@Implementation
		protected Drawable getDrawable() {
			return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
		}
	}

	/**
	 * The proxy callback in bind sets wrapper, reflection fills engine, and canvas comes from one
	 * lock of the engine's surface; frames reads that canvas's shadow history.
	 */
	final Application context = RuntimeEnvironment.getApplication();
	IWallpaperEngine wrapper;
	KingfisherEngine engine;
	Canvas canvas;

	/** Binds the wallpaper as the system does and makes it visible. */
	void bind(boolean preview) throws Exception {
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		RootWallpaperService service = Robolectric.setupService(RootWallpaperService.class);
		// Every call on the fake connection returns null; it only keeps the engine passed to
		// attachEngine.
		IWallpaperConnection connection = (IWallpaperConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IWallpaperConnection.class}, (proxy, method, args) -> {
					if (method.getName().equals("attachEngine")) wrapper = (IWallpaperEngine) args[0];
					return null;
				});
		IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE))).attach(connection,
				new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, display.widthPixels, display.heightPixels, new Rect(),
				Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		// The engine is attached through a posted message, so wrapper stays null until the looper
		// runs it.
		shadowOf(getMainLooper()).idle();
		// mEngine is a private field of the wrapper, and the cast fails if the service creates any
		// engine other than KingfisherEngine.
		Field field = wrapper.getClass().getDeclaredField("mEngine");
		field.setAccessible(true);
		engine = (KingfisherEngine) field.get(wrapper);
		// One lock and post is enough to get the canvas whose history the asserts read.
		canvas = engine.getSurfaceHolder().lockCanvas();
		engine.getSurfaceHolder().unlockCanvasAndPost(canvas);
		engine.onVisibilityChanged(true);
	}

	/** What the frames drawn in the next count * 25 ms put on the canvas. */
	String frames(int count) {
		// Clearing the history first means only the draws from this call are returned.
		shadowOf(canvas).resetCanvasHistory();
		// Each frame is 25 ms, so frames(4) advances the clock by 100 ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25L * count));
		return shadowOf(canvas).getDescription();
	}

	void touch(int action, long time, float x, float y) throws Exception {
		// Down time is now, and the event time is now plus time, so an UP with time 50 ends a 50
		// ms tap.
		long base = SystemClock.uptimeMillis();
		wrapper.dispatchPointer(MotionEvent.obtain(base, base + time, action, x, y, 0));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void launcherOpensChooserAndFinishesWhenItReturns() {
		OpenActivity activity = Robolectric.buildActivity(OpenActivity.class).setup().get();
		// The launcher asks for the live wallpaper chooser for a result and finishes only once a
		// result arrives.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", chooser.getAction());
		assertFalse(activity.isFinishing());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void boundEngineFitsDrawsAndLoopsWhileVisible() throws Exception {
		float backWidth = BitmapFactory.decodeResource(context.getResources(), R.drawable.back).getWidth();
		bind(true);
		int width = engine.getSurfaceHolder().getSurfaceFrame().width();
		// Four visible frames each clear to black, and splitting on four matches gives 5 pieces.
		assertEquals(5, frames(4).split("draw color -16777216").length);
		// In portrait preview the bird is scaled to 0.8 of the width-to-back ratio.
		assertTrue(frames(1).contains("drawable/kawa2 transformed by Matrix[pre=[], set={scale=" + 8 * (width / backWidth) / 10));
		engine.onVisibilityChanged(false);
		assertEquals("", frames(4));

		// In landscape, when not previewing, the first frame scales by 0.4 of the ratio and no
		// frames follow until the offset changes.
		RuntimeEnvironment.setQualifiers("+land");
		bind(false);
		width = engine.getSurfaceHolder().getSurfaceFrame().width();
		assertTrue(shadowOf(canvas).getDescription().contains("set={scale=" + width / backWidth * 4 / 10));
		assertEquals("", frames(4));
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -400, 0);
		assertEquals(5, frames(4).split("draw color").length);
		// Drawing stops once the surface is destroyed, and a later offset change on the released
		// surface must not throw.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertEquals("", frames(4));
		engine.getSurfaceHolder().getSurface().release();
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -800, 0);
	}

	@Test
	public void tapSendsBirdThereUntilItsCountdownRunsOutThenItPerches() throws Exception {
		bind(true);
		// 230 frames (5750 ms) give the bird time to settle on its perch image, kawa4.
		frames(230);
		assertTrue(frames(1).contains("drawable/kawa4"));
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_UP, 50, 100, 100);
		assertFalse(frames(80).contains("kawa4"));
		// After 80 frames (2 s) the bird is within 60 px of the tapped x of 100.
		assertTrue(Math.abs(engine.birdX - 100) < 60);
		frames(150);
		assertTrue(frames(1).contains("drawable/kawa4"));
	}

	/** Where the last frame drew the home-screen image (the legacy canvas adds the perched bird's translation). */
	int imageX(String frames) {
		// The last "at (x," match wins, and Integer.MAX_VALUE means nothing was drawn at a
		// position.
		Matcher matcher = Pattern.compile("at \\((-?\\d+),").matcher(frames);
		int x = Integer.MAX_VALUE;
		while (matcher.find()) x = Integer.parseInt(matcher.group(1));
		return x;
	}

	@Test
	@Config(shadows = ShadowPhoneWallpaper.class)
	public void scrollMovesBackgroundTowardNewOffset() throws Exception {
		WallpaperManager.getInstance(context).setBitmap(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888));
		// Mode "3" draws the phone's home-screen image.
		context.getSharedPreferences("ixrinor.livewallpaper", 0).edit()
				.putString(context.getString(R.string.preference_key), "3").commit();
		bind(true);
		int before = imageX(frames(230));
		// With xPixels -400, the redraw right away moves the image 40 px (one tenth), and 100
		// frames later it has moved the full 400, within 1 px.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -400, 0);
		assertEquals(before - 40, imageX(shadowOf(canvas).getDescription()), 1);
		assertEquals(before - 400, imageX(frames(100)), 1);
	}

	@Test
	public void trialOverlayOnEveryFrameOnceThePackageIsOld() throws Exception {
		bind(true);
		frames(1);
		assertEquals(0, shadowOf(canvas).getTextHistoryCount());
		File old = File.createTempFile("installed", ".apk");
		// The trial overlay depends on the package file being old, so the engine's source path
		// points at a temp file dated three days back.
		old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		engine.service.getApplicationInfo().publicSourceDir = old.getPath();
		// Checking two frames in a row shows the overlay and its text are drawn on each frame, not
		// once.
		for (int frame = 0; frame < 2; frame++) {
			assertTrue(frames(1).contains("draw color -603979776"));
			assertEquals("Trial END", shadowOf(canvas).getDrawnTextEvent(0).text);
		}
	}

	@Test
	public void doubleTapOpensFullVersionInStore() throws Exception {
		bind(false);
		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		touch(MotionEvent.ACTION_UP, 50, 100, 100);
		// A second DOWN 150 ms after the first counts as a double tap and opens the store page.
		touch(MotionEvent.ACTION_DOWN, 150, 100, 100);
		Intent store = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("market://details?id="));
	}

	@Test
	@Config(shadows = ShadowPhoneWallpaper.class)
	public void settingsScreenChoosesWhatTheRunningEngineDraws() throws Exception {
		WallpaperManager.getInstance(context).setBitmap(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888));
		bind(true);
		ListPreference choice = (ListPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.findPreference(context.getString(R.string.preference_key));
		// Each setValue writes the shared file, and the running engine's next frame shows the
		// change: "2" the back image, "3" the phone image, "1" a plain black fill.
		choice.setValue("2");
		assertTrue(frames(1).startsWith("Bitmap for resource:ixrinor.livewallpaper:drawable/back"));
		choice.setValue("3");
		assertTrue(frames(1).startsWith("Bitmap (300 x 500)"));
		choice.setValue("1");
		assertTrue(frames(1).startsWith("draw color -16777216"));
	}
}
