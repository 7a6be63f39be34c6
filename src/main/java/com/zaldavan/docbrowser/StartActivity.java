/*
 * Entry activity that decides how an opened document is shown. GetOpenFile takes the path from a
 * viewing intent, copying mail attachments into the private inbox, or from the extra a
 * registration screen sends back. An encrypted file, or a launch with no file, needs a key stored
 * through CKeyMgr. Without a key the user chooses local or network registration, and both screens
 * later restart this activity. With a key, an encrypted file is decrypted into the private temp
 * directory. Every path ends in ViewFile, with the path as the EXTRA_START_ACT extra.
 */
package com.zaldavan.docbrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;

import com.base.docview.BaseActivity;
import com.base.docview.CDeFileMgr;
import com.base.docview.CGlobalFun;
import com.base.docview.CKeyMgr;
import com.base.docview.CTempFileMgr;
import com.base.docview.CUnitContext;
import com.base.docview.LibEncrypt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StartActivity extends BaseActivity {
	public static final String EXTRA_START_ACT = "com.artifex.mupdf.START";
	public static final String INBOX_DIR_NAME = "inbox";
	public static final String TEMP_DIR_NAME = "temp";
	static int nUserSelect = 0;//用户选择什么方式注册
	private String strFileOpen = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		
		//1 获取打开的文件
		strFileOpen = GetOpenFile();
		
		//文件是不是加密文件，1为加密文件
		if("" == strFileOpen || null == strFileOpen || 1 == LibEncrypt.IsFileEncrypted(strFileOpen)){
			CKeyMgr kMgr = new CKeyMgr(StartActivity.this);
			//获取key
			String strKey = "";
			try {
				// Looked up by device ANDROID_ID and the files directory, the same pair both
				// registration screens save under.
				strKey = kMgr.GetKeyStrFromFile(Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID),getFilesDir().getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			//没有验证码，进行注册
			if("" == strKey || null == strKey){			
				RegSelectDlg();	
			}
			else{
				//2 解密文件
				if(("" != strFileOpen) && (null != strFileOpen)){
					// The decrypted copy goes into the private temp directory, which
					// CTempFileMgr.myClean empties when the app exits.
					String strDeFile = getDir(TEMP_DIR_NAME, Context.MODE_PRIVATE).toString() + "/" + CGlobalFun.GetFileName(strFileOpen);
					int iRet = CDeFileMgr.BeginToDeFile(strKey, strFileOpen, strDeFile);
					//删除加密文件
					CGlobalFun.myDelete(getDir(INBOX_DIR_NAME, Context.MODE_PRIVATE));
					if(0 != iRet){
						CGlobalFun.myDelete(getDir(TEMP_DIR_NAME, Context.MODE_PRIVATE));
						CGlobalFun.AlertBox(this, "解密文件失败");
					}
					else{
						ToFileDisplay(strDeFile);
					}
				}
				else{//从首页打开
					ToFileDisplay(strFileOpen);				
				}
			}
		}
		else{
			//如果文件不在inbox目录中就复制到inbox
			if(false == strFileOpen.startsWith(getDir(INBOX_DIR_NAME,Context.MODE_PRIVATE).toString())){				
				String newFile = getDir(INBOX_DIR_NAME, Context.MODE_PRIVATE) + "/" +
										 CGlobalFun.GetFileName(strFileOpen);
				CGlobalFun.myCopyFile(strFileOpen, newFile);
				System.out.println("copy:" + strFileOpen + " " + newFile);
				strFileOpen = newFile;
			}

			//直接显示
			ToFileDisplay(strFileOpen);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_start, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean bRet;
		
		switch(keyCode){
			// Both HOME and BACK empty inbox and temp before System.exit ends the process.
			case KeyEvent.KEYCODE_HOME:
				CTempFileMgr.myClean();
				exitActBase();
				System.exit(0);
				bRet = super.onKeyDown(keyCode, event);
				break;
			case KeyEvent.KEYCODE_BACK:
				System.out.println("start return");
				CTempFileMgr.myClean();
				System.exit(0);
				bRet = true;
				break;
			default:
				bRet = super.onKeyDown(keyCode, event);
				break;
		}

		return bRet;
	}
	
	private String GetOpenFile(){
		String filePath = null;
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction())){//打开某个文件
			// Mail providers give no file path, so the content is streamed into the inbox under
			// the name getContentName returns, and that copy is opened.
			if (uri.toString().startsWith("content://com.android.email.attachmentprovider") ||
				   uri.toString().startsWith("content://mail") ||
				   uri.toString().startsWith("content://gmail-ls"))
			{
				try {
					//保存文件至inbox
					filePath = getInboxFile(CGlobalFun.getContentName(getContentResolver(), uri)).getPath();
					InputStream is = getContentResolver().openInputStream(uri);
					CGlobalFun.saveToFile(filePath, is);
				} catch (IOException e) {
					e.printStackTrace();
					filePath = null;
				}
			}
			else{
				// For media-store file URIs, the DATA column supplies the real path, which
				// replaces the URI before decoding.
				if (uri.toString().startsWith("content://media/external/file")) {
					//if document comes from a query record, get the real filename
					Cursor cursor = getContentResolver().query(uri, new String[] {MediaStore.Files.FileColumns.DATA}, null, null,null);
					if (cursor.moveToFirst())
						uri = Uri.parse(cursor.getString(0));
					cursor.close();
				}

				filePath = Uri.decode(uri.getEncodedPath());
			}
		}
		else{//首页的操作	
			// Each registration screen returns the path under its own extra name, and the local
			// one is tried first.
			filePath = intent.getStringExtra(LocalRegActivity.EXTRA_FILEPATH_LOCAL);
			if(null == filePath){
				filePath = intent.getStringExtra(NetRegActivity.EXTRA_FILEPATH_NET);
			}
		}
		return filePath;
	}
	/**
	 * Keeps only the last path component of strName. The canonical check throws if the result
	 * still resolves outside the inbox, as with a name of "..", which resolves to the inbox's
	 * parent.
	 */
	private File getInboxFile(String strName) throws IOException{
		File inbox = getDir(INBOX_DIR_NAME, Context.MODE_PRIVATE);
		File target = new File(inbox, new File(String.valueOf(strName)).getName());
		if(!target.getCanonicalPath().startsWith(inbox.getCanonicalPath() + File.separator)){
			throw new IOException("Invalid file name: " + strName);
		}
		return target;
	}
	private void ToFileDisplay(String strFile){
		 //直接显示
		 Intent intentFileDisplay = new Intent(StartActivity.this, ViewFile.class);
		 intentFileDisplay.setAction(Intent.ACTION_VIEW);
		 intentFileDisplay.putExtra(StartActivity.EXTRA_START_ACT,strFile);
		 StartActivity.this.startActivity(intentFileDisplay);		
	}
	private void RegSelectDlg(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("当前所处位置？");//设置对话框标题
		builder.setIcon(android.R.drawable.ic_dialog_info);//设置对话框小图标
		// Item 0 opens LocalRegActivity and item 1 opens NetRegActivity, each carrying the current
		// path.
		builder.setSingleChoiceItems(new String[]{"本地注册","网络注册"}, 0, new DialogInterface.OnClickListener(){//添加列表项
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//本地注册
				if(0 == which){
					Intent intentLocal = new Intent(CUnitContext.getInstance(), LocalRegActivity.class);
					intentLocal.putExtra(StartActivity.EXTRA_START_ACT,strFileOpen);
					StartActivity.this.startActivity(intentLocal);
				}
				//网络注册
				else if(1 == which){
					Intent intentNet = new Intent(CUnitContext.getInstance(), NetRegActivity.class);
					intentNet.putExtra(StartActivity.EXTRA_START_ACT,strFileOpen);
					StartActivity.this.startActivity(intentNet);
				}
			}
		});

		// Neither back nor an outside touch can cancel the dialog, so this button is the way out
		// without registering. It empties inbox and temp and ends the process.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();//关闭对话框
				//清除inbox和temp里的所有文件
				CTempFileMgr.myClean();
				System.exit(0);
			}
		});
		//设置点击对话框外面是否不关闭对话框，为true是关闭，为false是不关闭
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();//通过show方法显示出来
	}
}
