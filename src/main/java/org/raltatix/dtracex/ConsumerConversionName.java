package org.raltatix.dtracex;

/**
 * Conversions of tuple members performed by the consumer from which the
 * aggregate was received.
 * 
 * @see TupleConversion
 * @see AggregateConversionKey
 */
public enum ConsumerConversionName {
	/**
	 * Kernel function name for a kernel address. Argument: the address.
	 */
	ADDR_TO_KERNEL_FUNCTION,
	/**
	 * User function name for a user address. Arguments: the pid, then the
	 * address.
	 */
	ADDR_TO_USER_FUNCTION
}
