package com.nightonke.boommenu;

public final class Manifest {
	public static final class permission {
		/**
		 * Same permission names as com.garvimex.xyz, both under its package prefix.
		 */
		public static final String C2D_MESSAGE = "com.garvimex.xyz.permission.C2D_MESSAGE";
		public static final String REMOTE_API ="app.vpn.target.REMOTE_API";
	}
}
