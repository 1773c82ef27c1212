/*
 * Returns a fixed version string from one static method; nothing is computed at runtime.
 */
package de.dalredor.EVAJavaCouplingInterface;

/**
 * Versions-Info
 */
public class Version {
	public static String getVersion() {
		return "255.4.0";
	}
}
