/*
 * Tests AggregateConversionKey: a key must name exactly one of a native and a consumer conversion,
 * keys built from an enum constant or from its name with equal arguments are equal and hash alike,
 * and a key reads back equal after both Java serialization and an XMLEncoder/XMLDecoder round
 * trip.
 */
package org.raltatix.dtracex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.raltatix.os.conversions.ConversionName;

public class AggregateConversionKeyTest {

	@Test
	public void exactlyOneConversionMustBeNamed() {
		// The first pair names both a native and a consumer conversion, the second names neither;
		// each must be rejected with IllegalArgumentException.
		String[][] names = {{"UID_TO_USERNAME", "ADDR_TO_KERNEL_FUNCTION"}, {null, null}};
		for (String[] n : names) {
			try {
				new AggregateConversionKey(n[0], n[1], new Object[0]);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void equalKeysSurviveSerializationAndXmlEncoder() throws Exception {
		AggregateConversionKey key = new AggregateConversionKey(ConsumerConversionName.ADDR_TO_USER_FUNCTION, 42, 4096L);
		// Built from the consumer conversion's name and an explicit argument array, this must
		// equal the enum and varargs form above.
		AggregateConversionKey same = new AggregateConversionKey(null, "ADDR_TO_USER_FUNCTION", new Object[]{42, 4096L});
		assertEquals(key, same);
		assertEquals(key.hashCode(), same.hashCode());
		// The same arguments under a different conversion must give an unequal key.
		assertNotEquals(key, new AggregateConversionKey(ConversionName.UID_TO_USERNAME, 42, 4096L));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(key);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(key, in.readObject());
		}

		bytes = new ByteArrayOutputStream();
		try (XMLEncoder out = new XMLEncoder(bytes)) {
			out.writeObject(key);
		}
		try (XMLDecoder in = new XMLDecoder(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(key, in.readObject());
		}
	}
}
