/*
 * Parses text made of up to two halves joined by a full-width "！", and splits each half on a
 * full-width "～". For example, "a～b！c～d" gives a, b, c and d. encode rebuilds the same text.
 */
package cn.dradavo.mapzone.query.pair;

import android.text.TextUtils;

public class Pair {

	public String first;
	public String second;
	public String third;
	public String fourth;

	public Pair(String txt) {
		// An empty or null txt returns early and leaves every field null.
		if (TextUtils.isEmpty(txt)) {
			return;
		}
		String[] s = txt.split("！");
		String[] s1 = s[0].split("～");
		first = s1[0];
		if (s1.length >= 2) {
			second = s1[1];
		} else {
			second = "";
		}
		if (s.length >= 2) {
			String[] s2 = s[1].split("～");
			third = s2[0];
			if (s2.length >= 2) {
				fourth = s2[1];
			} else {
				fourth = "";
			}
		}
	}

	public String encode() {
		// third stays null when the text had no "！", so only the first pair is written back.
		if (third == null) {
			return first + "～" + second;
		}
		return first + "～" + second + "！" + third + "～" + fourth;
	}

	@Override
	public String toString() {
		return first + ":" + second;
	}
}
