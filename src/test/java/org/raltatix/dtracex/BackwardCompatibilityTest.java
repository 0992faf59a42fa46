/*
 * Tests BackwardCompatibility's ordering of tuple members and its helpers for scalar values, byte
 * counts and symbol records.
 */
package org.raltatix.dtracex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.raltatix.os.dtrace.ScalarRecord;
import org.raltatix.os.dtrace.SymbolValueRecord;

public class BackwardCompatibilityTest {

	/**
	 * Both tuples share member 0, so the result reflects only the compared member 1.
	 */
	static int compare(Object v1, Object v2) {
		return BackwardCompatibility.compare(AggregateConversionsTest.tuple("same", v1), AggregateConversionsTest.tuple("same", v2), 1);
	}

	@Test
	public void comparesNumbersUnsigned() {
		// Each pair is low then high in unsigned order: -1 is the largest value of its width, so 1
		// < -1 and -2 < -1.
		Object[][] lowHigh = {{1, 2}, {1, -1}, {-2, -1}, {1L, -1L}, {(short) 1, (short) -1}, {(byte) 1, (byte) -1}};
		for (Object[] p : lowHigh) {
			assertTrue(compare(p[0], p[1]) < 0);
			assertTrue(compare(p[1], p[0]) > 0);
			assertEquals(0, compare(p[0], p[0]));
		}
	}

	@Test
	public void comparesByteArraysByContentAndMixedClassesByString() {
		assertTrue(compare(new byte[]{1, 2}, new byte[]{1, 2, 0}) < 0);
		assertTrue(compare(new byte[]{1, 2, 0}, new byte[]{1, 2}) > 0);
		// Bytes compare unsigned: 0x80 is 128, which is above 0x7f.
		assertTrue(compare(new byte[]{(byte) 0x80}, new byte[]{0x7f}) > 0);
		assertEquals(0, compare(new byte[]{1, 2}, new byte[]{1, 2}));
		// Integer and Long differ in class, so their strings are compared, and "10" sorts before
		// "9".
		assertTrue(compare(10, 9L) < 0);
	}

	@Test
	public void readsScalarRecords() {
		// A byte or a short widens to an Integer with its sign kept, while a long stays a Long.
		assertEquals(Integer.valueOf(-1), BackwardCompatibility.getScalarValue((byte) -1));
		assertEquals(Integer.valueOf(-1), BackwardCompatibility.getScalarValue((short) -1));
		assertEquals(Long.valueOf(-1), BackwardCompatibility.getScalarValue(-1L));
		assertEquals(2, BackwardCompatibility.getNumberOfBytes(new ScalarRecord(7, 2)));

		SymbolValueRecord symbol = () -> "sym";
		assertTrue(BackwardCompatibility.isSymbolValueRecord(symbol));
		assertFalse(BackwardCompatibility.isSymbolValueRecord(new ScalarRecord(7, 4)));
	}
}
