/*
 * Replacement for the native conversions library's UserConversion (the real
 * library can't be had here).
 */
package org.raltatix.os.conversions;

/**
 * A conversion performed by the caller's code rather than natively.
 */
public interface UserConversion {

	/**
	 * @param conversionName the name the conversion is requested under
	 * @param args conversion arguments
	 * @return the converted value, or null
	 */
	Object get(String conversionName, Object... args);
}
