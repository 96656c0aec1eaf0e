package com.zallabex.zmnmodule.log;

/**
 * Coordinate helpers.
 */
public class CoordinateUtils {
	/** Rounds a degree value to 6 decimals (about 0.1 m). */
	public static double normalize(double value) {
		return Math.round(value * 1000000.0) / 1000000.0;
	}
}
