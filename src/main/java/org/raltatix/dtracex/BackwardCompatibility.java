/*
 * Bridges differences between DTrace Java API versions and supplies the unsigned ordering used to
 * sort tuple members. Class and method lookups are done by reflection, with a tested flag
 * remembering the outcome, including a failed lookup, so later calls reuse the cached result.
 * compare unwraps scalar tuple members and hands them to compareObjects. That method uses unsigned
 * comparison for same-class boxed integers, byte-by-byte unsigned comparison for byte arrays, and
 * string comparison otherwise.
 */
package org.raltatix.dtracex;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.raltatix.os.dtrace.ScalarRecord;
import org.raltatix.os.dtrace.Tuple;
import org.raltatix.os.dtrace.ValueRecord;

/**
 * Helpers that work across versions of the DTrace Java API, probing by
 * reflection for classes and methods that may be absent.
 */
class BackwardCompatibility {

    static Logger logger = Logger.getLogger(BackwardCompatibility.class.getName());
    /**
     * Cached result of the lookup in isSymbolValueRecord; null when the class could not be loaded,
     * and meaningful only once symbolValueRecordTested is true.
     */
    private static Class symbolValueRecordClass;
    private static boolean symbolValueRecordTested;
    /**
     * Cached reflective handle for ScalarRecord.getNumberOfBytes, or null when this API version
     * lacks it; valid only after numberOfBytesMethodTested is set.
     */
    private static Method numberOfBytesMethod;
    private static boolean numberOfBytesMethodTested;
    private BackwardCompatibility() {
    }

    static boolean isSymbolValueRecord(Object o) {
        Class c;

        if (symbolValueRecordTested) {
            c = symbolValueRecordClass;
        } else {
            try {
                // Setting the tested flag in finally means a failed load is remembered too, so a
                // missing class is not looked up again on later calls.
                c = symbolValueRecordClass = Class.forName("org.raltatix.os.dtrace.SymbolValueRecord");
            } catch (Exception e) {
                c = null;
            } finally {
                symbolValueRecordTested = true;
            }
        }

        if (c == null) {
            return false;
        } else {
            // True when the class of o is the symbol record class or a subclass of it.
            return c.isAssignableFrom(o.getClass());
        }
    }

    /**
     * Widens Byte and Short to Integer with sign extension, e.g. a Byte of -1 becomes Integer -1;
     * any other object, including null, is returned unchanged.
     */
    static Object getScalarValue(Object o) {

        if (o instanceof Byte) {
            Byte i = Byte.class.cast(o);
            o = new Integer(i.intValue());
        } else if (o instanceof Short) {
            Short i = Short.class.cast(o);
            o = new Integer(i.intValue());
        }

        return o;
    }

