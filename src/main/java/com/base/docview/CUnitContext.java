/*
 * Stores the running Application in a static field during onCreate, so code without a Context can
 * reach it.
 */
package com.base.docview;

import android.app.Application;

public class CUnitContext extends Application {
	private static CUnitContext instance;

	public CUnitContext() {
	}

	public static CUnitContext getInstance() {
		return instance;
	}

	@Override
		public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
