package org.raltatix.dtracex;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PersistenceDelegate;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.raltatix.os.conversions.Conversion;
import org.raltatix.os.conversions.ConversionCache;
import org.raltatix.os.conversions.ConversionName;
import org.raltatix.os.conversions.ConversionRequest;
import org.raltatix.os.conversions.UserConversion;
import org.raltatix.os.dtrace.Aggregate;
import org.raltatix.os.dtrace.Aggregation;
import org.raltatix.os.dtrace.Consumer;
import org.raltatix.os.dtrace.Tuple;
import org.raltatix.os.dtrace.ValueRecord;

/**
 * Tuple member conversion facility. These user or consumer conversions expand
 * upon what {@link ConversionName} includes.
 * 
 * @see ConversionName#valueOf(String)
 * @see ConsumerConversionName#valueOf(String)
 * @see TupleConversion
 * @see AggregateConversionKey
 */
public class AggregateConversions implements Serializable {

	static final long serialVersionUID = 5697371385395164034L;

	static {
		try {
			BeanInfo info = Introspector.getBeanInfo(AggregateConversions.class);
			// These names match the public two-argument constructor, whose values come from
			// getConversionDefinitions and getConversions.
			PersistenceDelegate persistenceDelegate = new DefaultPersistenceDelegate(new String[]{
						"conversionDefinitions",
						"conversions"});
			BeanDescriptor d = info.getBeanDescriptor();
			d.setValue("persistenceDelegate", persistenceDelegate);
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This registry is shared by all instances and consulted only when a user conversion runs, so
	 * registering or removing a name affects every later conversion.
	 */
	private static Map<String, TupleMemberComposite> namedTupleMemberComposites = new HashMap<String, TupleMemberComposite>();

	/**
	 * Ordered collection of aggregate tuple conversion definitions specify how
	 * the members of an aggregate key tuple are to be dereferenced in order to
	 * perform a conversion. There may be more than one conversion defined for
	 * a given tuple member.
	 */
	private List<TupleConversion> conversionDefinitions;

	/**
	 * Aggregate tuple conversions. The map key consists of a conversion name
	 * and an array of conversion arguments taken from the tuple members.
	 * <p/>
	 * The map value is the Java object produced by the named conversion for
	 * those arguments.
	 */
	private Map<ConversionRequest, Object> conversions;

	/**
	 * @param definitions
	 */
	private AggregateConversions(TupleConversion[] definitions) {
		conversionDefinitions = new ArrayList<TupleConversion>(definitions.length);
		for (TupleConversion c : definitions) {
			conversionDefinitions.add(c);
		}

		conversions = new HashMap<ConversionRequest, Object>();
		validate();
	}

	/**
	 * @param definitions
	 */
	private AggregateConversions(Collection<TupleConversion> definitions) {
		conversionDefinitions = new ArrayList<TupleConversion>(definitions.size());
		conversionDefinitions.addAll(definitions);

		conversions = new HashMap<ConversionRequest, Object>();
		validate();
	}

	/**
	 * Constructor matching the properties named in the bean persistence
	 * delegate.
	 * 
	 * @param definitions
	 * @param map
	 */
	public AggregateConversions(List<TupleConversion> definitions, Map<ConversionRequest, Object> map) {
		conversionDefinitions = new ArrayList<TupleConversion>(definitions.size());
		conversionDefinitions.addAll(definitions);
		// The map is copied so later changes by the caller do not reach this instance.
		conversions = new HashMap<ConversionRequest, Object>(map);
		validate();
	}

	private void validate() {
		int i = conversionDefinitions.indexOf(null);

		if (i >= 0) {
			throw new NullPointerException("tuple conversion definition is null at index " + i);
		} else if (conversions.containsKey(null)) {
			throw new NullPointerException("null aggregate conversion key");
		}
	}

	/**
	 * Set a {@link TupleMemberComposite} object corresponding to a conversion
	 * name that may be referenced from a {@link TupleConversion} object.
	 * A null composite removes the name.
	 * 
	 * @param name an arbitrary conversion name as specified in a user
	 * {@code TupleConversion} object definition.
	 * @param c associated {@code TupleMemberComposite} object
	 */
	public static void setNamedTupleMemberComposite(String name, TupleMemberComposite c) {
		if (c == null) {
			namedTupleMemberComposites.remove(name);
		} else {
			namedTupleMemberComposites.put(name, c);
		}
	}

	/**
	 * This is the union of the key tuples of all aggregations, so a tuple present in several
	 * aggregations is converted only once per definition.
	 */
	private static Set<Tuple> getTupleSet(Aggregate a) {
		Set<Tuple> tupleSet = new HashSet<Tuple>();
		for (Aggregation agg : a.getAggregations()) {
			tupleSet.addAll(agg.asMap().keySet());
		}
		return tupleSet;
	}

	/**
	 * Convert the designated tuple members as per the supplied tuple conversion
	 * definitions and the data extracted from the given aggregate, without a
	 * conversion cache.
	 * 
	 * @param consumer the consumer from which the aggregate was received
	 * @param a the aggregate to convert
	 * @param conversionDefinitions
	 * @return AggregateConversions object holding aggregate conversion data
	 */
	public static AggregateConversions getInstance(Consumer consumer, Aggregate a, TupleConversion[] conversionDefinitions) {
		return getInstance(consumer, a, conversionDefinitions, null);
	}

	/**
	 * Convert the designated tuple members as per the supplied tuple conversion
	 * definitions and the data extracted from the given aggregate.
	 * 
	 * @param consumer the consumer from which the aggregate was received
	 * @param a the aggregate to convert
	 * @param conversionDefinitions
	 * @param conversionCache conversion cache to use, or null
	 * @return AggregateConversions object holding aggregate conversion data
	 */
	public static AggregateConversions getInstance(Consumer consumer, Aggregate a, TupleConversion[] conversionDefinitions, ConversionCache conversionCache) {
		AggregateConversions instance = new AggregateConversions(conversionDefinitions);
		Set<Tuple> tupleSet = getTupleSet(a);
		// Composites get a read-only view, so they cannot change the set being iterated below.
		Set<Tuple> readOnlyTuples = Collections.unmodifiableSet(tupleSet);

		// Every definition is applied to every tuple. Results are keyed by conversion name and
		// arguments, so tuples that yield the same arguments share one entry, and the last one
		// written wins.
		for (TupleConversion c : conversionDefinitions) {
			for (Tuple tuple : tupleSet) {
				addConversion(instance, consumer, readOnlyTuples, tuple, c, conversionCache);
			}
		}

		return instance;
	}

	/**
	 * Convert the designated tuple members as per the supplied tuple conversion
	 * definitions and the data extracted from the given aggregate, without a
	 * conversion cache.
	 * 
	 * @param consumer the consumer from which the aggregate was received
	 * @param a the aggregate to convert
	 * @param conversionDefinitions
	 * @return AggregateConversions object holding aggregate conversion data
	 */
	public static AggregateConversions getInstance(Consumer consumer, Aggregate a, Collection<TupleConversion> conversionDefinitions) {
		return getInstance(consumer, a, conversionDefinitions, null);
	}

	/**
	 * Convert the designated tuple members as per the supplied tuple conversion
	 * definitions and the data extracted from the given aggregate.
	 * 
	 * @param consumer the consumer from which the aggregate was received
	 * @param a the aggregate to convert
	 * @param conversionDefinitions
	 * @param conversionCache conversion cache to use, or null
	 * @return AggregateConversions object holding aggregate conversion data
	 */
	public static AggregateConversions getInstance(Consumer consumer, Aggregate a, Collection<TupleConversion> conversionDefinitions, ConversionCache conversionCache) {
		AggregateConversions instance = new AggregateConversions(conversionDefinitions);
		Set<Tuple> tupleSet = getTupleSet(a);
		Set<Tuple> readOnlyTuples = Collections.unmodifiableSet(tupleSet);

		for (TupleConversion c : conversionDefinitions) {
			for (Tuple tuple : tupleSet) {
				addConversion(instance, consumer, readOnlyTuples, tuple, c, conversionCache);
			}
		}

		return instance;
	}

	/**
	 * Perform one tuple conversion for one tuple and record the result. The
	 * conversion cache is used only when non-null and caching is enabled for
	 * the conversion; remote consumers convert native conversions themselves.
	 * 
	 * @param aggregateConversions
	 * @param consumer
	 * @param tupleSet
	 * @param tuple
	 * @param tupleConversion
	 * @param conversionCache
	 */
	private static void addConversion(AggregateConversions aggregateConversions, Consumer consumer, Set<Tuple> tupleSet, Tuple tuple, TupleConversion tupleConversion, ConversionCache conversionCache) {

		/*
		 * Acquire all referenced tuple members to simplify user access.
		 */
		int[] convertedTupleIndexes = tupleConversion.getTupleIndexes();
		// Arguments follow the order of the definition's tuple indexes, not the tuple's own order,
		// and get must be called with them in that order.
		int len = convertedTupleIndexes.length;
		Object[] args = new Object[len];

		for (int i = 0; i < len; ++i) {
			ValueRecord element = tuple.get(convertedTupleIndexes[i]);
			args[i] = element.getValue();
		}

		Object convertedTupleMember = null;
		// A conversion enum takes precedence over a user conversion name when naming the key.
		Enum<?> conversion = tupleConversion.getConversion();
		String conversionName;
		if (conversion == null) {
			conversionName = tupleConversion.getUserConversionName();
		} else {
			conversionName = conversion.name();
		}

		ConversionRequest key = new ConversionRequest(conversionName, args);
		boolean isKnownConversion = true;

		if (conversion instanceof ConversionName) {
			ConversionName nativeConversion = (ConversionName) conversion;

			// A remote consumer performs the conversion itself and is only told whether caching is
			// enabled. The local cache is not used.
			if (consumer instanceof RemoteConsumer) {
				RemoteConsumer remoteConsumer = (RemoteConsumer) consumer;

				convertedTupleMember = remoteConsumer.convert(nativeConversion, args, tupleConversion.isCachingEnabled());
			} else if (conversionCache != null && tupleConversion.isCachingEnabled()) {
				convertedTupleMember = Conversion.get(conversionCache, nativeConversion, args);
			} else {
				convertedTupleMember = Conversion.get(nativeConversion, args);
			}
		} else if (conversion instanceof ConsumerConversionName) {
			ConsumerConversionName consumerConversion = (ConsumerConversionName) conversion;
			ConsumerConversion userConversion = new ConsumerConversion(consumer);

			if (conversionCache != null && tupleConversion.isCachingEnabled()) {
				convertedTupleMember = Conversion.get(conversionCache, userConversion, consumerConversion.name(), args);
			} else {
				convertedTupleMember = userConversion.get(consumerConversion.name(), args);
			}
		} else if (tupleConversion.getUserConversionName() != null) {
			// The composite sees the whole tuple set and the current tuple, not just the selected
			// arguments.
			MemberComposite userConversion = new MemberComposite(tupleSet, tuple, tupleConversion);

			if (conversionCache != null && tupleConversion.isCachingEnabled()) {
				convertedTupleMember = Conversion.get(conversionCache, userConversion, tupleConversion.getUserConversionName(), args);
			} else {
				convertedTupleMember = userConversion.get(tupleConversion.getUserConversionName(), args);
			}
		} else {
			// With neither an enum nor a user name, nothing is recorded and get returns null for
			// this request.
			isKnownConversion = false;
		}

		if (isKnownConversion) {
			// Null results are stored too, so a null from get does not tell a missing conversion
			// from one that produced null.
			aggregateConversions.conversions.put(key, convertedTupleMember);
		}
	}

	/**
	 * Access a previously performed conversion.
	 * 
	 * @param conversionName
	 * @param args
	 * @return Java object produced by the named conversion for the given
	 * arguments, or null if none was recorded
	 */
	public Object get(String conversionName, Object... args) {
		// This matches only when the name and arguments equal those recorded during conversion.
		ConversionRequest key = new ConversionRequest(conversionName, args);
		return conversions.get(key);
	}

	/**
	 * @return ordered collection of aggregate tuple conversion definitions
	 * specify how members of an aggregate key tuple are dereferenced in order
	 * to perform a conversion. There may be more than one conversion defined
	 * for a given tuple member.
	 */
	public List<TupleConversion> getConversionDefinitions() {
		// A copy keeps callers from changing the stored definitions.
		return new ArrayList<TupleConversion>(conversionDefinitions);
	}

	/**
	 * @return aggregate tuple conversions keyed by conversion name and
	 * conversion arguments
	 */
	public Map<ConversionRequest, Object> getConversions() {
		return new HashMap<ConversionRequest, Object>(conversions);
	}

	/**
	 * Override reference copy during deserialization.
	 * 
	 * @param s
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();

		ArrayList<TupleConversion> copy = new ArrayList<TupleConversion>(conversionDefinitions.size());

		copy.addAll(conversionDefinitions);
		conversionDefinitions = copy;

		// Fresh collections keep this instance from sharing them with other objects read from the
		// same stream, and validate then checks them.
		conversions = new HashMap<ConversionRequest, Object>(conversions);
		try {
			validate();
		} catch (Exception e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(AggregateConversions.class.getName());
		buf.append("[conversionDefinitions = ");
		buf.append(conversionDefinitions);
		buf.append(", conversions = ");
		buf.append(Arrays.toString(conversions.entrySet().toArray()));
		buf.append(']');
		return buf.toString();
	}

	private static class ConsumerConversion implements UserConversion {

		private Consumer consumer;

		public ConsumerConversion(Consumer c) {
			consumer = c;
		}

		@Override
		public Object get(String conversionName, Object... args) {
			ConsumerConversionName conversion;

			try {
				// An unknown name returns null rather than throwing. A null name would throw
				// NullPointerException from Enum.valueOf.
				conversion = Enum.valueOf(ConsumerConversionName.class, conversionName);
			} catch (IllegalArgumentException e) {
				/*
				 * Not a consumer conversion.
				 */
				return null;
			}

			Number address;
			Object convertedTupleMember;

			switch (conversion) {
				case ADDR_TO_KERNEL_FUNCTION:
					/*
					 * Addresses are either 32- or 64-bit; determine the type.
					 */
					address = (Number) args[0];
					// An Integer is treated as a 32-bit address and uses the int lookup. Any other
					// Number uses the long lookup.
					if (address instanceof Integer) {
						try {
							convertedTupleMember = consumer.lookupKernelFunction(address.intValue());
						} catch (IllegalStateException e) {
							// If the lookup throws IllegalStateException, the hex address is
							// returned instead. Integer.toHexString gives the unsigned form, so
							// -16 becomes "0xfffffff0".
							convertedTupleMember = "0x" + Integer.toHexString(address.intValue());
						}
					} else {
						try {
							convertedTupleMember = consumer.lookupKernelFunction(address.longValue());
						} catch (IllegalStateException e) {
							convertedTupleMember = "0x" + Long.toHexString(address.longValue());
						}
					}
					break;
				case ADDR_TO_USER_FUNCTION:
					// The definition must select the process ID first and the address second.
					int pid = ((Number) args[0]).intValue();
					address = (Number) args[1];
					if (address instanceof Integer) {
						try {
							convertedTupleMember = consumer.lookupUserFunction(pid, address.intValue());
						} catch (IllegalStateException e) {
							convertedTupleMember = "0x" + Integer.toHexString(address.intValue());
						}
					} else {
						try {
							convertedTupleMember = consumer.lookupUserFunction(pid, address.longValue());
						} catch (IllegalStateException e) {
							convertedTupleMember = "0x" + Long.toHexString(address.longValue());
						}
					}
					break;
				default:
					convertedTupleMember = null;
			}
			return convertedTupleMember;
		}
	}

	private static class MemberComposite implements UserConversion {

		private Set<Tuple> tupleSet;
		private Tuple tuple;
		private TupleConversion tupleConversion;

		public MemberComposite(Set<Tuple> set, Tuple t, TupleConversion c) {
			tupleSet = set;
			tuple = t;
			tupleConversion = c;
		}

		@Override
		public Object get(String name, Object... args) {
			// The composite is looked up when the conversion runs, and an unregistered name yields
			// null.
			TupleMemberComposite c = namedTupleMemberComposites.get(name);
			Object convertedTupleMember;
			if (c == null) {
				convertedTupleMember = null;
			} else {
				convertedTupleMember = c.get(tupleSet, tuple, tupleConversion.getTupleIndexes(), tupleConversion.getUserSpec(), args);
			}
			return convertedTupleMember;
		}
	}
}
