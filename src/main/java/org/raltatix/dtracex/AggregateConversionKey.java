/*
 * Identifies one conversion as either a native conversion name or a consumer conversion name,
 * never both, plus the argument array it applies to. Every constructor and deserialization ends in
 * validate, so each instance holds exactly one name and a non-null private copy of its arguments.
 * equals and hashCode combine the chosen name with the array contents. A static block registers a
 * bean persistence delegate that rebuilds an instance through the three-argument String
 * constructor, using the name getters and getArguments.
 */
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
 * Key for the tuple member conversion facility, naming either a native
 * conversion or a consumer conversion together with its arguments.
 * 
 * @see ConversionName
 * @see ConsumerConversionName
 * @see AggregateConversions
 */
public class AggregateConversionKey implements Serializable {

	static final long serialVersionUID = -4369061708824185930L;

	static {
		try {
			BeanInfo info = Introspector.getBeanInfo(AggregateConversionKey.class);
			// The property names map to getConversionName, getConsumerConversionName and
			// getArguments, whose values are passed in this order to the (String, String,
			// Object[]) constructor.
			PersistenceDelegate persistenceDelegate = new DefaultPersistenceDelegate(new String[]{
						"conversionName",
						"consumerConversionName",
						"arguments"}) {

				@Override
				protected boolean mutatesTo(Object oldInstance, Object newInstance) {
					// Any two non-null instances of the same class count as convertible into each
					// other, regardless of their names or arguments.
					return newInstance != null && oldInstance != null && (oldInstance.getClass() == newInstance.getClass());
				}
			};
			BeanDescriptor d = info.getBeanDescriptor();
			d.setValue("persistenceDelegate", persistenceDelegate);
		} catch (IntrospectionException e) {
			// Introspection failure is only printed; the class still loads, without the custom
			// delegate.
			System.out.println(e);
		}
	}

	/**
	 * Conversion name.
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
	 * Array of any arguments needed to perform the conversion.
	 * 
	 * @serial
	 */
	private Object[] arguments;

	public AggregateConversionKey(ConversionName namedConversion, Object... args) {
		conversion = namedConversion;
		// Copying the varargs array keeps a later change by the caller from altering this key's
		// equality or hash code.
		arguments = args.clone();
		validate();
	}

	public AggregateConversionKey(ConsumerConversionName namedConsumerConversion, Object... args) {
		consumerConversion = namedConsumerConversion;
		arguments = args.clone();
		validate();
	}

	/**
	 * Constructor matching the properties named in the bean persistence
	 * delegate.
	 * 
	 * @param conversionName
	 * @param consumerConversionName
	 * @param args
	 */
	public AggregateConversionKey(String conversionName, String consumerConversionName, Object[] args) {
		// Enum.valueOf throws IllegalArgumentException for a name that is not a constant of the
		// enum, so only null yields an absent name.
		conversion = (conversionName == null) ? null : Enum.valueOf(ConversionName.class, conversionName);
		consumerConversion = (consumerConversionName == null) ? null : Enum.valueOf(ConsumerConversionName.class, consumerConversionName);
		arguments = args.clone();
		validate();
	}

	/**
	 * Enforces that exactly one of the two names is set and that the argument array is present;
	 * constructors throw these exceptions directly, while readObject turns them into
	 * InvalidObjectException.
	 */
	private void validate() {
		if (conversion == null && consumerConversion == null) {
			throw new IllegalArgumentException("conversion name and consumer conversion method are both unspecified");
		} else if (conversion != null && consumerConversion != null) {
			throw new IllegalArgumentException("conversion name and consumer conversion method are both specified");
		}
		if (arguments == null) {
			throw new NullPointerException("arguments array is null");
		}
	}

	public ConversionName getConversion() {
		return conversion;
	}

	public String getConversionName() {
		return (conversion == null) ? null : conversion.name();
	}

	public ConsumerConversionName getConsumerConversion() {
		return consumerConversion;
	}

	public String getConsumerConversionName() {
		return (consumerConversion == null) ? null : consumerConversion.name();
	}

	public Object[] getArguments() {
		return arguments.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof AggregateConversionKey) {
			AggregateConversionKey k = (AggregateConversionKey) o;

			// Names are enum constants, so identity comparison suffices; arguments are compared
			// element by element with their own equals, not by array reference.
			return conversion == k.conversion &&
					consumerConversion == k.consumerConversion &&
					Arrays.equals(arguments, k.arguments);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Combines the same three parts as equals so that equal keys hash alike; an absent name
		// contributes 0, e.g. with no native name the first step yields 37*17+0=629.
		int hash = 17;

		hash = 37 * hash + (conversion == null ? 0 : conversion.hashCode());
		hash = 37 * hash + (consumerConversion == null ? 0 : consumerConversion.hashCode());
		hash = 37 * hash + Arrays.hashCode(arguments);
		return hash;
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

		// Replaces the deserialized array with a copy so this instance owns it exclusively, as the
		// constructors do.
		arguments = arguments.clone();

		try {
			validate();
		} catch (Exception e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append(AggregateConversionKey.class.getName());
		buf.append("[conversion = ");
		buf.append(conversion);
		buf.append(", consumerConversion = ");
		buf.append(consumerConversion);
		buf.append(", arguments = ");
		buf.append(Arrays.toString(arguments));
		buf.append(']');
		return buf.toString();
	}
}
