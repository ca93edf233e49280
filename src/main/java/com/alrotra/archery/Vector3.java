package com.alrotra.archery;

/**
 * A circle: its centre and radius, as package-private floats.
 */
public class Vector3 {
	float posX, posY, radius;
}
