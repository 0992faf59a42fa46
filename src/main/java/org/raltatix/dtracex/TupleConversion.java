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
import java.util.Arrays;

import org.raltatix.os.conversions.ConversionName;

/**
 * Definition of one conversion of aggregate tuple members: the tuple indexes
 * whose values become the conversion arguments, and exactly one of a native
 * conversion, a consumer conversion or a user conversion name with its user
 * spec.
 * 
 * @see ConversionName
 * @see ConsumerConversionName
 * @see TupleMemberComposite
 * @see AggregateConversions
 */
public class TupleConversion implements Serializable {

	static final long serialVersionUID = 2851806530719364203L;

	static {
		try {
			BeanInfo info = Introspector.getBeanInfo(TupleConversion.class);
			PersistenceDelegate persistenceDelegate = new DefaultPersistenceDelegate(new String[]{
						"conversionName",
						"consumerConversionName",
						"userConversionName",
						"userSpec",
						"cachingEnabled",
						"tupleIndexes"});
			BeanDescriptor d = info.getBeanDescriptor();
			d.setValue("persistenceDelegate", persistenceDelegate);
		} catch (IntrospectionException e) {
			System.out.println(e);
		}
	}

	/**
	 * Indexes of the tuple members whose values are the conversion
	 * arguments, in argument order.
	 * 
	 * @serial
	 */
	private int[] tupleIndexes;

	/**
	 * Native conversion name.
	 * 
	 * @serial
	 */
	private ConversionName conversion;

	/**
	 * Consumer conversion method.
	 * 
	 * @serial
	 */
	private ConsumerConversionName consumerConversion;

	/**
	 * Name of a registered {@link TupleMemberComposite}.
	 * 
	 * @serial
	 */
	private String userConversionName;

	/**
	 * Specification handed to the user conversion.
	 * 
	 * @serial
	 */
	private String userSpec;

	/**
	 * Whether a conversion cache may be used.
	 * 
	 * @serial
	 */
	private boolean cachingEnabled;

	public TupleConversion(ConversionName conversion, boolean cachingEnabled, int... tupleIndexes) {
		this(conversion, null, null, null, cachingEnabled, tupleIndexes);
	}

	public TupleConversion(ConsumerConversionName conversion, boolean cachingEnabled, int... tupleIndexes) {
		this(null, conversion, null, null, cachingEnabled, tupleIndexes);
	}

	public TupleConversion(String userConversionName, String userSpec, boolean cachingEnabled, int... tupleIndexes) {
		this((ConversionName) null, null, userConversionName, userSpec, cachingEnabled, tupleIndexes);
	}

	/**
	 * Constructor matching the properties named in the bean persistence
	 * delegate.
	 * 
	 * @param conversionName
	 * @param consumerConversionName
	 * @param userConversionName
	 * @param userSpec
	 * @param cachingEnabled
	 * @param tupleIndexes
	 */
	public TupleConversion(String conversionName, String consumerConversionName, String userConversionName, String userSpec, boolean cachingEnabled, int[] tupleIndexes) {
		this((conversionName == null) ? null : Enum.valueOf(ConversionName.class, conversionName),
				(consumerConversionName == null) ? null : Enum.valueOf(ConsumerConversionName.class, consumerConversionName),
				userConversionName, userSpec, cachingEnabled, tupleIndexes);
	}

	private TupleConversion(ConversionName conversion, ConsumerConversionName consumerConversion, String userConversionName, String userSpec, boolean cachingEnabled, int[] tupleIndexes) {
		this.conversion = conversion;
		this.consumerConversion = consumerConversion;
		this.userConversionName = userConversionName;
		this.userSpec = userSpec;
		this.cachingEnabled = cachingEnabled;
		this.tupleIndexes = (tupleIndexes == null) ? null : tupleIndexes.clone();
		validate();
	}

	private void validate() {
		int named = (conversion == null ? 0 : 1) + (consumerConversion == null ? 0 : 1) + (userConversionName == null ? 0 : 1);

		if (named == 0) {
			throw new IllegalArgumentException("native, consumer and user conversion are all unspecified");
		} else if (named > 1) {
			throw new IllegalArgumentException("more than one of native, consumer and user conversion is specified");
		}
		if (tupleIndexes == null) {
			throw new NullPointerException("tuple indexes array is null");
		}
	}

	/**
	 * @return the native or consumer conversion, or null for a user
	 * conversion
	 */
	public Enum<?> getConversion() {
		return (conversion == null) ? consumerConversion : conversion;
	}

	public String getConversionName() {
		return (conversion == null) ? null : conversion.name();
	}

	public String getConsumerConversionName() {
		return (consumerConversion == null) ? null : consumerConversion.name();
	}

	public String getUserConversionName() {
		return userConversionName;
	}

	public String getUserSpec() {
		return userSpec;
	}

	public boolean isCachingEnabled() {
		return cachingEnabled;
	}

	public int[] getTupleIndexes() {
		return tupleIndexes.clone();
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

		try {
			tupleIndexes = tupleIndexes.clone();
			validate();
		} catch (Exception e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(TupleConversion.class.getName());
		buf.append("[conversion = ");
		buf.append(conversion);
		buf.append(", consumerConversion = ");
		buf.append(consumerConversion);
		buf.append(", userConversionName = ");
		buf.append(userConversionName);
		buf.append(", userSpec = ");
		buf.append(userSpec);
		buf.append(", cachingEnabled = ");
		buf.append(cachingEnabled);
		buf.append(", tupleIndexes = ");
		buf.append(Arrays.toString(tupleIndexes));
		buf.append(']');
		return buf.toString();
	}
}
