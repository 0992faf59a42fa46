/*
 * Replacement for the native conversions library's ConversionCache (the real
 * library can't be had here).
 */
package org.raltatix.os.conversions;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of conversions already performed, null results included.
 */
public class ConversionCache {

	final Map<ConversionRequest, Object> results = new HashMap<ConversionRequest, Object>();

	public ConversionCache() {
	}
}
