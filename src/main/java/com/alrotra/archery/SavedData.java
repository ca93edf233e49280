/*
 * Serializable save record with ten score slots and a level starting at 1; its fixed
 * serialVersionUID keeps saved files readable.
 */
package com.alrotra.archery;

import java.io.Serializable;

public class SavedData implements Serializable {
	
	private static final long serialVersionUID = 5701268507497883972L;
	
	int[] score = new int[10];
	int level = 1;
}
