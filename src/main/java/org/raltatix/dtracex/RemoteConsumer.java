package org.raltatix.dtracex;

import org.raltatix.os.conversions.ConversionName;
import org.raltatix.os.dtrace.Consumer;

/**
 * Consumer of DTrace on another host, which performs native conversions
 * there rather than on this host.
 */
public interface RemoteConsumer extends Consumer {

	/**
	 * @param conversion native conversion
	 * @param args conversion arguments
	 * @param cachingEnabled whether the remote host may cache the result
	 * @return the converted value, or null
	 */
	Object convert(ConversionName conversion, Object[] args, boolean cachingEnabled);
}
