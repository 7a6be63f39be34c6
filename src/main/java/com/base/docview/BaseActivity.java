/*
 * Keeps a static list of every live activity built on this class, added in onCreate and removed in
 * onDestroy, so exitActBase can finish them all, looping over a copy so removals don't disturb the
 * loop.
 */
package com.base.docview;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
	private static List<Activity> listAct = new ArrayList<Activity>();//本程序打开的Activity

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listAct.add(this);
	}

	@Override
	protected void onDestroy() {
		listAct.remove(this);
		super.onDestroy();
	}

	public void exitActBase(){//关闭所有打开的Activity
		for(Activity act : new ArrayList<Activity>(listAct)){
			act.finish();
		}
		listAct.clear();
	}
}
