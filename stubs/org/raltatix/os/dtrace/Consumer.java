/*
 * Stand-in for the DTrace consumer API's Consumer (the real API is backed by
 * the kernel's DTrace, which this machine lacks). The program that uses this
 * library hands in its consumer; no implementation lives here.
 */
package org.raltatix.os.dtrace;

/**
 * A consumer of DTrace data. Each lookup throws IllegalStateException when
 * the consumer is not running.
 */
public interface Consumer {

	/**
	 * @throws IllegalStateException if the consumer is not running
	 */
	String lookupKernelFunction(int address);

	/**
	 * @throws IllegalStateException if the consumer is not running
	 */
	String lookupKernelFunction(long address);

	/**
	 * @throws IllegalStateException if the consumer is not running
	 */
	String lookupUserFunction(int pid, int address);

	/**
	 * @throws IllegalStateException if the consumer is not running
	 */
	String lookupUserFunction(int pid, long address);
}
