/*
 * Stores a registration code in key.dat under the given directory, with LibEncrypt.CalKey of the
 * device id on the line before it. Reading returns the code only when that first line matches
 * CalKey of the device id passed in.
 */
package com.base.docview;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CKeyMgr {
	private static final String KEY_FILE_NAME = "key.dat";//保存验证码的文件：第一行设备标识，第二行验证码

	public CKeyMgr(Context context){
	}
	//保存验证码，与本设备绑定
	public void SavekeyToFile(String deviceId, String strDir, String strKey) throws IOException{
		FileWriter fw = new FileWriter(new File(strDir, KEY_FILE_NAME));
		try{
			fw.write(LibEncrypt.CalKey(deviceId) + "\n" + strKey);
		}
		finally{
			fw.close();
		}
	}
	//读取本设备的验证码，没有则返回""
	public String GetKeyStrFromFile(String deviceId, String strDir) throws IOException{
		File fKey = new File(strDir, KEY_FILE_NAME);
		if(false == fKey.exists()){
			return "";
		}
		BufferedReader br = new BufferedReader(new FileReader(fKey));
		try{
			String strDevice = br.readLine();
			String strKey = br.readLine();
			// A file written for another device, a missing second line or an empty code all fall
			// through to "".
			if(LibEncrypt.CalKey(deviceId).equals(strDevice) && null != strKey && 0 != strKey.length()){
				return strKey;
			}
		}
		finally{
			br.close();
		}
		return "";
	}
}
