package com.zallabex.zmnmodule.log.constant;

/**
 * Request codes of activities started for a result from the main screen.
 */
public class RequestCodes {
	/** Patrol card connected through the scanner / Bluetooth search. */
	public static final int DEVICE_CONNECT = 202;
}
