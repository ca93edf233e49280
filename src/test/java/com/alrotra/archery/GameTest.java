/*
 * Plays the game end to end through GameHost and checks the results where they show: save files,
 * public fields of the game view, pixels and texts of the last frame, SoundPool shadows and
 * started intents. Looper time and real time both matter: idleFor moves the main looper's clock
 * for delayed tasks such as the splash launch and the countdown, while waits poll threads that run
 * in real time. The After method ends the game's loops and restores the consent stub after every
 * test, including one that fails.
 */
package com.alrotra.archery;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import e.a.a.b.c_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GameHost.SurfaceShadow.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class GameTest {

	final Context context = RuntimeEnvironment.getApplication();

	@After
	public void stop() throws InterruptedException {
		GameHost.stop();
	}

	/**
	 * Writes a save at the given level with a count of 5 in score[2], into the file the game reads
	 * when it opens.
	 */
	void saveEarlierGame(int level) {
		SavedData earlier = new SavedData();
		earlier.level = level;
		earlier.score[2] = 5;
		DataFileStore.writeObject(context, "savedData.dat", earlier);
	}

	@Test
	public void startsThroughSplashIntoGame() {
		IntroActivity intro = GameHost.launch();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(999));
		assertNull(shadowOf(intro).peekNextStartedActivity());
		// 999 ms start nothing and one more millisecond starts MainActivity, so the launch falls
		// exactly 1000 ms after launch.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(MainActivity.class.getName(), shadowOf(intro).peekNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
		assertFalse(IntroActivity.isConsentRequired());
		GameHost.openGame(intro);
		GameHost.startSurface();
		assertEquals(View.INVISIBLE, MainActivity.loadingView.getVisibility());
	}

	@Test
	public void startsOfflineWhenConsentAndAdsFail() {
		ShadowConnectivityManager network = shadowOf(context.getSystemService(ConnectivityManager.class));
		NetworkInfo online = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// A null active network makes every stub answer fail: the consent update, the banner load
		// and the interstitial load.
		network.setActiveNetworkInfo(null);
		GameHost.startGame();
		assertFalse(IntroActivity.consentInformation.c());
		assertEquals(View.GONE, GameHost.game.get().adContainer.getVisibility());
		assertNull(IntroActivity.interstitial.ad);

		// With none loaded, showing starts a load.
		network.setActiveNetworkInfo(online);
		IntroActivity.interstitial.showAd();
		GameHost.waitFor(() -> IntroActivity.interstitial.ad != null);
	}

	@Test
	public void backOnSplashCancelsLaunch() {
		IntroActivity intro = GameHost.launch();
		intro.onBackPressed();
		// Two seconds run past the one-second launch time, yet nothing starts, so back has dropped
		// the pending launch.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(intro).peekNextStartedActivity());
	}

	@Test
	public void consentRequiredFollowsStatus() {
		// Consent is required and declined; stop resets both statics after the test.
		c_2.serverAnswer = c_2.c_3.REQUIRED;
		c_2.userConsents = false;
		IntroActivity intro = GameHost.launch();
		// The update's answer arrived during launch's idle, so the status is already known here.
		assertTrue(IntroActivity.isConsentRequired());

		// Declined consent requests no ads, and the game still opens.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(intro).peekNextStartedActivity().getComponent().getClassName());
		assertNull(IntroActivity.bannerAd);
		GameHost.openGame(intro);
	}

	@Test
	public void gameScreenOpensWithDefaultsAndBanner() {
		MainActivity main = GameHost.openGame();
		// No save file exists yet, so the game starts at level 1 with all ten ring counts at zero.
		assertEquals(1, MainActivity.savedData.level);
		assertArrayEquals(new int[10], MainActivity.savedData.score);
		assertSame(main.adContainer, IntroActivity.bannerAd.getParent());
		assertEquals(View.VISIBLE, main.adContainer.getVisibility());
		// The loading view stays visible until the surface is created and drawing, after which
		// startsThroughSplashIntoGame finds it hidden.
		assertEquals(View.VISIBLE, MainActivity.loadingView.getVisibility());
	}

	@Test
	public void gameScreenOpensSavedGame() {
		saveEarlierGame(4);
		GameHost.openGame();
		assertEquals(4, MainActivity.savedData.level);
		assertEquals(5, MainActivity.savedData.score[2]);
	}

	@Test
	public void damagedSaveIsReadFromOldCopy() throws Exception {
		saveEarlierGame(7);
		// The second write leaves the level-7 save as the old copy; the current file is then
		// overwritten with three bytes, so opening has to fall back to the old copy.
		DataFileStore.writeObject(context, "savedData.dat", new SavedData());
		Files.write(new File(context.getFilesDir(), "savedData.dat").toPath(), new byte[] {1, 2, 3});
		GameHost.openGame();
		assertEquals(7, MainActivity.savedData.level);
	}

	@Test
	public void savesWhilePlaying() {
		MainActivity main = GameHost.openGame();
		File saved = new File(main.getFilesDir(), "savedData.dat");
		File old = new File(main.getFilesDir(), "old_savedData.dat");
		// The game writes its save by itself, and after that first write there is no old copy.
		GameHost.waitFor(saved::exists);
		assertFalse(old.exists());
		MainActivity.savedData.level = 3;
		// A later save leaves an old copy and writes level 3 as the current file.
		GameHost.waitFor(old::exists);
		assertEquals(3, ((SavedData) DataFileStore.readObject(main, "savedData.dat")).level);
	}

	@Test
	public void gameStartPlacesTargetAndDraws() {
		GameHost.Holder holder = GameHost.startGame();
		Vector3 target = MainActivity.surfaceView.target;
		synchronized (holder) {
			// The centre is yellow, and a point at 0.95 of the radius, near the rim, is white.
			assertEquals(context.getColor(R.color.yellow), holder.screen.getPixel((int) target.posX, (int) target.posY));
			assertEquals(Color.WHITE, holder.screen.getPixel((int) (target.posX + 0.95f * target.radius), (int) target.posY));
		}
	}

	@Test
	public void aimAndShoot() {
		GameHost.Holder holder = GameHost.startGame();
		MainSurfaceView view = MainActivity.surfaceView;
		ShadowSoundPool sounds = shadowOf(view.soundPool);

		// A quick tap does not draw the bow far enough.
		GameHost.touch(ACTION_DOWN, 500, 1500);
		GameHost.touch(ACTION_UP, 500, 1500);
		GameHost.waitFrames(holder, 2);
		assertTrue(view.arrows.isEmpty());
		assertFalse(sounds.wasResourcePlayed(R.raw.shot));

		GameHost.touch(ACTION_DOWN, 500, 1500);
		// After 50 ms of looper time the 20 s countdown shows 19:95, that is 20 s less 0.05 s, and
		// the same text is in the last frame.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		GameHost.waitFrames(holder, 2);
		assertEquals("19:95", MainSurfaceView.timeText);
		assertTrue(holder.texts.contains("19:95"));
		float startX = view.aimPoint.x;
		// Moving 100 px right drags the aim after it gradually; the wait asks for more than 20 px
		// of that movement.
		GameHost.touch(ACTION_MOVE, 600, 1500);
		GameHost.waitFor(() -> view.pullStrength <= 0.7f && view.aimPoint.x > startX + 20);
		// The release adds the arrow at once, aimed right of where the aim began, and plays the
		// shot sound.
		GameHost.touch(ACTION_UP, 600, 1500);
		assertEquals(1, view.arrows.size());
		assertTrue(view.arrows.get(0).destinationX > startX + 20);
		assertTrue(sounds.wasResourcePlayed(R.raw.shot));
	}

	@Test
	public void ringScoresByDistance() {
		GameHost.Holder holder = GameHost.startGame();
		MainSurfaceView view = MainActivity.surfaceView;
		Vector3 target = view.target;
		// A centre hit scores 10 and counts in score[9]; at 0.45 of the radius 6 points go to
		// score[5], making 16; at 1.5 radii the arrow misses, leaving 16 and two hits out of three
		// arrows.
		GameHost.shootAt(holder, target.posX, target.posY);
		assertEquals(10, view.totalScore);
		assertEquals(1, MainActivity.savedData.score[9]);
		GameHost.shootAt(holder, target.posX + 0.45f * target.radius, target.posY);
		assertEquals(16, view.totalScore);
		assertEquals(1, MainActivity.savedData.score[5]);
		GameHost.shootAt(holder, target.posX, target.posY + 1.5f * target.radius);
		assertEquals(16, view.totalScore);
		assertEquals(2, view.arrows.stream().filter(arrow -> arrow.hit).count());

		// The hit and ring-call sounds are checked only after 60 more frames, which gives them
		// time to play.
		GameHost.waitFrames(holder, 60);
		ShadowSoundPool sounds = shadowOf(view.soundPool);
		assertTrue(sounds.wasResourcePlayed(R.raw.hit));
		assertTrue(sounds.wasResourcePlayed(R.raw.ten));
		assertTrue(sounds.wasResourcePlayed(R.raw.six));
	}

	@Test
	public void countdownEndReleasesArrow() {
		GameHost.startGame();
		MainSurfaceView view = MainActivity.surfaceView;
		GameHost.touch(ACTION_DOWN, 500, 1500);
		GameHost.waitFor(() -> view.pullStrength <= 0.7f);
		// Twenty seconds of looper time run the countdown out: the arrow goes off by itself and
		// pullStrength is back at 1.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(1, view.arrows.size());
		assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.shot));
		assertEquals(1f, view.pullStrength, 0);
	}

	/** The colour at the top of the background, below the progress bar. */
	int backgroundTop(GameHost.Holder holder) {
		synchronized (holder) {
			// 1.4 times the font size lies below the progress bar, which the HUD test finds at
			// half the font size.
			return holder.screen.getPixel(2, (int) (1.4f * context.getResources().getDimensionPixelSize(R.dimen.myFontSize)));
		}
	}

	@Test
	public void stageClearAtThirtyPoints() {
		GameHost.Holder holder = GameHost.startGame();
		MainSurfaceView view = MainActivity.surfaceView;
		InterstitialAd ad = IntroActivity.interstitial.ad;
		Vector3 target = view.target;
		// The top of the background leans red at stage 1 and green at stage 2.
		int before = backgroundTop(holder);
		assertTrue(Color.red(before) > Color.green(before));
		for (int i = 0; i < 2; i++)
			GameHost.shootAt(holder, target.posX, target.posY);
		// The bow is drawn again while the third arrow flies, so the fourth hits during the stage
		// clear effect: it scores, but clears no further stage.
		GameHost.drawBowAt(holder, target.posX, target.posY);
		GameHost.touch(ACTION_UP, 0, 0);
		GameHost.shootAt(holder, target.posX, target.posY);
		// Four tens make 40, yet the level rises only once, to 2.
		assertEquals(40, view.totalScore);
		assertEquals(2, MainActivity.savedData.level);
		assertTrue(holder.texts.contains("Stage Clear!"));

		GameHost.waitFor(() -> view.stageClearTimer == 0);
		GameHost.waitFrames(holder, 2);
		assertNotSame(target, view.target);
		// Stage 2's progress starts at 0, so the fourth arrow's points do not carry over.
		assertTrue(holder.texts.contains("0 / 30"));
		assertTrue(holder.texts.contains("Stage 2"));
		int after = backgroundTop(holder);
		assertTrue(Color.green(after) > Color.red(after));
		// No interstitial is shown at stage 2: the loaded ad is still the same object.
		assertSame(ad, IntroActivity.interstitial.ad);
	}

	@Test
	public void interstitialShowsAtStageSix() {
		saveEarlierGame(5);
		GameHost.Holder holder = GameHost.startGame();
		Vector3 target = MainActivity.surfaceView.target;
		InterstitialAd shown = IntroActivity.interstitial.ad;
		assertNotNull(shown);
		for (int i = 0; i < 3; i++)
			GameHost.shootAt(holder, target.posX, target.posY);
		assertEquals(6, MainActivity.savedData.level);
		// Shown, dismissed, and replaced by a new load.
		GameHost.waitFor(() -> IntroActivity.interstitial.ad != shown && IntroActivity.interstitial.ad != null);
	}

	@Test
	public void hudShowsProgressAndRingTable() {
		GameHost.Holder holder = GameHost.startGame();
		// Before any arrow the share reads 0%; after one it has one decimal, as in 100.0% and
		// 0.0%.
		assertTrue(holder.texts.contains("①: 0 (0%)"));
		Vector3 target = MainActivity.surfaceView.target;
		GameHost.shootAt(holder, target.posX, target.posY);
		synchronized (holder) {
			assertTrue(holder.texts.contains("10 / 30"));
			assertTrue(holder.texts.contains("Stage 1"));
			assertTrue(holder.texts.contains("⑩: 1 (100.0%)"));
			assertTrue(holder.texts.contains("①: 0 (0.0%)"));
			int barY = context.getResources().getDimensionPixelSize(R.dimen.myFontSize) / 2;
			// 10 of 30 points fill a third of the bar, so 10 px left of the third is filled (low
			// blue) and 10 px right of it is still unfilled (high blue).
			int third = holder.screen.getWidth() / 3;
			assertTrue(Color.blue(holder.screen.getPixel(third - 10, barY)) < 100);
			assertTrue(Color.blue(holder.screen.getPixel(third + 10, barY)) > 150);
		}
	}

	@Test
	public void pauseStopsAndResumeGoesOn() throws Exception {
		GameHost.Holder holder = GameHost.startGame();
		MainSurfaceView view = MainActivity.surfaceView;
		ActivityController<MainActivity> game = GameHost.game;
		// The down starts the countdown, and a second of looper time runs it down.
		GameHost.touch(ACTION_DOWN, 500, 1500);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

		game.get().onBackPressed();
		Intent pause = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(PauseActivity.class.getName(), pause.getComponent().getClassName());
		game.pause();
		long timeLeft = MainSurfaceView.timeLeft;
		int frames = holder.frames;
		Thread.sleep(100);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// While paused, at most one frame that was already being drawn gets posted, the countdown
		// holds and the ambient sound stops, though both real and looper time pass.
		assertTrue(holder.frames <= frames + 1);
		assertEquals(timeLeft, MainSurfaceView.timeLeft);
		assertFalse(view.ambientPlayer.isPlaying());

		PauseActivity pauseScreen = Robolectric.buildActivity(PauseActivity.class, pause).setup().get();
		pauseScreen.findViewById(R.id.resume).performClick();
		assertTrue(pauseScreen.isFinishing());
		// Once resumed, frames come again and the countdown goes on below its paused value.
		game.resume();
		GameHost.waitFrames(holder, 3);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(MainSurfaceView.timeLeft < timeLeft);
		assertTrue(view.ambientPlayer.isPlaying());

		// After a release no countdown comes back with the next resume.
		GameHost.touch(ACTION_UP, 500, 1500);
		game.pause();
		game.resume();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(MainSurfaceView.timeText);

		game.get().onBackPressed();
		pauseScreen = Robolectric.buildActivity(PauseActivity.class, shadowOf(game.get()).getNextStartedActivity()).setup().get();
		pauseScreen.findViewById(R.id.quit).performClick();
		// Quit clears running; after 50 ms for the game thread to see it, no frame is posted in
		// the next 100 ms.
		assertFalse(MainActivity.running);
		Thread.sleep(50);
		frames = holder.frames;
		Thread.sleep(100);
		assertEquals(frames, holder.frames);
	}
}
