/*
 * Stand-in for the DTrace consumer API's ValueRecord (the real API is backed
 * by the kernel's DTrace, which this machine lacks).
 */
package org.raltatix.os.dtrace;

/**
 * A value recorded by DTrace, such as a member of an aggregation tuple.
 */
public interface ValueRecord {

	Object getValue();
}
