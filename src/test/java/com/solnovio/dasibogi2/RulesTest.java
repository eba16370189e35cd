/*
 * Checks two pure rules: MainActivity.SHA1's lowercase hex output, and how
 * CustomWebView.canScrollHor reads the horizontal scroll range, extent and offset.
 */
package com.solnovio.dasibogi2;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void sha1GivesTheHexDigest() throws Exception {
		// Forty lowercase hex digits, for an empty input as well.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MainActivity.SHA1("abc"));
		assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", MainActivity.SHA1(""));
	}

	/** A page of the given horizontal range, extent and offset. */
	private static CustomWebView page(final int range, final int extent, final int offset) {
		return new CustomWebView(RuntimeEnvironment.getApplication()) {
			@Override
			protected int computeHorizontalScrollRange() {
				return range;
			}

			@Override
			protected int computeHorizontalScrollExtent() {
				return extent;
			}

			@Override
			protected int computeHorizontalScrollOffset() {
				return offset;
			}
		};
	}

	@Test
	public void canScrollHorTellsWhetherThePageCanStillMove() {
		assertFalse(page(300, 300, 0).canScrollHor(1));
		assertFalse(page(300, 300, 0).canScrollHor(-1));
		// With range 500 and extent 300 the offset can run from 0 to 200; at 0 only rightward
		// movement is possible.
		assertFalse(page(500, 300, 0).canScrollHor(-1));
		assertTrue(page(500, 300, 0).canScrollHor(1));
		assertTrue(page(500, 300, 100).canScrollHor(-1));
		// Offset 199 already counts as the right end, one short of 200.
		assertFalse(page(500, 300, 199).canScrollHor(1));
	}
}
