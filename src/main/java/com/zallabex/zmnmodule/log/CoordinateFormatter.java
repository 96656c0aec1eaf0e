/*
 * Turns a decimal-degree value into text in one of three forms, chosen by a mode code:
 * degrees-minutes-seconds, degrees with decimal minutes, or the plain number. The mode-3 branch of
 * formatCoordinate does the same arithmetic as toDegreeMinuteSecond.
 */
package com.zallabex.zmnmodule.log;

import java.text.DecimalFormat;

public class CoordinateFormatter {

    public static String toDegreeMinuteSecond(double coordinate) {
        // 取得度数
        int degree = (int) coordinate;
        // The integer cast truncates toward zero, so the fraction is split off for both signs. For
        // example, 12.5125 gives degree 12, minutes 30.75, minute 30 and seconds about 45, printed
        // as 12°30'45.00".
        double minutesTemp = (coordinate - (double) degree) * 60d;
        // 取得分钟
        int minute = (int) minutesTemp;
        Double secondTemp = (minutesTemp - (double) minute) * 60;
        // 取得秒数
        String second = String.format("%.2f", Math.abs(secondTemp));
        // Between -1 and 0 the degree truncates to 0, which loses the sign, so a "-" is prefixed.
        // For -0.5: degree 0, minute -30, printed as -0°30'0.00".
        return (coordinate < 0 && degree == 0 ? "-" : "") + degree + "°" + Math.abs(minute) + "\'" + second + "\"";
    }

    public static String formatCoordinate(double coord, int coordMode) {
        if (coordMode == 3) {
            // DMS
            // 取得度数
            int degree = (int) coord;
            double minutesTemp = (coord - (double) degree) * 60d;
            // 取得分钟
            int minute = (int) minutesTemp;
            Double secondTemp = (minutesTemp - (double) minute) * 60;
            // 取得秒数
            String second = String.format("%.2f", Math.abs(secondTemp));
            return (coord < 0 && degree == 0 ? "-" : "") + degree + "°" + Math.abs(minute) + "\'" + second + "\"";
        } else if (coordMode == 2) {
            // DMM
            DecimalFormat decimalFormat = new DecimalFormat(".##");
            // The number is split at the decimal point of its string form, and the fraction digits
            // are read back as 0.xxx and multiplied by 60. For example, 12.25 gives "12" and 15,
            // printed as 12°15′.
            String coordAll = coord + "";
            String degreeStr = coordAll.split("\\.")[0];
            String temp = "0." + (coordAll.split("\\.")[1] + "");
            Double minute = Double.parseDouble(temp) * 60;
            String strMmm = degreeStr + "°" + decimalFormat.format(minute) + "′";
            return strMmm;
        } else {
            // Any mode other than 2 or 3 returns the plain Double.toString text.
            return coord + "";
        }
    }
}
