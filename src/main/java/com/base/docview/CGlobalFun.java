/*
 * Static helpers shared by the screens for paths, files, dialogs and the registration server.
 * GetKeyFromServer posts the user and password to /reg on SERVER_PORT and returns the trimmed
 * first reply line. IsRegSuc then takes the code from a reply that starts with the OK: prefix.
 */
package com.base.docview;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class CGlobalFun {
	public static final int SERVER_PORT = 8765;								//注册服务器端口
	private static final String REG_SUC = "OK:";							//注册成功时服务器应答的前缀，其后为验证码

	public static String GetFileName(String strPath){//路径中的文件名
		// Takes the text after the last slash, so "/sdcard/a.docx" gives "a.docx"; with no slash
		// lastIndexOf is -1 and the whole string comes back.
		return strPath.substring(strPath.lastIndexOf('/') + 1);
	}
	public static void myDelete(File file){//删除目录下的所有文件
		File[] files = file.listFiles();
		if(null == files){
			return;
		}
		for(File f : files){
			// Empties each subdirectory before deleting it, since File.delete fails on a non-empty
			// directory; the top directory passed in is kept, and a plain file gives null from
			// listFiles and is left alone.
			myDelete(f);
			f.delete();
		}
	}
	public static void AlertBox(Context context, String strMsg){//提示框
		new AlertDialog.Builder(context).setMessage(strMsg).setNeutralButton("确定", null).show();
	}
	public static int myCopyFile(String strSrc, String strDes){//拷贝文件，覆盖已有文件
		return CDeFileMgr.myCopyFile(strSrc, strDes, true);
	}
	public static String getContentName(ContentResolver resolver, Uri uri){//附件的显示名
		String strName = null;
		Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if(null != cursor){
			if(cursor.moveToFirst()){
				strName = cursor.getString(0);
			}
			cursor.close();
		}
		// Falls back to the URI's last path segment when the provider returns no cursor, no row or
		// a null name.
		return null != strName ? strName : uri.getLastPathSegment();
	}
	public static void saveToFile(String strPath, InputStream fosfrom) throws IOException{//将流保存到文件
		FileOutputStream fosto = new FileOutputStream(strPath);
		try{
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
		}
		finally{
			// The caller's input stream is closed here as well, even when reading or writing
			// throws.
			fosfrom.close();
			fosto.close();
		}
	}
	public static String genRandom(){//产生6位随机数
		// nextInt(1000000) gives 0 to 999999, and %06d pads it, so 42 becomes "000042".
		return String.format("%06d", new SecureRandom().nextInt(1000000));
	}
	//向注册服务器申请验证码，返回服务器的应答，无应答返回""，连不上抛出IOException
	public static String GetKeyFromServer(String strIP, String strUser, String strPswd) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + strIP + ":" + SERVER_PORT + "/reg").openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		// Enabling output makes HttpURLConnection send a POST instead of a GET.
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		// Form-encoded body, for example user=bob&pswd=pw; URLEncoder escapes '&' and '=' inside
		// the values.
		os.write(("user=" + URLEncoder.encode(strUser, "UTF-8") + "&pswd=" + URLEncoder.encode(strPswd, "UTF-8")).getBytes("UTF-8"));
		os.close();
		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		String strRet = br.readLine();
		br.close();
		conn.disconnect();
		// A missing or blank first line gives ""; otherwise outer spaces are dropped, so "
		// OK:123456 " becomes "OK:123456".
		return (null == strRet || 0 == strRet.trim().length()) ? "" : strRet.trim();
	}
	public static String IsRegSuc(String strSerRet){//成功应答中的验证码，否则返回""
		// "OK:123456" gives "123456", while "FAIL" or any other reply gives "".
		return strSerRet.startsWith(REG_SUC) ? strSerRet.substring(REG_SUC.length()) : "";
	}
}
