/*
 * Replacement for the native conversions library's ConversionName (the real
 * library can't be had here); Conversion performs these on this machine.
 */
package org.raltatix.os.conversions;

/**
 * Native conversions, each taking one Number argument.
 */
public enum ConversionName {
	/** User id to the user name in /etc/passwd. */
	UID_TO_USERNAME,
	/** Group id to the group name in /etc/group. */
	GID_TO_GROUPNAME
}
