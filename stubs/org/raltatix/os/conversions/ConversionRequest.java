/*
 * Replacement for the native conversions library's ConversionRequest (the
 * real library can't be had here).
 */
package org.raltatix.os.conversions;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A conversion name together with its arguments.
 */
public class ConversionRequest implements Serializable {

	static final long serialVersionUID = 1L;

	private final String conversionName;
	private final Object[] arguments;

	@ConstructorProperties({"conversionName", "arguments"})
	public ConversionRequest(String conversionName, Object[] args) {
		this.conversionName = conversionName;
		arguments = args.clone();
	}

	public String getConversionName() {
		return conversionName;
	}

	public Object[] getArguments() {
		return arguments.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ConversionRequest) {
			ConversionRequest r = (ConversionRequest) o;

			return (conversionName == null ? r.conversionName == null : conversionName.equals(r.conversionName)) &&
					Arrays.deepEquals(arguments, r.arguments);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return 37 * (conversionName == null ? 0 : conversionName.hashCode()) + Arrays.deepHashCode(arguments);
	}

	@Override
	public String toString() {
		return conversionName + Arrays.deepToString(arguments);
	}
}