    static int getNumberOfBytes(ScalarRecord scalar) {
        Method m;

        if (numberOfBytesMethodTested) {
            m = numberOfBytesMethod;
        } else {
            try {
                m = numberOfBytesMethod = ScalarRecord.class.getMethod("getNumberOfBytes");
            } catch (Exception x) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(x.toString());
                }
                m = null;
            } finally {
                numberOfBytesMethodTested = true;
            }
        }

        int bytes;
        // Without the method, the width is inferred from the boxed type: 1 for Byte, 2 for Short,
        // and -1, meaning unknown, for anything else.
        if (m == null) {
            Object value = scalar.getValue();
            if (value instanceof Byte) {
                bytes = 1;
            } else if (value instanceof Short) {
                bytes = 2;
            } else {
                bytes = -1;
            }
        } else {
            try {
                bytes = ((Integer) m.invoke(scalar)).intValue();
            } catch (Exception x) {
                // A failing invocation is logged and reported as the unknown width -1 instead of
                // propagating.
                logger.warning(x.toString());
                bytes = -1;
            }
        }

        return bytes;
    }

    /**
     * Orders two ints as if unsigned: a negative value has its top bit set and so ranks above
     * every non-negative one, e.g. -1 (0xFFFFFFFF) versus 1 gives 1; when both share a sign,
     * signed order already matches unsigned order.
     */
    static int compareUnsigned(int i1, int i2) {
        int cmp;

        if (i1 < 0) {
            if (i2 < 0) {
                cmp = ((i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0));
            } else {
                cmp = 1;
            }
        } else {
            if (i2 < 0) {
                cmp = -1;
            } else {
                cmp = ((i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0));
            }
        }
        return cmp;
    }

    /**
     * Same unsigned ordering as the int overload, applied to shorts.
     */
    static int compareUnsigned(short i1, short i2) {
        int cmp;

        if (i1 < 0) {
            if (i2 < 0) {
                cmp = ((i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0));
            } else {
                cmp = 1;
            }
        } else {
            if (i2 < 0) {
                cmp = -1;
            } else {
                cmp = ((i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0));
            }
        }
        return cmp;
    }

    /**
     * Same rule for longs, e.g. Long.MIN_VALUE ranks above Long.MAX_VALUE.
     */
    static int compareUnsigned(long i1, long i2) {
        int cmp;

        if (i1 < 0) {
            if (i2 < 0) {
                cmp = ((i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0));
            } else {
                cmp = 1;
            }
        } else {
            if (i2 < 0) {
                cmp = -1;
            } else {
                cmp = ((i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0));
            }
        }
        return cmp;
    }

    /**
     * Same rule for bytes, e.g. (byte) 0x80, which is -128, ranks above 127.
     */
    static int compareUnsigned(byte i1, byte i2) {
        int cmp;

        if (i1 < 0) {
            if (i2 < 0) {
                cmp = ((i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0));
            } else {
                cmp = 1;
            }
        } else {
            if (i2 < 0) {
                cmp = -1;
            } else {
                cmp = ((i1 < i2) ? -1 : ((i1 > i2) ? 1 : 0));
            }
        }
        return cmp;
    }

    /**
     * Arrays are compared byte by byte unsigned, not by reference.
     * 
     * @param a1 byte array 1
     * @param a2 byte array 2
     * @return -1, 0, or 1 if first array is less than, equal, to or greater
     * than second array
     */
    static int compareByteArrays(byte[] a1, byte[] a2) {
        int cmp = 0;
        int len1 = a1.length;
        int len2 = a2.length;

        // Stops at the first differing byte, e.g. {1, 5} versus {1, (byte) 0x80} gives -1 at index
        // 1 because 0x80 counts as 128.
        for (int i = 0; cmp == 0 && i < len1 && i < len2; i++) {
            cmp = BackwardCompatibility.compareUnsigned(a1[i], a2[i]);
        }

        /*
         * A shorter array with an equal prefix sorts first:
         * {0,0,0} < {0,0,0,0}
         */
        if (cmp == 0 && (len1 != len2)) {
            cmp = (len1 < len2) ? -1 : ((len1 > len2) ? 1 : 0);
        }

        return cmp;
    }

    static int compareUnsigned(Comparable v1, Comparable v2) {
        int cmp;

        // Dispatch is on the type of v1, and v2 is cast to that same type, so both must be of one
        // class; compareObjects checks this before calling.
        if (v1 instanceof Integer) {
            int i1 = Integer.class.cast(v1).intValue();
            int i2 = Integer.class.cast(v2).intValue();
            cmp = BackwardCompatibility.compareUnsigned(i1, i2);
        } else if (v1 instanceof Long) {
            long i1 = Long.class.cast(v1).longValue();
            long i2 = Long.class.cast(v2).longValue();
            cmp = BackwardCompatibility.compareUnsigned(i1, i2);
        } else if (v1 instanceof Byte) {
            byte i1 = Byte.class.cast(v1).byteValue();
            byte i2 = Byte.class.cast(v2).byteValue();
            cmp = BackwardCompatibility.compareUnsigned(i1, i2);
        } else if (v1 instanceof Short) {
            short i1 = Short.class.cast(v1).shortValue();
            short i2 = Short.class.cast(v2).shortValue();
            cmp = BackwardCompatibility.compareUnsigned(i1, i2);
        } else {
            // Other Comparable types, such as strings, use their natural order.
            cmp = v1.compareTo(v2);
        }

        return cmp;
    }

    /**
     * Evaluate order of o1 relative to o2.
     * 
     * @param o1 first object
     * @param o2 second object
     * @return negative, zero, or positive if first object is less than, equal
     * to or greater than second object
     */
    static int compareObjects(Object o1, Object o2) {
        int cmp;

        /*
         * Objects of differing classes are compared by their string forms.
         */
        if (o1 instanceof Comparable) {
            // Both objects must be non-null here, since the class of o2 is read directly.
            Class c1 = o1.getClass();
            Class c2 = o2.getClass();

            if (c1.equals(c2)) {
                cmp = BackwardCompatibility.compareUnsigned((Comparable) o1, (Comparable) o2);
            } else {
                String s1 = o1.toString();
                String s2 = o2.toString();

                cmp = s1.compareTo(s2);
            }
        } else if (o1 instanceof byte[] && o2 instanceof byte[]) {
            // Byte arrays are not Comparable, so they get their own unsigned lexicographic
            // ordering.
            byte[] a1 = byte[].class.cast(o1);
            byte[] a2 = byte[].class.cast(o2);

            cmp = BackwardCompatibility.compareByteArrays(a1, a2);
        } else {
            // Any other pairing, such as a non-Comparable record, falls back to comparing toString
            // results.
            String s1 = o1.toString();
            String s2 = o2.toString();

            cmp = s1.compareTo(s2);
        }

        return cmp;
    }

    /**
     * Evaluate order of one tuple relative to another at the given member.
     * 
     * @param t1 first tuple
     * @param t2 second tuple
     * @param pos tuple offset
     * @return negative, zero, or positive if tuple member is less than, equal
     * to or greater than corresponding tuple member at the specified offset
     */
    static int compare(Tuple t1, Tuple t2, int pos) {
        int cmp = 0;

        // Both tuples need a member at pos.
        ValueRecord rec1 = t1.get(pos);
        ValueRecord rec2 = t2.get(pos);

        Object val1;
        // Scalar records are compared by their wrapped value, so numbers order numerically and
        // unsigned; other records are passed as themselves and fall to the fallbacks in
        // compareObjects.
        if (rec1 instanceof ScalarRecord) {
            val1 = rec1.getValue();
        } else {
            val1 = rec1;
        }
        Object val2;
        if (rec2 instanceof ScalarRecord) {
            val2 = rec2.getValue();
        } else {
            val2 = rec2;
        }

        cmp = BackwardCompatibility.compareObjects(val1, val2);

        return cmp;
    }
}
