/*
 * Holds the app's cloud-to-device message permission name as a constant under a nested permission
 * class.
 */
package com.dramemex;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dramemex.permission.C2D_MESSAGE";
	}
}
