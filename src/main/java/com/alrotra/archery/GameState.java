package com.alrotra.archery;

/**
 * One arrow: where it is, where it flies to, its per-frame step and heading, and once it hits,
 * its ring value and the countdown of its hit effect. spreadFactors has one slot per particle.
 */
public class GameState {
	float x;
	float y;
	float destinationX;
	float destinationY;
	float stepX;
	float stepY;
	int ringValue;
	boolean hit;
	int hitEffectTimer = 0;
	double heading;
	int[] spreadFactors = new int[10];
}
