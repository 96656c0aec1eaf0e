/*
 * Phone helpers for validating mainland mobile and landline numbers and recognising the numbers
 * 110, 120 and 119. sendEmergencySms composes a distress SMS from the UserSession login name, the
 * LocationProvider coordinates and the current time, and sends it to every valid mobile number in
 * a comma- or semicolon-separated list. The call methods start an ACTION_CALL intent, which dials
 * immediately and requires the CALL_PHONE permission. The remaining helpers check SIM state,
 * format coordinates and timestamps, and test numeric text.
 */
package com.zallabex.zmnmodule.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginInfo;

import com.zallabex.zmnmodule.core.status.LocationProvider;
import com.zallabex.zmnmodule.login.UserSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {
    public static String defaultValue = "";

    /**
     * The length is checked before the regex, so the input must be exactly 11 digits starting with
     * 1 followed by 3–9. For example, an 11-digit string starting "13" passes, while one starting
     * "12" fails. A null argument throws.
     */
    public static boolean isMobilePhone(String mobiles) {
        if (mobiles.length() != 11) {
            return false;
        } else {
            Pattern pattern = Pattern.compile("^1[3-9]\\d{9}$");
            Matcher m = pattern.matcher(mobiles);
            return m.matches();
        }
    }

    /**
     * Strings longer than 9 characters must be an area code (0 plus 2–3 digits), an optional
     * hyphen and 7–8 digits; for example, "010-12345678" matches. Shorter strings must be 7–8
     * digits not starting with 0.
     */
    public static boolean isPhoneNumber(String phone) {
        Pattern pattern = Pattern.compile("^0\\d{2,3}-?\\d{7,8}$");
        Pattern p = Pattern.compile("^[1-9]\\d{6,7}$");
        if (phone.length() > 9) {
            Matcher m = pattern.matcher(phone);
            return m.matches();
        } else {
            Matcher m = p.matcher(phone);
            return m.matches();
        }
    }

    public static boolean isEmergencyNumber(String phone) {
        // isEmpty also treats the literal text "null" as empty.
        if (PhoneUtils.isEmpty(phone)) {
            return false;
        }
        if (phone.equals("110")) {
            return true;
        } else if (phone.equals("120")) {
            return true;
        } else if (phone.equals("119")) {
            return true;
        }
        return false;
    }

    /**
     * 发送短信
     */
    public static boolean sendEmergencySms(String phoneNumbers) {
        // 未取得登录信息时以传入的号码串作为名称
        String loginName = phoneNumbers;
        LoginInfo loginInfo = UserSession.getInstance().getUser();
        if (loginInfo != null) {
            loginName = loginInfo.getUserName();
        }
        double lat = LocationProvider.getInstance().getLatitude();
        double lon = LocationProvider.getInstance().getLongitude();
        String message = "" + loginName + ",遇到危险，申请求救，";
        // The position is included only when at least one coordinate is positive, so a fix of 0,0
        // or one with both values negative is left out.
        if (lat > 0 || lon > 0) {
            message = message + "当前位置：(" + lat + "," + lon + ")，申请时间：" + formatDate(1);
        } else {
            message = message + "申请时间：" + formatDate(1);
        }

        boolean sent = false;
        // The empty check comes after the message is built, so the session and location are read
        // even when nothing is sent.
        if (PhoneUtils.isEmpty(phoneNumbers)) {
            return false;
        } else {
            // Commas are normalised to semicolons so both separators work; for example, "a,b;c"
            // splits into three entries.
            if (phoneNumbers.contains(",")) {
                phoneNumbers = phoneNumbers.replace(",", ";");
            }
            String[] mobilePhoneNumber = phoneNumbers.split(";");
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits long text into parts that each fit one SMS. Every part goes to
            // every entry that passes isMobilePhone, and invalid entries are skipped silently.
            List<String> contents = smsManager.divideMessage(message);

            if (mobilePhoneNumber != null && mobilePhoneNumber.length > 0) {
                for (int i = 0; i < mobilePhoneNumber.length; i++) {
                    for (String sms : contents) {
                        if (PhoneUtils.isMobilePhone(mobilePhoneNumber[i])) {
                            smsManager.sendTextMessage(mobilePhoneNumber[i], null,
                                    sms, null, null);
                            // true only means at least one part was handed to SmsManager; with
                            // null sent and delivery intents, no delivery result is reported.
                            sent = true;
                        }
                    }
                }
            }
        }
        return sent;
    }

    public static boolean isEmpty(String land) {
        if (land == null || land.equals("") || land.equals("null")) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only for SIM_STATE_READY. Any exception while querying the service is logged
     * and yields false.
     */
    public static boolean isSimReady(Context mContext) {
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            return TelephonyManager.SIM_STATE_READY == tm.getSimState();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("判断SIM卡是否可用出错", e.getMessage());
            return false;
        }
    }

    /**
     * 呼叫紧急电话
     */
    public static boolean callEmergency(Context context, String phone) {
        // Only 110, 120 and 119 are dialled. Any other number, including a valid one, returns
        // false without starting a call.
        if (isEmergencyNumber(phone)) {
            context.startActivity(
                    new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
            return true;
        }
        return false;
    }

    public static boolean callNumber(Context context, String phone) {
        if (!isEmpty(phone)) {
            // The number must pass either the mobile check or the landline check before it is
            // dialled.
            if (isMobilePhone(phone) || isPhoneNumber(phone)) {
                context.startActivity(
                        new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
                return true;
            }
        }
        return false;
    }

    public static String formatCoordinate(double coordinate) {
        // new BigDecimal(double) keeps the exact binary value, which is then cut to 7 decimals.
        // For example, 116.4 gives "116.4000000". HALF_DOWN only differs from other rounding modes
        // on an exact tie at the eighth decimal.
        BigDecimal db = new BigDecimal(coordinate);
        db = db.setScale(7, RoundingMode.HALF_DOWN);
        return db.toString();
    }

    /**
     * Style 1 and unknown styles give "yyyy-MM-dd HH:mm:ss", and style 2 gives the date only.
     * Styles 3–5 use an empty pattern, which formats to an empty string. Each call creates its own
     * formatter, using the default locale and time zone.
     */
    public static String formatDate(int dateStyle) {
        Date date = new Date();
        SimpleDateFormat sdf = null;
        switch (dateStyle) {
            case 1:
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                break;
            case 2:
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                break;
            case 3:
                sdf = new SimpleDateFormat("");
                break;
            case 4:
                sdf = new SimpleDateFormat("");
                break;
            case 5:
                sdf = new SimpleDateFormat("");
                break;
            default:
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                break;
        }
        return sdf.format(date);
    }

    /**
     * Accepts anything Double.parseDouble accepts, such as "1e3", " 12 " with surrounding spaces,
     * or "NaN". Null and unparsable text are caught and give false.
     */
    public static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
