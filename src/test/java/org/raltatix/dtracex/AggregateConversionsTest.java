/*
 * Tests AggregateConversions against a consumer that answers function lookups with fixed strings.
 * Each test builds an Aggregate of small tuples, hands getInstance a consumer and TupleConversion
 * definitions, and reads results back either with get, by conversion name and arguments, or with
 * getConversions. Native, consumer, user and remote conversions are covered, as are the cache,
 * persistence and a null definition. User composites live in a static registry, so each test that
 * registers one removes it again at its end.
 */
package org.raltatix.dtracex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.raltatix.os.conversions.ConversionCache;
import org.raltatix.os.conversions.ConversionName;
import org.raltatix.os.conversions.ConversionRequest;
import org.raltatix.os.dtrace.Aggregate;
import org.raltatix.os.dtrace.Aggregation;
import org.raltatix.os.dtrace.Consumer;
import org.raltatix.os.dtrace.ScalarRecord;
import org.raltatix.os.dtrace.Tuple;
import org.raltatix.os.dtrace.ValueRecord;

public class AggregateConversionsTest {

	/** The host's part: names functions by address, telling the int and long forms apart. */
	static class TableConsumer implements Consumer {
		/**
		 * When false, every lookup throws IllegalStateException, which lets a test see the hex
		 * fallback.
		 */
		final boolean running;

		TableConsumer(boolean running) {
			this.running = running;
		}

		String name(String s) {
			if (!running) {
				throw new IllegalStateException("not running");
			}
			return s;
		}

		public String lookupKernelFunction(int address) {
			return name("kint" + address);
		}

		public String lookupKernelFunction(long address) {
			return name("klong" + address);
		}

		public String lookupUserFunction(int pid, int address) {
			return name("uint" + pid + ":" + address);
		}

		public String lookupUserFunction(int pid, long address) {
			return name("ulong" + pid + ":" + address);
		}
	}

	/**
	 * Wraps each value in an 8-byte ScalarRecord, in order, so member i of the tuple holds
	 * values[i].
	 */
	static Tuple tuple(Object... values) {
		ValueRecord[] records = new ValueRecord[values.length];
		for (int i = 0; i < values.length; i++) {
			records[i] = new ScalarRecord(values[i], 8);
		}
		return new Tuple(records);
	}

	/**
	 * Gives every tuple the value 1; equal tuples collapse into one map entry.
	 */
	static Aggregation aggregation(Tuple... tuples) {
		Map<Tuple, Long> values = new HashMap<Tuple, Long>();
		for (Tuple t : tuples) {
			values.put(t, 1L);
		}
		return new Aggregation(values);
	}

	/**
	 * A user id that the test expects no user to have, so its conversion gives null.
	 */
	static final int NO_SUCH_UID = 1999999999;

	@Test
	public void nativeConversionIsKeptForEachTupleOnce() {
		Tuple shared = tuple(0, "a");
		// The shared tuple sits in both aggregations, so its uid 0 is met twice.
		Aggregate a = new Aggregate(aggregation(shared, tuple(NO_SUCH_UID, "b")), aggregation(shared));
		AggregateConversions c = AggregateConversions.getInstance(new TableConsumer(true), a, new TupleConversion[]{
				new TupleConversion(ConversionName.UID_TO_USERNAME, false, 0)});

		assertEquals("root", c.get("UID_TO_USERNAME", 0));
		assertNull(c.get("UID_TO_USERNAME", NO_SUCH_UID));
		// A null result is still recorded under its request.
		assertTrue(c.getConversions().containsKey(new ConversionRequest("UID_TO_USERNAME", new Object[]{NO_SUCH_UID})));
		// Two entries, one for uid 0 and one for NO_SUCH_UID; the second sighting of the shared
		// tuple adds none.
		assertEquals(2, c.getConversions().size());
	}

	@Test
	public void consumerConversionsLookUpFunctionsOrFallBackToHex() {
		Aggregate a = new Aggregate(aggregation(tuple(4096, 8192L, 42, 12288L)));
		TupleConversion[] definitions = {
				new TupleConversion(ConsumerConversionName.ADDR_TO_KERNEL_FUNCTION, false, 0),
				new TupleConversion(ConsumerConversionName.ADDR_TO_KERNEL_FUNCTION, false, 1),
				new TupleConversion(ConsumerConversionName.ADDR_TO_USER_FUNCTION, false, 2, 3)};

		AggregateConversions c = AggregateConversions.getInstance(new TableConsumer(true), a, definitions);
		// An Integer address reaches the int lookup and a Long address reaches the long one.
		assertEquals("kint4096", c.get("ADDR_TO_KERNEL_FUNCTION", 4096));
		assertEquals("klong8192", c.get("ADDR_TO_KERNEL_FUNCTION", 8192L));
		// Members 2 and 3 become pid 42 and address 12288L, in index order, so the long overload
		// of the user lookup answers.
		assertEquals("ulong42:12288", c.get("ADDR_TO_USER_FUNCTION", 42, 12288L));

		c = AggregateConversions.getInstance(new TableConsumer(false), a, definitions);
		// With the lookups throwing, each result is the address in hex and the pid is dropped:
		// 4096 is 0x1000, 8192 is 0x2000, 12288 is 0x3000.
		assertEquals("0x1000", c.get("ADDR_TO_KERNEL_FUNCTION", 4096));
		assertEquals("0x2000", c.get("ADDR_TO_KERNEL_FUNCTION", 8192L));
		assertEquals("0x3000", c.get("ADDR_TO_USER_FUNCTION", 42, 12288L));
	}

