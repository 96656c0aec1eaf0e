package com.zallabex.zmnmodule.log.constant;

import com.zallabex.zmnmodule.utils.constant.AppConstant;

/**
 * Request codes of activities started for a result from the main screen.
 */
public class RequestCodes {
	/** Back from the team cards screen (started from the me tab): the own card is connected again. */
	public static final int DEVICE_CONNECT = AppConstant.TEAM_ACTIVITY_BACK;
	/** The QR scanner (200 scanned, 201 manual entry, 202 Bluetooth search). */
	public static final int SCAN_CARD = 0;
	/** The Bluetooth search list (extra "mac"). */
	public static final int SEARCH_CARD = 2;
}
