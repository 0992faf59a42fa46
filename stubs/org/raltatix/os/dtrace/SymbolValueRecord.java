/*
 * Stand-in for the DTrace consumer API's SymbolValueRecord (the real API is
 * backed by the kernel's DTrace, which this machine lacks).
 */
package org.raltatix.os.dtrace;

/**
 * A value record holding a symbol rather than a plain scalar.
 */
public interface SymbolValueRecord extends ValueRecord {
}