	@Test
	public void userCompositeGetsTheTupleAndItsResultIsKept() {
		final Tuple t = tuple("x", 7);
		Aggregate a = new Aggregate(aggregation(t, tuple("y", 8)));
		// Renders every argument the composite receives, so the assertion below shows each one.
		AggregateConversions.setNamedTupleMemberComposite("describe", (set, tuple, indexes, spec, args) ->
				spec + set.size() + tuple.get(0).getValue() + Arrays.toString(indexes) + Arrays.toString(args));
		AggregateConversions.setNamedTupleMemberComposite("removed", (set, tuple, indexes, spec, args) -> "kept");
		// Registering null removes the name, so "removed" later gives null rather than "kept".
		AggregateConversions.setNamedTupleMemberComposite("removed", null);

		AggregateConversions c = AggregateConversions.getInstance(new TableConsumer(true), a, new TupleConversion[]{
				new TupleConversion("describe", "spec:", false, 1),
				new TupleConversion("removed", null, false, 1),
				new TupleConversion("unknown", null, false, 1)});

		// Spec "spec:", then 2 tuples in the set, then "x" from member 0 of tuple t, then indexes
		// [1] and args [7] taken from member 1.
		assertEquals("spec:2x[1][7]", c.get("describe", 7));
		assertNull(c.get("removed", 7));
		// An unregistered name gives null rather than failing.
		assertNull(c.get("unknown", 8));
		AggregateConversions.setNamedTupleMemberComposite("describe", null);
	}

	@Test
	public void cacheReusesResultsOnlyWhenCachingIsEnabled() {
		final int[] calls = {0};
		AggregateConversions.setNamedTupleMemberComposite("count", (set, tuple, indexes, spec, args) -> ++calls[0]);
		// Both tuples have 1 at index 0, so both ask for the same request count[1].
		Aggregate a = new Aggregate(aggregation(tuple(1, "a"), tuple(1, "b")));
		ConversionCache cache = new ConversionCache();

		AggregateConversions.getInstance(new TableConsumer(true), a, new TupleConversion[]{
				new TupleConversion("count", null, true, 0)}, cache);
		// With caching on, the second tuple reuses the first result, so there is one call.
		assertEquals(1, calls[0]);

		calls[0] = 0;
		AggregateConversions.getInstance(new TableConsumer(true), a, new TupleConversion[]{
				new TupleConversion("count", null, false, 0)}, cache);
		// With caching off, the cache is not consulted even though it already holds count[1], so
		// there is one call per tuple.
		assertEquals(2, calls[0]);
		AggregateConversions.setNamedTupleMemberComposite("count", null);
	}

	static class Remote extends TableConsumer implements RemoteConsumer {
		Boolean cachingEnabled;

		Remote() {
			super(true);
		}

		public Object convert(ConversionName conversion, Object[] args, boolean caching) {
			cachingEnabled = caching;
			return "remote " + conversion + " " + args[0];
		}
	}

	@Test
	public void remoteConsumerPerformsNativeConversions() {
		Remote remote = new Remote();
		AggregateConversions c = AggregateConversions.getInstance(remote, new Aggregate(aggregation(tuple(0))),
				Collections.singletonList(new TupleConversion(ConversionName.UID_TO_USERNAME, true, 0)), new ConversionCache());

		// The result comes from Remote.convert.
		assertEquals("remote UID_TO_USERNAME 0", c.get("UID_TO_USERNAME", 0));
		// The definition's caching flag is passed on to the remote consumer.
		assertEquals(Boolean.TRUE, remote.cachingEnabled);
	}

	@Test
	public void persistsWithSerializationAndXmlEncoder() throws Exception {
		AggregateConversions c = AggregateConversions.getInstance(new TableConsumer(true), new Aggregate(aggregation(tuple(0, 4096L))),
				new TupleConversion[]{
						new TupleConversion(ConversionName.UID_TO_USERNAME, true, 0),
						new TupleConversion(ConsumerConversionName.ADDR_TO_KERNEL_FUNCTION, false, 1),
						new TupleConversion("none", "spec", false, 0, 1)});

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(c);
		}
		AggregateConversions serialized;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			serialized = (AggregateConversions) in.readObject();
		}

		bytes = new ByteArrayOutputStream();
		try (XMLEncoder out = new XMLEncoder(bytes)) {
			out.writeObject(c);
		}
		AggregateConversions decoded;
		try (XMLDecoder in = new XMLDecoder(new ByteArrayInputStream(bytes.toByteArray()))) {
			decoded = (AggregateConversions) in.readObject();
		}

		for (AggregateConversions copy : Arrays.asList(serialized, decoded)) {
			// Compared as strings because TupleConversion does not override equals.
			assertEquals(c.getConversionDefinitions().toString(), copy.getConversionDefinitions().toString());
			assertEquals(c.getConversions(), copy.getConversions());
		}
		// One entry for each of the three definitions on the single tuple, the null user result
		// included.
		assertEquals(3, decoded.getConversions().size());

		try {
			// A null definition at index 1 is rejected with a message naming that index.
			AggregateConversions.getInstance(new TableConsumer(true), new Aggregate(), new TupleConversion[]{
					new TupleConversion(ConversionName.UID_TO_USERNAME, true, 0), null});
			fail();
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().endsWith("index 1"));
		}
	}
}
