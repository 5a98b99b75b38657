/*
 * Validates a resident ID number in a fixed order: length, characters, birth date, region code,
 * then the check character for 18 characters. It returns the message of the first rule broken, or
 * VALID.
 */
package com.dortevex.life.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Checks a mainland resident ID number (15 or 18 characters). */
public class IDCardValidate {
	private static final String VALID = "正确";
	/**
	 * Weight of each of the first 17 digits in the check sum.
	 */
	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	/**
	 * Indexed by the weighted sum modulo 11; a remainder of 2, for example, requires X as the last
	 * character.
	 */
	private static final String CHECK_CODES = "10X98765432";
	/**
	 * Must stay in ascending order, because Arrays.binarySearch below only finds codes in a sorted
	 * array.
	 */
	private static final String[] PROVINCES = {"11", "12", "13", "14", "15", "21", "22", "23", "31", "32",
			"33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54",
			"61", "62", "63", "64", "65", "71", "81", "82", "91"};

	/** Returns VALID, or the reason the number is not valid. */
	public static String IDCardValidate(String idNo) {
		// Trimming and upper-casing accept surrounding spaces and a lowercase x.
		String id = idNo.trim().toUpperCase();
		if (id.length() != 15 && id.length() != 18) {
			return "身份证号码应为15位或18位";
		}
		String body = id.length() == 18 ? id.substring(0, 17) : id;
		if (!body.matches("\\d+") || (id.length() == 18 && !id.substring(17).matches("[0-9X]"))) {
			return "身份证号码只能是数字，18位的末位可为X";
		}
		// The 18 form holds yyyyMMdd at positions 6 to 13; the 15 form holds yyMMdd at 6 to 11,
		// read as 19yy.
		String birth = id.length() == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects dates such as the 30th of February instead of rolling them
		// over.
		format.setLenient(false);
		try {
			Date date = format.parse(birth);
			if (date.after(new Date()) || birth.compareTo("1900") < 0) {
				return "身份证出生日期无效";
			}
		} catch (Exception e) {
			return "身份证出生日期无效";
		}
		if (Arrays.binarySearch(PROVINCES, id.substring(0, 2)) < 0) {
			return "身份证地区编码错误";
		}
		if (id.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				// The first 17 characters are known digits here, so char minus '0' is the digit's
				// value.
				sum += (id.charAt(i) - '0') * WEIGHTS[i];
			}
			if (CHECK_CODES.charAt(sum % 11) != id.charAt(17)) {
				return "身份证校验码错误";
			}
		}
		return VALID;
	}
}
