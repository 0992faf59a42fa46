/*
 * Replacement for the native conversions library's Conversion (the real
 * library can't be had here): performs the native conversions on this
 * machine by reading /etc/passwd and /etc/group.
 */
package org.raltatix.os.conversions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Performs native and user conversions, optionally through a cache.
 */
public final class Conversion {

	private Conversion() {
	}

	/**
	 * @param conversion native conversion
	 * @param args one Number, the id to convert
	 * @return the name on the line of /etc/passwd (or /etc/group) whose third
	 * field is the id, or null where no line has it
	 */
	public static Object get(ConversionName conversion, Object... args) {
		String file = (conversion == ConversionName.UID_TO_USERNAME) ? "/etc/passwd" : "/etc/group";
		String id = String.valueOf(((Number) args[0]).longValue());

		try {
			for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
				String[] fields = line.split(":", -1);
				if (fields.length > 2 && fields[2].equals(id)) {
					return fields[0];
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return null;
	}

	/**
	 * @return the cached result for the conversion and arguments, or the
	 * result of converting once, which is then cached
	 */
	public static Object get(ConversionCache cache, ConversionName conversion, Object... args) {
		return get(cache, (name, a) -> get(ConversionName.valueOf(name), a), conversion.name(), args);
	}

	/**
	 * @return the cached result for the conversion name and arguments, or the
	 * result of converting once, which is then cached
	 */
	public static Object get(ConversionCache cache, UserConversion conversion, String conversionName, Object... args) {
		ConversionRequest request = new ConversionRequest(conversionName, args);

		if (cache.results.containsKey(request)) {
			return cache.results.get(request);
		}
		Object result = conversion.get(conversionName, args);
		cache.results.put(request, result);
		return result;
	}
}
