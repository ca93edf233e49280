/*
 * Runs a touch-driven archery game on a SurfaceView. Pressing starts drawing the bow and a
 * 20-second countdown, dragging steers an aim point at a speed proportional to the drag, and
 * releasing (or the countdown ending) fires an arrow from the bottom centre once the draw has
 * shrunk to 0.7 or below. A background thread repeatedly turns the aim, moves the aim point and
 * arrows, scores arrows that land inside the target rings and draws the frame, all under the
 * SurfaceHolder's lock, which touch handling and the countdown also take before changing aim or
 * arrow state. Reaching goalScore advances the saved level and plays a 100-frame clear effect that
 * ends by resetting aim, arrows, target and stars. Nothing is drawn until StartupTask has built
 * the paints and world and set gameReady.
 */
package com.alrotra.archery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Three threads touch this view: touch events and countdown callbacks arrive on the UI thread,
 * StartupTask works in the background, and run() loops on gameThread.
 */
public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	// resources
	private SurfaceHolder holder;
	/**
	 * Started once, by the first surfaceCreated call.
	 */
	private Thread gameThread;
	/**
	 * Filled from the view size in surfaceCreated, onWindowFocusChanged and surfaceChanged;
	 * spawnTarget and initStars pass them to Random.nextInt, so they must be positive before the
	 * world is built.
	 */
	int screenWidth, screenHeight;
	/**
	 * One countdown per draw of the bow; a new press cancels and replaces it.
	 */
	static CountDownTimer timer;
	/**
	 * Holds the milliseconds left on each tick, or -1 while no countdown runs.
	 */
	static long timeLeft = -1;
	/**
	 * Drawn above the reticle while not null; set to null on release or when the countdown
	 * finishes.
	 */
	static String timeText;

	/**
	 * Keeps surfaceCreated from starting a second startup task and game thread when the surface is
	 * recreated.
	 */
	boolean needsStartup = true;
	/**
	 * run() draws nothing until this is true, so the paints, aim and target built in onPostExecute
	 * exist before the first frame.
	 */
	boolean gameReady = false;

	// effect timers
	int stageClearTimer = 0;

	// pointer that started the current touch
	int pointerId;


	// random number
	Random random;


	/**
	 * Used for sounds and strings and cast to Activity in checkStageComplete, so the view must be
	 * created with an Activity context.
	 */
	static Context appContext;

	/**
	 * Origin of the current drag; the aim velocity is measured from here, not from the previous
	 * move event.
	 */
	float touchDownX, touchDownY;
	/**
	 * Aim point movement per frame, 0.02 times the drag vector; dragging 100 px to the right moves
	 * the aim 2 px per frame for as long as the finger stays there.
	 */
	static double velocityX, velocityY;
	/**
	 * Set to 15 on a hit and lowered by one per frame in drawFrame, so the shake lasts 15 frames
	 * and weakens each frame.
	 */
	float shakeAmount;

	/**
	 * While true, run() skips frames and the countdown's onFinish releases nothing.
	 */
	static boolean paused;

	// stars
	Point[] starPositions = new Point[10];

	/**
	 * Sum of ring values scored this stage; reset to 0 when the stage clear effect ends.
	 */
	int totalScore = 0;
	int goalScore = 30;

	// objects to draw
	ArrayList<GameState> arrows = new ArrayList<>();
	// target
	Vector3 target;

	// aim point
	PointF aimPoint = new PointF();
	// aim object for plotting
	Position aim;
	// physics calculation data for aim
	float pullStrength = 1f;
	/**
	 * Reticle rotation in degrees, kept below 360 by drawAim.
	 */
	float spin = 0;

	// paints
	Paint textFillPaint, textStrokePaint;
	/**
	 * All paints are created in initPaints, before gameReady becomes true.
	 */
	Paint progressPaint, barBackgroundPaint;
	Paint backgroundPaint, particlePaint;
	Paint targetPaint;
	Paint aimPaint, scorePanelPaint, arrowPaint;

	// StringBuilder for string operation
	StringBuilder textBuilder = new StringBuilder(100);


	// stage background gradient colors
	final String[] stageColors =
			{"#3E49BB", "#FF9A00", "#32C12C", "#7F4FC9", "#EC4C32", "#009888", "#FFEF00", "#526EFF", "#9E9E9E", "#87C735",
					"#682CBF", "#7C5547", "#00A5F9", "#CDE000", "#5F7D8E", "#FFCD00", "#FF5500", "#00BCD9", "#D40C00", "#50342C"};

	// sound
	MediaPlayer ambientPlayer;
	/**
	 * Plays at most 10 sounds at once on the music stream.
	 */
	SoundPool soundPool;
	int shotSoundId, hitSoundId;
	int[] numberSoundIds;
	int stageCompleteSoundId = 0;

	/**
	 * Sounds are loaded here, so the ambient music starts as soon as the view is inflated, before
	 * the game is ready.
	 */
	public MainSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		appContext = context;

		setFocusable(true);

		// random generator
		random = new Random();

		// Needs appContext, so it must follow the assignment above.
		loadSounds();

		holder = getHolder();
		// The callback makes surfaceCreated start the startup task and game loop.
		holder.addCallback(this);
	}

	/**
	 * Builds an arrow from the aim origin toward the current aim point. The heading rotates the
	 * drawing.
	 */
	public void shootArrow() {
		// The new arrow starts at the launch origin that resetAim set.
		GameState proj = new GameState();
		proj.x = aim.offsetX;
		proj.y = aim.offsetY;
		// Each frame moves the arrow 3% of screen width along aim.angle, as last computed by
		// updateAim; with a width of 1080 that is 32.4 px per frame.
		proj.stepX = (float) (screenWidth * 0.03f * Math.cos(aim.angle));
		proj.stepY = (float) (screenWidth * 0.03f * Math.sin(aim.angle));
		proj.destinationX = aimPoint.x;
		proj.destinationY = aimPoint.y;
		// The heading only rotates the drawing in drawArrows; movement uses stepX and stepY.
		proj.heading = Math.atan2(proj.destinationY - aim.offsetY, proj.destinationX - aim.offsetX);
		proj.ringValue = 0;
		proj.hitEffectTimer = 0;
		proj.hit = false;

		for (int i = 0; i < 10; i++) {
			// Per-particle spread for the hit burst: the whole-pixel part of 0.2% of width plus 0
			// to 9, so 2 to 11 at a width of 1080.
			proj.spreadFactors[i] = (int) (0.002f * screenWidth) + random.nextInt(10);
		}

		// Callers hold the holder lock, so the game thread never walks the list while it grows.
		arrows.add(proj);
	}

	/**
	 * Tests rings from the innermost (i = 0, radius 0.1R) outwards to the full radius R, and an
	 * arrow marked hit is skipped afterwards, so each arrow scores only its innermost ring. An
	 * arrow counts only once it is within 2 px of its destination, that is, once it has landed.
	 * Example: landing 0.25R from the centre fails i = 0 and i = 1 and matches i = 2, giving ring
	 * value 8.
	 */
	void checkHits() {
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < arrows.size(); j++) {
				if (!arrows.get(j).hit && target.posY >= 0) {
					if (isHitting((i * 0.1f + 0.1f) * target.radius, target.posX, target.posY, 1f, arrows.get(j).x, arrows.get(j).y) &&
							isHitting(1f, arrows.get(j).destinationX, arrows.get(j).destinationY, 1f, arrows.get(j).x, arrows.get(j).y)) {
						arrows.get(j).hit = true;
						// 240 frames' worth of countdown for the hit effect, which drawArrows
						// lowers by 4 per frame.
						arrows.get(j).hitEffectTimer = 240;
						arrows.get(j).ringValue = 10 - i;
						// ringValue runs 1 to 10 here, so ringValue - 1 indexes the ten per-ring
						// counters and the ten number sounds.
						MainActivity.savedData.score[arrows.get(j).ringValue - 1]++;
						// Game-thread effects: hit sound now, and 15 frames of screen shake.
						soundPool.play(hitSoundId, 1, 1, 0, 0, 1);
						shakeAmount = 15;

						totalScore += arrows.get(j).ringValue;
						// Checked after every hit so the stage clears on the very arrow that
						// reaches the goal.
						checkStageComplete();
					}
				}
			}
		}
	}

	public void checkStageComplete() {

		// A hit during the stage clear effect, before totalScore is reset, clears no further stage.
		if (totalScore >= goalScore && stageClearTimer == 0) {
			// Advance the stage
			stageClearTimer = 100;

			// The clear effect itself (text and star bursts) is drawn by drawHud while
			// stageClearTimer counts down.
			soundPool.play(stageCompleteSoundId, 1, 1, 0, 0, 1);

			// The level is bumped immediately, so the HUD shows the next stage during the clear
			// effect.
			MainActivity.savedData.level++;
			// Background colour cycles through the 20 stage colours by level, fading to white at
			// the bottom.
			backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.parseColor(stageColors[MainActivity.savedData.level % stageColors.length]), Color.WHITE, Shader.TileMode.CLAMP));

			// Shows the interstitial when the new level is 1, 6, 11 and so on; moving from level 5
			// to 6 gives (6 - 1) % 5 == 0. The show call is posted to the UI thread because this
			// runs on the game thread.
			if (IntroActivity.interstitial != null && (MainActivity.savedData.level - 1) % 5 == 0) {
				((Activity) MainSurfaceView.appContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						IntroActivity.interstitial.showAd();
					}
				});
			}
		}
	}

	/**
	 * Filled discs are drawn from largest to smallest so each smaller one covers the centre of the
	 * last, leaving bands 0.2R wide: white, black, blue, red, yellow from outside in.
	 */
	void drawTarget(Canvas canvas) {

		targetPaint.setStyle(Paint.Style.FILL);

		targetPaint.setColor(getResources().getColor(R.color.white));
		canvas.drawCircle(target.posX, target.posY, 1f * target.radius, targetPaint);

		targetPaint.setColor(getResources().getColor(R.color.black));
		canvas.drawCircle(target.posX, target.posY, 0.8f * target.radius, targetPaint);

		targetPaint.setColor(getResources().getColor(R.color.blue));
		canvas.drawCircle(target.posX, target.posY, 0.6f * target.radius, targetPaint);

		targetPaint.setColor(getResources().getColor(R.color.red));
		canvas.drawCircle(target.posX, target.posY, 0.4f * target.radius, targetPaint);

		targetPaint.setColor(getResources().getColor(R.color.yellow));
		canvas.drawCircle(target.posX, target.posY, 0.2f * target.radius, targetPaint);

		targetPaint.setStyle(Paint.Style.STROKE);

		// Outlines at 0.1R, 0.3R, 0.5R, 0.7R and 0.9R split each band into two and, with the band
		// edges, mark the ten ring radii checkHits tests; the 0.7R line lies on the black band and
		// so is drawn white.
		for (int i = 0; i < 5; i++) {
			targetPaint.setColor(i == 3 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.black));
			canvas.drawCircle(target.posX, target.posY, (0.1f + i * 0.2f) * target.radius, targetPaint);
		}
	}

	void drawArrows(Canvas canvas) {
		for (int i = 0; i < arrows.size(); i++) {

			// Arrows still flying or that scored are drawn; one that has landed outside the target
			// is no longer drawn but stays in the list until clearArrows.
			if (arrows.get(i).x != arrows.get(i).destinationX || arrows.get(i).y != arrows.get(i).destinationY || arrows.get(i).hit) {
				canvas.save();

				// The shaft below extends in +y from the tip; turning it by 90° plus the heading
				// makes it trail behind the tip, so a shot straight up (heading -90°) is drawn
				// unrotated.
				canvas.rotate((float) (90 + Math.toDegrees(arrows.get(i).heading)), arrows.get(i).x, arrows.get(i).y);
				// Scales with height on screen for depth: at y = 500 the arrow is full size, at y
				// = 250 half size.
				canvas.scale(0.002f * arrows.get(i).y, 0.002f * arrows.get(i).y, arrows.get(i).x, arrows.get(i).y);

				// Filled shaft, then the same rectangle outlined in black; 0.4% of width wide and
				// 10% long.
				arrowPaint.setStyle(Paint.Style.FILL);
				arrowPaint.setColor(getResources().getColor(R.color.lightbrown));
				canvas.drawRect(arrows.get(i).x - 0.002f * screenWidth, arrows.get(i).y,
						arrows.get(i).x + 0.002f * screenWidth, arrows.get(i).y + 0.1f * screenWidth, arrowPaint);

				arrowPaint.setStyle(Paint.Style.STROKE);
				arrowPaint.setColor(getResources().getColor(R.color.black));
				canvas.drawRect(arrows.get(i).x - 0.002f * screenWidth, arrows.get(i).y,
						arrows.get(i).x + 0.002f * screenWidth, arrows.get(i).y + 0.1f * screenWidth, arrowPaint);

				canvas.restore();
			}
		}

		for (int i = 0; i < arrows.size(); i++) {
			if (arrows.get(i).hit) {

				if (arrows.get(i).hitEffectTimer > 0) {
					// The hit effect counts down from 240 by 4 per frame, 60 frames in all. The
					// start value must stay a multiple of 4 or the hitEffectTimer == 0 check below
					// never matches and the number sound is skipped.
					arrows.get(i).hitEffectTimer -= 4;

					// Ten particles at 36° intervals fly outward; at a width of 1080, spread 5 and
					// timer 120 each sits 0.108 × 5 × 120 = 64.8 px from the arrow.
					for (int j = 0; j < 10; j++) {
						particlePaint.setColor(j % 2 == 0 ? getResources().getColor(R.color.cloud) : getResources().getColor(R.color.white));
						// setColor above makes the paint opaque again, so the fade applies only in
						// the second half, alpha falling with the timer from 116 to 0.
						if (arrows.get(i).hitEffectTimer < 120) {
							particlePaint.setAlpha(arrows.get(i).hitEffectTimer);
						}

						double degree = Math.toRadians(j * 36);
						float particleX = (float) (arrows.get(i).x + 0.0001f * screenWidth * arrows.get(i).spreadFactors[j] * (240 - arrows.get(i).hitEffectTimer) * Math.cos(degree));
						float particleY = (float) (arrows.get(i).y + 0.0001f * screenWidth * arrows.get(i).spreadFactors[j] * (240 - arrows.get(i).hitEffectTimer) * Math.sin(degree));
						canvas.drawRect(particleX, particleY, particleX + 10f, particleY + 10f, particlePaint);
					}

					textFillPaint.setColor(getResources().getColor(R.color.white));
					textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 3f);
					textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 3f);
					textStrokePaint.setTextAlign(Paint.Align.CENTER);
					textFillPaint.setTextAlign(Paint.Align.CENTER);
					textBuilder.setLength(0);
					textBuilder.append(arrows.get(i).ringValue);
					// The score number rises with the effect, about 78 px by its end at a width of
					// 1080; stroke first, then fill over it.
					canvas.drawText(textBuilder.toString(), arrows.get(i).x, arrows.get(i).y - 0.0003f * screenWidth * (240 - arrows.get(i).hitEffectTimer), textStrokePaint);
					canvas.drawText(textBuilder.toString(), arrows.get(i).x, arrows.get(i).y - 0.0003f * screenWidth * (240 - arrows.get(i).hitEffectTimer), textFillPaint);

					// Reached exactly once per hit, so the spoken number plays a single time as
					// the effect ends.
					if (arrows.get(i).hitEffectTimer == 0) {
						// play sound
						soundPool.play(numberSoundIds[arrows.get(i).ringValue - 1], 1, 1, 0, 0, 1);
					}
				}
			}
		}
	}


	void drawBackground(Canvas canvas) {
		// Covers the whole clipped canvas, clearing the previous frame.
		canvas.drawPaint(backgroundPaint);
	}


	void drawHud(Canvas canvas) {

		barBackgroundPaint.setColor(getResources().getColor(R.color.cloud));
		barBackgroundPaint.setStyle(Paint.Style.FILL);
		barBackgroundPaint.setAlpha(200);
		canvas.drawRect(0, 0, screenWidth, 1.3f * getResources().getDimensionPixelSize(R.dimen.myFontSize), barBackgroundPaint);
		// Progress bar spans the goal fraction of the width: 15 of 30 fills half the screen.
		canvas.drawRect(0, 0, screenWidth * ((float) totalScore / goalScore), 1.3f * getResources().getDimensionPixelSize(R.dimen.myFontSize), progressPaint);


		textFillPaint.setColor(getResources().getColor(R.color.black));
		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.9f);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.9f);
		textStrokePaint.setTextAlign(Paint.Align.CENTER);
		textFillPaint.setTextAlign(Paint.Align.CENTER);
		textBuilder.setLength(0);
		textBuilder.append(totalScore).append(" / ").append(goalScore);
		canvas.drawText(textBuilder.toString(), screenWidth / 2f, 1f * getResources().getDimensionPixelSize(R.dimen.myFontSize), textFillPaint);


		textFillPaint.setColor(getResources().getColor(R.color.white));
		textStrokePaint.setTextAlign(Paint.Align.RIGHT);
		textFillPaint.setTextAlign(Paint.Align.RIGHT);
		textBuilder.setLength(0);
		// Stage label right-aligned at 95% of width, below the bar.
		textBuilder.append(appContext.getString(R.string.stage)).append(" ").append(MainActivity.savedData.level);
		canvas.drawText(textBuilder.toString(), 0.95f * screenWidth, 2.6f * getResources().getDimensionPixelSize(R.dimen.myFontSize), textStrokePaint);
		canvas.drawText(textBuilder.toString(), 0.95f * screenWidth, 2.6f * getResources().getDimensionPixelSize(R.dimen.myFontSize), textFillPaint);


		// Dark translucent panel behind the all-time ring statistics at the bottom left.
		canvas.drawRect(0.02f * screenWidth, screenHeight - 12f * getResources().getDimensionPixelSize(R.dimen.myFontSize),
				0.4f * screenWidth, 0.99f * screenHeight, scorePanelPaint);

		// Sum of saved hits over all ten rings, the base for the percentages.
		int scoreTotal = 0;
		for (int i = 0; i < 10; i++) {
			scoreTotal += MainActivity.savedData.score[i];
		}

		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.7f);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.7f);
		textStrokePaint.setTextAlign(Paint.Align.LEFT);
		textFillPaint.setTextAlign(Paint.Align.LEFT);
		for (int i = 0; i < 10; i++) {

			// Rings 8 to 10 get red 196, 224 and 252 with green 215; the rest are white.
			if (i >= 7) {
				textFillPaint.setARGB(255, 28 * i, 215, 0);
			} else {
				textFillPaint.setColor(getResources().getColor(R.color.white));
			}

			textBuilder.setLength(0);

			// Circled digit 1 to 10 for rings i = 0 to 9, then count and share; with no saved hits
			// the share is written as 0 to avoid dividing by zero.
			textBuilder.append(
					i == 9 ? "⑩" : i == 8 ? "⑨" : i == 7 ? "⑧" : i == 6 ? "⑦" : i == 5 ? "⑥" : i == 4 ? "⑤" : i == 3 ? "④" : i == 2 ? "③" : i == 1 ? "②" : "①")
					.append(": ").append(MainActivity.savedData.score[i]).append(" (")
					.append(scoreTotal == 0 ? "0" : String.format("%.1f", 100f * MainActivity.savedData.score[i] / scoreTotal))
					.append("%)");
			// Rows stack upward from the bottom, 1.1 font heights apart, so ring 1 is lowest and
			// ring 10 highest.
			canvas.drawText(textBuilder.toString(), 0.05f * screenWidth,
					screenHeight - 1f * getResources().getDimensionPixelSize(R.dimen.myFontSize) * (1f + i * 1.1f), textFillPaint);
		}


		// Runs for the 100 frames after checkStageComplete sets the timer.
		if (stageClearTimer > 0) {

			textFillPaint.setColor(getResources().getColor(R.color.sunflower));
			textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2f);
			textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 2f);
			textStrokePaint.setTextAlign(Paint.Align.CENTER);
			textFillPaint.setTextAlign(Paint.Align.CENTER);
			textBuilder.setLength(0);
			textBuilder.append(appContext.getString(R.string.stage_clear));
			canvas.drawText(textBuilder.toString(), screenWidth / 2f, screenHeight / 2f, textStrokePaint);
			canvas.drawText(textBuilder.toString(), screenWidth / 2f, screenHeight / 2f, textFillPaint);


			// Each of the ten stars bursts into 30 squares at 12° spacing, moving out 1% of width
			// per frame elapsed, and fading in the last 50 frames.
			for (int i = 0; i < starPositions.length; i++) {
				for (int j = 0; j < 30; j++) {
					particlePaint.setColor(j % 2 == 0 ? getResources().getColor(R.color.yellow) : getResources().getColor(R.color.white));
					if (stageClearTimer < 50) {
						particlePaint.setAlpha(stageClearTimer);
					}

					double degree = Math.toRadians(j * 12);
					float particleX = (float) (starPositions[i].x + 0.01f * screenWidth * (100 - stageClearTimer) * Math.cos(degree));
					float particleY = (float) (starPositions[i].y + 0.01f * screenWidth * (100 - stageClearTimer) * Math.sin(degree));

					canvas.drawRect(particleX, particleY, particleX + 30f, particleY + 30f, particlePaint);
				}
			}


			// Counted down here, so the effect lasts 100 drawn frames.
			stageClearTimer--;

			// On the last frame the next stage starts: score cleared, reticle and launch origin
			// reset, arrows removed, and a new target and stars placed; this runs inside the game
			// thread's lock.
			if (stageClearTimer == 0) {
				totalScore = 0;

				aimPoint.x = screenWidth * 0.7f;
				aimPoint.y = screenHeight * 0.7f;
				resetAim();
				clearArrows();
				spawnTarget();
				initStars();
			}
		}

	}

	void drawAim(Canvas canvas) {
		// draw aim
		canvas.save();

		// Spins faster the further the bow is drawn: at 0.7 the reticle turns 3° per frame;
		// undrawn (1.0) it does not turn.
		canvas.rotate(spin, aimPoint.x, aimPoint.y);
		spin = (spin + (1f - pullStrength) * 10f) % 360f;
		// The reticle shrinks with pullStrength and turns red once it is at or below 0.7, the draw
		// needed to fire.
		canvas.scale(pullStrength, pullStrength, aimPoint.x, aimPoint.y);
		aimPaint.setColor(pullStrength <= 0.7f ? getResources().getColor(R.color.red) : getResources().getColor(R.color.black));
		aimPaint.setStrokeWidth(screenWidth * 0.004f);
		canvas.drawLine(aimPoint.x - screenWidth * 0.1f, aimPoint.y, aimPoint.x + screenWidth * 0.1f, aimPoint.y, aimPaint);
		canvas.drawLine(aimPoint.x, aimPoint.y - screenWidth * 0.1f, aimPoint.x, aimPoint.y + screenWidth * 0.1f, aimPaint);
		aimPaint.setColor(getResources().getColor(R.color.black));
		aimPaint.setStrokeWidth(screenWidth * 0.015f);
		canvas.drawCircle(aimPoint.x, aimPoint.y, screenWidth * 0.1f, aimPaint);
		aimPaint.setColor(pullStrength <= 0.7f ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
		aimPaint.setStrokeWidth(screenWidth * 0.01f);
		canvas.drawCircle(aimPoint.x, aimPoint.y, screenWidth * 0.1f, aimPaint);
		// Once ACTION_DOWN lowers the strength below 1, each frame takes another 0.01 until it is
		// at or below 0.7, about 30 frames; at exactly 1 the bow stays undrawn.
		if (pullStrength > 0.7f && pullStrength < 1f) {
			pullStrength -= 0.01f;
		}
		canvas.restore();


		// Countdown shown centred just above the reticle.
		if (timeText != null) {
			textFillPaint.setColor(getResources().getColor(R.color.white));
			textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.9f);
			textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize) * 0.9f);
			textStrokePaint.setTextAlign(Paint.Align.CENTER);
			textFillPaint.setTextAlign(Paint.Align.CENTER);
			textBuilder.setLength(0);
			textBuilder.append(timeText);
			canvas.drawText(textBuilder.toString(), aimPoint.x, aimPoint.y - screenWidth * 0.1f, textStrokePaint);
			canvas.drawText(textBuilder.toString(), aimPoint.x, aimPoint.y - screenWidth * 0.1f, textFillPaint);
		}
	}

	float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/**
	 * Target centre lies between 20% and 40% of the height, radius proportional to that height:
	 * with a height of 1920 and width of 1080, posY 500 gives radius 108. posX keeps the whole
	 * target on screen horizontally.
	 */
	public void spawnTarget() {
		target = new Vector3();
		target.posY = (0.2f * screenHeight) + random.nextInt((int) (0.2f * screenHeight));
		target.radius = 0.0002f * screenWidth * target.posY;
		target.posX = target.radius + random.nextInt((int) (screenWidth - 2f * target.radius));
	}


	public void clearArrows() {
		arrows.clear();
	}

	public void resetAim() {
		// restart aim
		aim = new Position();
		// Arrows launch from the bottom centre, 95% of the way down.
		aim.offsetX = screenWidth * 0.5f;
		aim.offsetY = screenHeight * 0.95f;
		aim.angle = 0;
	}


	/**
	 * Must run after the screen size is known, since stroke widths and the background gradient
	 * depend on it.
	 */
	void initPaints() {

		Typeface tf = IntroActivity.typeface;

		// Text fill paint
		textFillPaint = new Paint();
		textFillPaint.setAntiAlias(true);
		textFillPaint.setColor(getResources().getColor(R.color.white));
		textFillPaint.setTypeface(tf);
		textFillPaint.setTextAlign(Paint.Align.CENTER);
		textFillPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));

		// Text stroke paint
		textStrokePaint = new Paint();
		textStrokePaint.setAntiAlias(true);
		textStrokePaint.setColor(getResources().getColor(R.color.black));
		textStrokePaint.setTypeface(tf);
		textStrokePaint.setTextAlign(Paint.Align.CENTER);
		textStrokePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myFontSize));
		textStrokePaint.setStyle(Paint.Style.STROKE);
		textStrokePaint.setStrokeWidth(screenWidth * 0.005f);

		// progress paint
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(getResources().getColor(R.color.gold));
		progressPaint.setAlpha(200);

		// bar bg paint
		barBackgroundPaint = new Paint();
		barBackgroundPaint.setAntiAlias(true);


		// Background paint
		backgroundPaint = new Paint();
		// Same stage colour choice as checkStageComplete, so a resumed level gets its own colour.
		backgroundPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.parseColor(stageColors[MainActivity.savedData.level % stageColors.length]), Color.WHITE, Shader.TileMode.CLAMP));

		// particle paint
		particlePaint = new Paint();
		particlePaint.setAntiAlias(true);

		// target paint
		targetPaint = new Paint();
		targetPaint.setAntiAlias(true);
		targetPaint.setStrokeWidth(screenWidth * 0.002f);

		// aim paint
		aimPaint = new Paint();
		aimPaint.setAntiAlias(true);
		aimPaint.setStyle(Paint.Style.STROKE);

		// score panel paint
		scorePanelPaint = new Paint();
		scorePanelPaint.setAntiAlias(true);
		scorePanelPaint.setARGB(128, 30, 30, 30);

		// arrow paint
		arrowPaint = new Paint();
		arrowPaint.setAntiAlias(true);
	}

	/**
	 * Ten random points anywhere on screen, used as centres of the stage clear bursts.
	 */
	public void initStars() {
		for (int i = 0; i < starPositions.length; i++) {
			// stars data for stage clear
			starPositions[i] = new Point();
			starPositions[i].x = random.nextInt(screenWidth);
			starPositions[i].y = random.nextInt(screenHeight);
		}
	}

	/**
	 * True when two circles of the given radii overlap, using a strict comparison.
	 */
	boolean isHitting(float objSize1, float objX1, float objY1, float objSize2, float objX2, float objY2) {
		return (distance(objX1, objY1, objX2, objY2) < objSize1 + objSize2);
	}

	// Game Play Controller
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				touchDownX = event.getX();
				touchDownY = event.getY();

				// Remembered so later moves only steer while the same pointer is first.
				pointerId = event.getPointerId(0);

				// bending the bow
				if (pullStrength == 1f) {
					// Starting at 0.99 lets drawAim keep drawing the bow; a second press while
					// drawing leaves the draw and countdown as they are.
					pullStrength -= 0.01f;

					if (timer != null) {
						timer.cancel();
					}
					// If the finger is still down after 20 seconds, onFinish releases the arrow.
					startTimer(20000);
				}

				break;

			case MotionEvent.ACTION_MOVE:

				if (pointerId == event.getPointerId(0)) {
					// world velocity
					double degree = Math.atan2(event.getY() - touchDownY, event.getX() - touchDownX);
					velocityX = distance(touchDownX, touchDownY, event.getX(), event.getY()) * Math.cos(degree) * 0.02f;
					velocityY = distance(touchDownX, touchDownY, event.getX(), event.getY()) * Math.sin(degree) * 0.02f;
				} else {
					velocityX = 0;
					velocityY = 0;
				}

				break;

			case MotionEvent.ACTION_UP:

				// Release cancels the countdown so onFinish cannot fire a second arrow.
				timeText = null;
				timeLeft = -1;
				if (timer != null) {
					timer.cancel();
				}

				// The game thread moves arrows and the aim under the holder's lock.
				synchronized (holder) {
					// release the arrow (zero-out the aim scale)
					if (pullStrength <= 0.7f) {
						// A release before the draw reaches 0.7 fires nothing and just resets the
						// bow.
						shootArrow();
						soundPool.play(shotSoundId, 1, 1, 0, 0, 1);
					}

					pullStrength = 1f;
					spin = 0;

					// The aim returns to its rest point at 70% of width and height.
					aimPoint.x = screenWidth * 0.7f;
					aimPoint.y = screenHeight * 0.7f;

					velocityX = 0;
					velocityY = 0;
				}

				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		screenWidth = getWidth();
		screenHeight = getHeight();
	}


	/**
	 * Waits in the background, then builds the game on the UI thread.
	 */
	public class StartupTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {


		}

		@Override
		protected Void doInBackground(Void... params) {

			// wait until the intro reports three events, at most ten seconds
			if (MainActivity.running && !gameReady) {
				int waitTime = 0;
				// The loop sleeps before its first test, so startup always takes at least one
				// second and at most ten.
				do {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					waitTime++;
				} while (IntroActivity.adEventCount != 3 && waitTime != 10);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void args) {

			// load the level data
			if (MainActivity.running && !gameReady) {

				// init the touch position
				aimPoint.x = screenWidth * 0.7f;
				aimPoint.y = screenHeight * 0.7f;

				// initialize world
				initPaints();
				resetAim();
				clearArrows();
				spawnTarget();
				initStars();

				// everything is ready to go
				gameReady = true;

				// hide the loading view
				MainActivity.loadingView.setVisibility(View.INVISIBLE);
			}
		}
	}

	// constantly refresh the screen
	@Override
	public void run() {
		// Runs until MainActivity.running turns false; frames are skipped while not ready, paused
		// or without a valid surface.
		while (MainActivity.running) {
			//Main game loop
			Canvas canvas = null;
			try {
				if (gameReady && !paused && holder.getSurface().isValid()) {
					// Uses the hardware canvas on API 26 and later.
					canvas = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? holder.lockHardwareCanvas() : holder.lockCanvas();

					synchronized (holder) {

						// Angle is taken before the aim point moves, so shots follow the previous
						// frame's aim; arrows move before hit tests so hits use new positions.
						updateAim();
						moveAimPoint();
						moveArrows();
						checkHits();

						if (canvas != null) {
							drawFrame(canvas);
						}
					}
				}
			} catch (Exception e) {
				// An exception in one frame is printed and the loop carries on.
				e.printStackTrace();
			} finally {
				// The canvas is posted only if one was locked.
				if (canvas != null && holder.getSurface().isValid()) {
					holder.unlockCanvasAndPost(canvas);
				}
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void updateAim() {
		// move aim angle accordingly
		aim.angle = Math.atan2(aimPoint.y - aim.offsetY, aimPoint.x - aim.offsetX);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

		// Zero sizes are ignored, keeping the last good size.
		if (width > 0 && height > 0) {

			screenWidth = width;
			screenHeight = height;
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Only the first surface starts the game; later surfaces reuse the running thread.
		if (needsStartup) {
			new StartupTask().execute();

			gameThread = new Thread(this);
			// start the game loop
			gameThread.start();

			needsStartup = false;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}


	public void moveAimPoint() {

		// The aim point is clamped to the screen on each axis.
		aimPoint.x += velocityX;
		if (aimPoint.x < 0) {
			aimPoint.x = 0;
		} else if (aimPoint.x > screenWidth) {
			aimPoint.x = screenWidth;
		}

		aimPoint.y += velocityY;
		if (aimPoint.y < 0) {
			aimPoint.y = 0;
		} else if (aimPoint.y > screenHeight) {
			aimPoint.y = screenHeight;
		}
	}


	/**
	 * Each axis advances by its step until the next step would carry it farther from the launch
	 * origin than its destination, then snaps to the destination. Example: origin y 1824,
	 * destination y 700, step -30: at y 710 the next value 680 lies 1144 away against 1124, so y
	 * becomes 700. The axes snap independently, and a landed arrow stays put.
	 */
	public void moveArrows() {
		for (int i = 0; i < arrows.size(); i++) {
			if (!arrows.get(i).hit) {
				// proj shooting physics
				arrows.get(i).x = Math.abs(arrows.get(i).x + arrows.get(i).stepX - aim.offsetX) < Math.abs(arrows.get(i).destinationX - aim.offsetX) ?
						arrows.get(i).x + arrows.get(i).stepX : arrows.get(i).destinationX;
				arrows.get(i).y = Math.abs(arrows.get(i).y + arrows.get(i).stepY - aim.offsetY) < Math.abs(arrows.get(i).destinationY - aim.offsetY) ?
						arrows.get(i).y + arrows.get(i).stepY : arrows.get(i).destinationY;
			}
		}
	}

	// game rendering
	public void drawFrame(Canvas canvas) {
		canvas.save();

		// start screen shake
		if (shakeAmount > 0) {
			// Random offset within half the shake amount in each direction.
			canvas.translate((random.nextFloat() - 0.5f) * shakeAmount, (random.nextFloat() - 0.5f) * shakeAmount);
			shakeAmount--;
		}

		// clip the canvas to remove the shaking artifacts
		canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.INTERSECT);

		drawBackground(canvas);
		drawTarget(canvas);
		drawArrows(canvas);
		drawAim(canvas);

		canvas.restore();

		// Hud not affected by shakes
		drawHud(canvas);
	}

	public void startTimer(long aimTime) {
		// Ticks every 10 ms on the thread that created the timer.
		timer = new CountDownTimer(aimTime, 10) {
			@Override
			public void onTick(long millisUntilFinished) {
				timeLeft = millisUntilFinished;

				// Seconds and hundredths: 12345 ms left shows as 12:34.
				int seconds = (int) (millisUntilFinished % 60000 / 1000);
				int milliseconds = (int) (millisUntilFinished % 1000 / 10);

				String timeCount = String.format("%02d", seconds);
				String timeMillis = String.format("%02d", milliseconds);
				timeText = timeCount + ":" + timeMillis;
			}

			@Override
			public void onFinish() {
				// While paused, nothing is released or reset.
				if (!paused) {

					timeText = null;
					timeLeft = -1;

					// Released under the game thread's lock, as on ACTION_UP.
					synchronized (holder) {
						// release the arrow (zero-out the aim data)
						if (pullStrength <= 0.7f) {
							shootArrow();
							soundPool.play(shotSoundId, 1, 1, 0, 0, 1);
						}

						pullStrength = 1f;
						spin = 0;

						aimPoint.x = screenWidth * 0.7f;
						aimPoint.y = screenHeight * 0.7f;

						velocityX = 0;
						velocityY = 0;
					}
				}
			}
		};
		timer.start();
	}

	void loadSounds() {

		// ambient music
		ambientPlayer = MediaPlayer.create(appContext, R.raw.ambient_bongos);
		// Ambient music loops at 30% volume.
		ambientPlayer.setVolume(0.3f, 0.3f);
		ambientPlayer.setLooping(true);
		ambientPlayer.start();


		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		// shot
		shotSoundId = soundPool.load(appContext, R.raw.shot, 1);

		// hit
		hitSoundId = soundPool.load(appContext, R.raw.hit, 1);

		// numbers
		numberSoundIds = new int[10];
		// Indexed by ring value minus one: entry 0 is ring 1, entry 9 ring 10.
		numberSoundIds[0] = soundPool.load(appContext, R.raw.one, 1);
		numberSoundIds[1] = soundPool.load(appContext, R.raw.two, 1);
		numberSoundIds[2] = soundPool.load(appContext, R.raw.three, 1);
		numberSoundIds[3] = soundPool.load(appContext, R.raw.four, 1);
		numberSoundIds[4] = soundPool.load(appContext, R.raw.five, 1);
		numberSoundIds[5] = soundPool.load(appContext, R.raw.six, 1);
		numberSoundIds[6] = soundPool.load(appContext, R.raw.seven, 1);
		numberSoundIds[7] = soundPool.load(appContext, R.raw.eight, 1);
		numberSoundIds[8] = soundPool.load(appContext, R.raw.nine, 1);
		numberSoundIds[9] = soundPool.load(appContext, R.raw.ten, 1);

		// complete
		stageCompleteSoundId = soundPool.load(appContext, R.raw.complete, 1);
	}
}
