package app.build.config;

/**
 * Switches of this build. encryptionEnabled opens the local database with the key from
 * AppUtils.getKeyStore() instead of an empty password; SHOW_DATABASE_VERSION shows the database
 * version in the splash screen's version toast.
 */
public class BuildFlags {
	public static boolean encryptionEnabled = false;
	public static Boolean SHOW_DATABASE_VERSION = Boolean.FALSE;
}
