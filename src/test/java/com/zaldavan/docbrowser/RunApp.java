/*
 * Walks a chain of intents: each is turned back into its activity class, built and idled, then its
 * visible texts and any new dialog are printed. The intent that activity started, if any, drives
 * the next pass, and the run ends when a screen starts nothing. lastDialog carries over between
 * passes so a dialog still showing from an earlier screen is not printed again.
 */
package com.zaldavan.docbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

// 启动程序：在Robolectric中像Android一样启动StartActivity（桌面启动，或以ACTION_VIEW打开-Dopen给出的文件），
// 跟随它启动的Activity，打印每个画面显示的内容。不保存验证码。mvn test -Dtest=RunApp [-Dopen=PATH]
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		//设备标识，Robolectric默认没有
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String strOpen = System.getProperty("open");
		// Without -Dopen it imitates a launcher start; a relative path is made absolute so the
		// file URI is complete.
		Intent intent = null == strOpen ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(strOpen).getAbsoluteFile()));
		// The loop reads the component's class name, so the first intent needs an explicit class.
		intent.setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
		AlertDialog lastDialog = null;
		while(null != intent){
			Class<? extends Activity> actClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity act = Robolectric.buildActivity(actClass, intent).setup().get();
			// Runs posted messages, so dialogs and views created after onCreate exist before
			// printing.
			ShadowLooper.idleMainLooper();
			System.out.println("== " + actClass.getSimpleName());
			printTexts(act.getWindow().getDecorView());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// isShowing skips dialogs that were already dismissed.
			if(null != dialog && dialog != lastDialog && dialog.isShowing()){
				System.out.println("[对话框] " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
				// Only item dialogs have a list view; getListView is null otherwise, which the
				// condition checks on every pass.
				for(int i = 0; null != dialog.getListView() && i < dialog.getListView().getCount(); i++){
					System.out.println("  - " + dialog.getListView().getItemAtPosition(i));
				}
				lastDialog = dialog;
			}
			intent = shadowOf(act).getNextStartedActivity();
		}
	}

	private static void printTexts(View view){
		// Prints only shown, non-empty text views; ViewGroup children are visited depth first in
		// child order.
		if(view instanceof TextView && view.isShown() && 0 != ((TextView) view).getText().length()){
			System.out.println(((TextView) view).getText());
		}
		if(view instanceof ViewGroup){
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
