/*
 * Checks IDCardValidate.IDCardValidate against valid and invalid ID numbers. The method returns
 * the fixed text OK for a valid number and some other text otherwise, so each case compares
 * against OK.
 */
package com.dortevex.life.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDCardValidateTest {
	/**
	 * The exact success text the validator returns; every other return value counts as a
	 * rejection.
	 */
	private static final String OK = "正确";

	@Test
	public void checksLengthDateRegionAndCheckCode() {
		// The final check character X is accepted in upper and lower case, and the 15-digit form
		// is accepted too.
		assertEquals(OK, IDCardValidate.IDCardValidate("11010519491231002X"));
		assertEquals(OK, IDCardValidate.IDCardValidate("11010519491231002x"));
		assertEquals(OK, IDCardValidate.IDCardValidate("440304199001011233"));
		assertEquals(OK, IDCardValidate.IDCardValidate("110105491231002"));
		// Under the standard weighted mod-11 check, the first 17 digits give a sum of 196 and a
		// remainder of 9, which maps to check code 3. Ending in 4 therefore differs from the valid
		// number above only in its check code.
		assertNotEquals(OK, IDCardValidate.IDCardValidate("440304199001011234"));
		// 17 digits is neither accepted length. The Feb 30 case and the region "99" case are
		// rejected as well.
		assertNotEquals(OK, IDCardValidate.IDCardValidate("44030419900101123"));
		assertNotEquals(OK, IDCardValidate.IDCardValidate("440304199002301231"));
		assertNotEquals(OK, IDCardValidate.IDCardValidate("990304199001011233"));
	}
}
