/*
 * Stand-in for the DTrace consumer API's Aggregate (the real API is backed by
 * the kernel's DTrace, which this machine lacks).
 */
package org.raltatix.os.dtrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The aggregations that a consumer received in one snapshot.
 */
public class Aggregate {

	private final List<Aggregation> aggregations;

	public Aggregate(Aggregation... aggregations) {
		this.aggregations = new ArrayList<Aggregation>(Arrays.asList(aggregations));
	}

	public List<Aggregation> getAggregations() {
		return new ArrayList<Aggregation>(aggregations);
	}
}
