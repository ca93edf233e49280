package com.alrotra.archery;

/**
 * Plain data: an x/y offset plus an angle in radians.
 */
public class Position {
	float offsetX;
	float offsetY;
	double angle;
}
