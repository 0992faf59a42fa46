/*
 * Stand-in for the DTrace consumer API's Tuple (the real API is backed by the
 * kernel's DTrace, which this machine lacks).
 */
package org.raltatix.os.dtrace;

import java.util.Arrays;

/**
 * The key of an aggregation entry: an ordered list of value records.
 */
public class Tuple {

	private final ValueRecord[] elements;

	public Tuple(ValueRecord... elements) {
		this.elements = elements.clone();
	}

	public ValueRecord get(int index) {
		return elements[index];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple && Arrays.equals(elements, ((Tuple) o).elements);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(elements);
	}
}
