/*
 * Holds permission name constants: a C2D message permission under this package and a remote API
 * permission.
 */
package com.garvimex.xyz;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.garvimex.xyz.permission.C2D_MESSAGE";
		public static final String REMOTE_API ="app.vpn.target.REMOTE_API";
	}
}
