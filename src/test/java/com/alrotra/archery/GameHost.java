/*
 * Lets the game run under Robolectric: SurfaceShadow gives each SurfaceView one Holder, whose
 * canvases draw into an in-memory Bitmap and whose posts count frames and keep each frame's texts.
 * The static helpers reset statics, launch the intro, open MainActivity from the intent it
 * started, create the surface and inject touches, in that order, and stop must end every run.
 * Waits idle the main looper without advancing its clock, so delayed tasks only run after an
 * explicit idleFor.
 */
package com.alrotra.archery;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import e.a.a.b.c_2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The device's part of running the game under Robolectric, shared by the example and the tests:
 * a fresh process, media info for MediaPlayer, and a drawable surface for MainSurfaceView.
 */
public class GameHost {

	/** Gives every SurfaceView a holder with a valid Surface and a canvas over a Bitmap. */
	@Implements(SurfaceView.class)
	public static class SurfaceShadow extends ShadowSurfaceView {
		final Holder holder = new Holder();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	public static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		Surface surface;
		Bitmap screen;
		volatile int frames;
		/** The texts of the last frame posted. */
		volatile List<String> texts = new ArrayList<>();

		/** Creates the surface at the size of its view, as the window manager does. */
		void create(int width, int height) {
			// Only the Surface object is used, for getSurface; the pixels go to screen, never to
			// the reader.
			surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1).getSurface();
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Created, then changed with the size, in the order Android reports a new surface;
			// lockCanvas and getSurfaceFrame need screen, so nothing may draw before this.
			for (Callback callback : callbacks) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		@Override public void addCallback(Callback callback) { callbacks.add(callback); }
		@Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		/**
		 * Each lock gives a new canvas over the same bitmap, so a frame's texts start empty while
		 * its pixels are drawn over the last frame's.
		 */
		@Override public Canvas lockCanvas() { return new TextCanvas(screen); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public Canvas lockHardwareCanvas() { return lockCanvas(); }
		/**
		 * The cast expects a canvas from lockCanvas; the frame's texts replace the last ones and
		 * the count rises, for example from 40 to 41, which is what waitFrames watches.
		 */
		@Override public void unlockCanvasAndPost(Canvas canvas) {
			texts = ((TextCanvas) canvas).texts;
			frames++;
		}
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
		@Override public Surface getSurface() { return surface; }
	}

	/** Draws into the screen and keeps the texts drawn, so that a test can read them. */
	static class TextCanvas extends Canvas {
		final List<String> texts = new ArrayList<>();

		TextCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		/**
		 * Only this overload is recorded; text drawn through Canvas's other drawText methods
		 * reaches the bitmap without being listed.
		 */
		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}
	}

	/** The game screen that the last start opened. */
	static ActivityController<MainActivity> game;

	/** A fresh process: the statics that a new process starts with. */
	static void freshProcess() {
		// Robolectric keeps classes loaded across the tests of one configuration, so without this
		// reset the statics set by an earlier test would carry into the next.
		IntroActivity.adEventCount = 0;
		IntroActivity.bannerAd = IntroActivity.secondBannerAd = null;
		IntroActivity.typeface = null;
		MainActivity.surfaceView = null;
		MainSurfaceView.paused = false;
		MainSurfaceView.timeLeft = -1;
		MainSurfaceView.timeText = null;
		MainSurfaceView.velocityX = MainSurfaceView.velocityY = 0;
		// ShadowMediaPlayer refuses a data source it has no media info for; this gives every
		// source an empty default one.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
	}

	/** Launches the intro as the launcher does, and lets the consent and ad answers come. */
	static IntroActivity launch() {
		freshProcess();
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// Runs the tasks due now, such as the consent and ad answers the stubs post, but not the
		// delayed launch, because idle does not advance the clock.
		shadowOf(getMainLooper()).idle();
		return intro;
	}

	/** Opens the activity that the intro started, and waits until its screen is set. */
	static MainActivity openGame(IntroActivity intro) {
		Intent next = shadowOf(intro).getNextStartedActivity();
		game = Robolectric.buildActivity(MainActivity.class, next).setup();
		waitFor(() -> MainActivity.surfaceView != null);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		return game.get();
	}

	/** Creates the game's surface at its view's size and waits until the game draws frames. */
	static Holder startSurface() {
		MainSurfaceView view = MainActivity.surfaceView;
		Holder holder = ((SurfaceShadow) Shadow.extract(view)).holder;
		holder.create(view.getWidth(), view.getHeight());
		waitFor(() -> view.gameReady);
		waitFrames(holder, 3);
		return holder;
	}

	/** The start up to the game screen: splash, launch after one second, game screen. */
	static MainActivity openGame() {
		IntroActivity intro = launch();
		// The splash starts the game exactly 1000 ms of looper time after launch, as
		// startsThroughSplashIntoGame checks.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return openGame(intro);
	}

	/** The whole start, up to a game that draws frames. */
	static Holder startGame() {
		openGame();
		return startSurface();
	}

	static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MainActivity.surfaceView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Draws the bow and lets the aim settle on (x, y) as a drag would. */
	static void drawBowAt(Holder holder, float x, float y) {
		MainSurfaceView view = MainActivity.surfaceView;
		touch(MotionEvent.ACTION_DOWN, x, y);
		// pullStrength falls while the finger stays down; the aim is then set to (x, y) directly,
		// because moves only bring it closer gradually.
		waitFor(() -> view.pullStrength <= 0.7f);
		synchronized (holder) {
			view.aimPoint.set(x, y);
		}
	}

	/** Draws the bow at (x, y), releases, and waits until the arrow has landed. */
	static void shootAt(Holder holder, float x, float y) {
		MainSurfaceView view = MainActivity.surfaceView;
		drawBowAt(holder, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// The release must add its arrow at once; if it did not shoot, size - 1 is -1 and get
		// throws.
		GameState arrow = view.arrows.get(view.arrows.size() - 1);
		// Landing counts as a hit or as an exact match with the destination; two more frames then
		// put the result on screen and in texts.
		waitFor(() -> arrow.hit || arrow.x == arrow.destinationX && arrow.y == arrow.destinationY);
		waitFrames(holder, 2);
	}

	static void waitFrames(Holder holder, int count) {
		int target = holder.frames + count;
		waitFor(() -> holder.frames >= target);
	}

	/** Runs the main looper until the condition holds; background work goes on in real time. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Each pass runs the main-thread tasks due now, the 2 ms sleep leaves the other
			// threads time to work, and the 15 s deadline turns a hang into a failure.
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Ends the game's loops, as Quit does, and lets the game thread see it. */
	static void stop() throws InterruptedException {
		MainActivity.running = false;
		// The consent stub's answers are statics that freshProcess leaves alone, so they are put
		// back to their defaults for the next test.
		c_2.serverAnswer = c_2.c_3.NOT_REQUIRED;
		c_2.userConsents = true;
		Thread.sleep(50);
	}
}
