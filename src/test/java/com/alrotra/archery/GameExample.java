/*
 * Runs the whole start through GameHost, lets 30 more frames post, writes the bitmap the game
 * draws into as a PNG, and then stops the game's loops.
 */
package com.alrotra.archery;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the game as a player does and writes its screen to target/screen.png:
 * mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GameHost.SurfaceShadow.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class GameExample {

	@Test
	public void play() throws Exception {
		GameHost.Holder holder = GameHost.startGame();
		GameHost.waitFrames(holder, 30);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// Locked on the holder while compress reads the pixels, as every read of screen in
			// these tests is.
			synchronized (holder) {
				assertTrue(holder.screen.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out));
			}
		}
		GameHost.stop();
	}
}
