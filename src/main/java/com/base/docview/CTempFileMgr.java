/*
 * Empties the app-private inbox and temp directories through CGlobalFun.myDelete, reaching a
 * Context through CUnitContext.
 */
package com.base.docview;

import android.content.Context;

public class CTempFileMgr {
	public static final String INBOX_DIR_NAME = "inbox";
	public static final String TEMP_DIR_NAME = "temp";
	public CTempFileMgr(){
	}
	public static void myClean(){
		CGlobalFun.myDelete(CUnitContext.getInstance().getDir(INBOX_DIR_NAME,Context.MODE_PRIVATE));
		CGlobalFun.myDelete(CUnitContext.getInstance().getDir(TEMP_DIR_NAME,Context.MODE_PRIVATE));
	}
}
