/*
 * Process-wide static reader flags and a font path, shared by all callers.
 */
package com.tordenex.main;

public class ReaderSettings {
	public static String fontPath;
	public static boolean enabled;
	public static boolean active;
	public static boolean visible;
}
