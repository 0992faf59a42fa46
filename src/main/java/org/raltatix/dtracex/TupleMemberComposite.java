package org.raltatix.dtracex;

import java.util.Set;

import org.raltatix.os.dtrace.Tuple;

/**
 * User conversion of aggregate tuple members, registered under a name with
 * {@link AggregateConversions#setNamedTupleMemberComposite(String, TupleMemberComposite)}
 * and referenced by that name from a user {@link TupleConversion}.
 */
public interface TupleMemberComposite {

	/**
	 * @param tupleSet all tuples of the aggregate, read-only
	 * @param tuple the tuple being converted
	 * @param tupleIndexes indexes of the converted tuple members
	 * @param userSpec the user spec of the tuple conversion definition
	 * @param args values of the converted tuple members
	 * @return the converted value, or null
	 */
	Object get(Set<Tuple> tupleSet, Tuple tuple, int[] tupleIndexes, String userSpec, Object[] args);
}
