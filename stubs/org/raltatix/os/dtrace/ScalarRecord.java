/*
 * Stand-in for the DTrace consumer API's ScalarRecord (the real API is backed
 * by the kernel's DTrace, which this machine lacks).
 */
package org.raltatix.os.dtrace;

import java.util.Arrays;
import java.util.Objects;

/**
 * A scalar value and the number of bytes it occupied in the kernel.
 */
public class ScalarRecord implements ValueRecord {

	private final Object value;
	private final int numberOfBytes;

	public ScalarRecord(Object value, int numberOfBytes) {
		this.value = value;
		this.numberOfBytes = numberOfBytes;
	}

	@Override
	public Object getValue() {
		return value;
	}

	public int getNumberOfBytes() {
		return numberOfBytes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ScalarRecord && Objects.deepEquals(value, ((ScalarRecord) o).value);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(new Object[]{value});
	}
}
