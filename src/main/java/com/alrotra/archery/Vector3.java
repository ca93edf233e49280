package com.alrotra.archery;

/**
 * Plain mutable 3D position with package-private float fields.
 */
public class Vector3 {
	float posX, posY, posZ;
}
