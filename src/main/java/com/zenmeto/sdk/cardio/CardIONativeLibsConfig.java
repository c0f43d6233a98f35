package com.zenmeto.sdk.cardio;

/**
 * Allows the config of the native libs loading path.
 */
public class CardIONativeLibsConfig {

	/**
	 * Null or empty disables the fallback load directory.
	 */
	private static String libraryPath = null;

	/**
	 * Gets the library path.
	 *
	 * @return the library path
	 */
	static String getLibraryPath() {
		return libraryPath;
	}

	/**
	 * Sets the library path into the suggested one.
	 *
	 * @param libPath
	 *            the suggested library path
	 */
	public static void init(String libPath) {
		// Takes effect only if called before DetectorNativeMethods is first used, because its
		// static initializer loads the libraries once.
		libraryPath = libPath;
	}
}
