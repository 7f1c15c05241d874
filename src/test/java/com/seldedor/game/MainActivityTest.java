/*
 * Checks MainActivity.isValidCode on one good code and four near misses.
 */
package com.seldedor.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void accountCodeIsTwelveDigitsAndTwoLetters() {
        // Valid form is twelve digits, then two letters; the others are one short, have a letter
        // among the digits, or a digit in either letter place.
        assertTrue(MainActivity.isValidCode(null, "123456789012ab"));
        assertFalse(MainActivity.isValidCode(null, "123456789012a"));
        assertFalse(MainActivity.isValidCode(null, "12345678901xab"));
        assertFalse(MainActivity.isValidCode(null, "123456789012a1"));
        assertFalse(MainActivity.isValidCode(null, "1234567890121b"));
    }
}
