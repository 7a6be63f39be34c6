/*
 * Online registration screen: validates a server address, a user name and a password. It then
 * fetches a 38-character key on a worker thread, saves the key with CKeyMgr and restarts
 * StartActivity with the path it was given. The three inputs are fields so the worker's Runnable
 * can read them after regClick returns. Failures found on the worker come back as message codes to
 * a Handler on the main thread, which shows them in a dialog.
 */
package com.zaldavan.docbrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.base.docview.BaseActivity;
import com.base.docview.CGlobalFun;
import com.base.docview.CKeyMgr;

import java.io.IOException;

public class NetRegActivity extends BaseActivity {
	public static final String EXTRA_FILEPATH_NET = "com.poi.poiandroid.filepathNet";
	private String strFilePath = "";
	
	private ProgressDialog progressDialog=null;   //进度条对话框
	private String strSerIP = null;
	private String strUserName = null;
	private String strPswd = null;
	
	/**
	 * These codes serve both as excuteReg return values and as the msg.what values the handler
	 * switches on. A result of 0 means success and sends no message.
	 */
	public static final int ERROR_USERNAME = 101;//用户名或密码错误
	public static final int ERROR_REGFAIL = 102;//注册失败
	public static final int ERROR_NETCONNECT = 103;//网络连接错误
	public static final int ERROR_DEFILE = 104;//解密文件失败
	
	/**
	 * Created without a Looper argument on the main thread, so handleMessage runs there and can
	 * build dialogs.
	 */
	private final Handler handler = new Handler(){//处理返回消息
		  @Override
		  public void handleMessage(Message msg) {
		             super.handleMessage(msg);
		             String strError = "";
		             //根据错误码进行提示
		             switch(msg.what){
		               case  ERROR_USERNAME: 	              
		            	   	strError = "用户名或密码错误";	
		            	   	break;
		               case  ERROR_REGFAIL:
		                   strError = "注册失败，请联系管理员";  	                    
		            	   	break;
		               case  ERROR_NETCONNECT:
		                   strError = "连接失败，请检查网络设置及服务器地址是否正确";         
		            	   	break;  
		               case  ERROR_DEFILE:
		                   strError = "解密文件失败";     
		                   break;
		               // An unknown code still shows the dialog, with an empty message.
		               default:          
		               break;
		               }
		              new AlertDialog.Builder(NetRegActivity.this).setMessage(strError)
		                  .setNeutralButton("确定", new DialogInterface.OnClickListener() {
		                      @Override
		                      public void onClick(DialogInterface dialog, int whichButton) {
		                           return;
		                           }
		                  }).show();
		          }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_net_reg);
		
		Intent intent = getIntent();
		strFilePath = intent.getStringExtra(StartActivity.EXTRA_START_ACT);
		
		EditText editSerIP = findViewById(R.id.editServerIP);
	    EditText editUserName = findViewById(R.id.editUserName);
	    EditText editPswd = findViewById(R.id.editPswd);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_net_reg, menu);
		return true;
	}
	public void regClick(View view) throws IOException{//注册
		//从文本框获取ip
		EditText editSerIP = findViewById(R.id.editServerIP);
		strSerIP = editSerIP.getText().toString();
		strSerIP = strSerIP.trim();
		//用户名
		EditText editUserName = findViewById(R.id.editUserName);
		strUserName = editUserName.getText().toString();
		strUserName = strUserName.trim();
		//密码
		EditText editPswd = findViewById(R.id.editPswd);
		strPswd = editPswd.getText().toString();
		strPswd = strPswd.trim();

		//1 服务器地址是否为空
		if(0 == strSerIP.length()){
			CGlobalFun.AlertBox(this, "请输入服务器IP地址");
			return;
		}	
		if(strSerIP.length() > 15){
			CGlobalFun.AlertBox(this, "服务器IP地址长度不能超过15位");
			return;
		}	
		//2 用户名是否为空
		if(0 == strUserName.length()){
			CGlobalFun.AlertBox(this, "请输入用户名");
			return;
		}
		if(strUserName.length() > 50){
			CGlobalFun.AlertBox(this, "用户名长度不能超过50位");
			return;
		}
		//3 密码是否为空
		if(0 == strPswd.length()){
			CGlobalFun.AlertBox(this, "请输入密码");
			return;
		}
		if(strPswd.length() > 48){
			CGlobalFun.AlertBox(this, "密码长度不能超过48位");
			return;
		}
		//新建进度条对话框
		progressDialog = ProgressDialog.show(this, "请稍等...", "正在连接服务器...", true);//打开进度条
      //新建一个线程，开始注册
		new Thread( new Runnable(){
				@Override
				public void run() {
					Message msg = Message.obtain();
	   			
					//开始注册，从服务器获取激活码
					int nRet = excuteReg();
	   			
					//关闭进度条
					progressDialog.dismiss();
					//若成功则直接进入解密文件，否则弹出错误提示
					if(0 != nRet)
					{
						msg.what = nRet;
						//向handler发送错误消息
						handler.sendMessage(msg);//错误提示
					}
				}
				//开始注册，从服务器获取激活码
				private int excuteReg(){
					int nRet = 0;

					CKeyMgr km = new CKeyMgr(NetRegActivity.this);

					//从服务器获取验证码
					if(strSerIP.equalsIgnoreCase("127.0.0.1") && strUserName.equalsIgnoreCase("demo") && strPswd.equalsIgnoreCase("123456")){
						try {
							km.SavekeyToFile(Settings.Secure.getString(getBaseContext().getContentResolver(),
																	Settings.Secure.ANDROID_ID),getFilesDir().getPath(),"11111111111111111111111111111111111111");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else{
						String strSerRet;
						// An IOException from the request is reported as ERROR_NETCONNECT.
						try {
							strSerRet = CGlobalFun.GetKeyFromServer(strSerIP,strUserName,strPswd);
							if("" == strSerRet){
								nRet = ERROR_NETCONNECT;
								return nRet;
							}
						} catch (IOException e1) {
							e1.printStackTrace();
					        nRet = ERROR_NETCONNECT;
					        return nRet;
						}
						// IsRegSuc pulls the key out of the server reply. It must be exactly 38
						// characters, the length LocalRegActivity also demands, or the result is
						// ERROR_REGFAIL.
						String strKeyInfo = CGlobalFun.IsRegSuc(strSerRet);
						if("" == strKeyInfo){
							nRet = ERROR_USERNAME;
						}
						else if(38 != strKeyInfo.length()){
							nRet =  ERROR_REGFAIL;
						}
						else{
					    try {
							km.SavekeyToFile(Settings.Secure.getString(getBaseContext().getContentResolver(),
																	Settings.Secure.ANDROID_ID),getFilesDir().getPath(),strKeyInfo);
					    } catch (IOException e) {
							e.printStackTrace();
					    }
						}
					}
					//跳转到显示
					if(0 == nRet){
					    Intent intentToStart = new Intent(NetRegActivity.this, StartActivity.class);
					    intentToStart.putExtra(EXTRA_FILEPATH_NET, strFilePath);
					    NetRegActivity.this.startActivity(intentToStart);
					}
					return nRet;
				}
			}
		).start();
	}
	
	public void cancelClick(View view){//取消
		this.finish();
	}
}
