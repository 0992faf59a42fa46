/*
 * Stand-in for the DTrace consumer API's Aggregation (the real API is backed
 * by the kernel's DTrace, which this machine lacks).
 */
package org.raltatix.os.dtrace;

import java.util.HashMap;
import java.util.Map;

/**
 * One named aggregation: its values keyed by tuple.
 */
public class Aggregation {

	private final Map<Tuple, Long> values;

	public Aggregation(Map<Tuple, Long> values) {
		this.values = new HashMap<Tuple, Long>(values);
	}

	public Map<Tuple, Long> asMap() {
		return new HashMap<Tuple, Long>(values);
	}
}
