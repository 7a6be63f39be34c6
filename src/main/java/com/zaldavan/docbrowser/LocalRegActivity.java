/*
 * Offline registration screen: shows a generated random and reads the 38-character code the user
 * types. It checks that code against the random through CDeFileMgr.IsValidateSuc. On success it
 * saves the code with CKeyMgr under the device ANDROID_ID and the files directory. It then
 * restarts StartActivity with the path it received, so that activity finds the stored key and
 * opens the file.
 */
package com.zaldavan.docbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.base.docview.BaseActivity;
import com.base.docview.CDeFileMgr;
import com.base.docview.CGlobalFun;
import com.base.docview.CKeyMgr;

import java.io.IOException;

public class LocalRegActivity extends BaseActivity {
	public static final String EXTRA_FILEPATH_LOCAL = "com.zaldavan.DocxBrowser.filepathLocal";
	private String strFilePath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_reg);
		
		Intent intent = getIntent();
		// The path to open, which may be null or empty. It is only passed back to StartActivity
		// after registration.
		strFilePath = intent.getStringExtra(StartActivity.EXTRA_START_ACT);
		
		//产生随机数
		EditText editRandom = findViewById(R.id.RandomText);
		editRandom.setText(CGlobalFun.genRandom());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_local_reg, menu);
		return true;
	}
	public void regClick(View view) throws IOException{//注册
		//随机数
		EditText editRandom = findViewById(R.id.RandomText);
		String strMsgRandom = editRandom.getText().toString();

		//验证码
		EditText editValidate = findViewById(R.id.ValidateText);
		String strMsgValidate = editValidate.getText().toString();
		strMsgValidate = strMsgValidate.trim();
		
		//1 验证码长度是否为38位
		if(38 != strMsgValidate.length()){
			CGlobalFun.AlertBox(this, "请输入长度为38位的验证码");
		}
		else {
			//2 验证码是否正确
			if(false == CDeFileMgr.IsValidateSuc(strMsgValidate, strMsgRandom)){
				CGlobalFun.AlertBox(this, "验证码错误");				
			}
			else{	
				//3 保存验证码到文件
				CKeyMgr km = new CKeyMgr(LocalRegActivity.this);
				km.SavekeyToFile(Settings.Secure.getString(getBaseContext().getContentResolver(),
										   Settings.Secure.ANDROID_ID),getFilesDir().getPath(),strMsgValidate);
				
			  //4 跳转到显示
			  Intent intentToStart = new Intent(LocalRegActivity.this, StartActivity.class);
			  // StartActivity.GetOpenFile reads this extra when its intent is not ACTION_VIEW.
			  intentToStart.putExtra(EXTRA_FILEPATH_LOCAL, strFilePath);
			  LocalRegActivity.this.startActivity(intentToStart);
		  	}
		}
	}
	
	public void cancelClick(View view){//取消
		this.finish();
	}

}
