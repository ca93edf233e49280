package com.alrotra.archery;

/**
 * Plain data: an x/y offset plus a duration.
 */
public class Position {
	float offsetX;
	float offsetY;
	double duration;
}
