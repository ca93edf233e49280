package com.alrotra.archery;

/**
 * Mutable game holder; scores has ten slots, like SavedData.score.
 */
public class GameState {
	float aimX;
	float aimY;
	float angle;
	float power;
	float gravity;
	float speed;
	int lives;
	boolean finished;
	int score = 0;
	double elapsedTime;
	int[] scores = new int[10];
}
