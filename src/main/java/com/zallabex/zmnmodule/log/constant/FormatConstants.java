package com.zallabex.zmnmodule.log.constant;

/**
 * Display formats.
 */
public class FormatConstants {
	/** Coordinate display mode of the main screen (1 decimal degrees, 2 degrees+minutes, 3 DMS). */
	public static final int COORDINATE_FORMAT = 3;
}
