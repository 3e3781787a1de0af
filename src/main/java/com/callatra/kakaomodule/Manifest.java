package com.callatra.kakaomodule;

public final class Manifest {
	public static final class permission {
		/**
		 * The permission name is fixed to the com.callatra.warstory package, whatever package uses
		 * it.
		 */
		public static final String C2D_MESSAGE = "com.callatra.warstory.permission.C2D_MESSAGE";
	}
}
