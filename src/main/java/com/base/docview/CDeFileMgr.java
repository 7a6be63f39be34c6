/*
 * Turns a 38-character registration string into a file key and checks it against a random code.
 * Characters 0 to 31 are an encrypted key hash and 32 to 37 an encrypted six-character random.
 * Both public methods pass these pieces to the native routines in LibEncrypt.
 */
package com.base.docview;

import java.io.File;
import java.io.FileInputStream;

public class CDeFileMgr {
	/**
	 * Used only by IsValidateSuc to decrypt the random segment.
	 */
	private static String strKeyForRandom					=	"YOUR_RANDOM_KEY";					//对随机数进行加解密的初始密钥串
	private static int nRandomLength							=	6;  										//随机数加解密的随机数长度
	private static int nHashCryptIndex						=	7;    										//密钥hash串加解密的索引
	private static int nRandomCryptIndex					=	8;    										//随机数加解密的索引
	private static int nHashStrLen									=	32;											//密钥hash串的长度
	
	/**
	 * Returns the native CryptFile result, which callers treat as success when it is 0. A string
	 * shorter than 38 characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public static int BeginToDeFile(String strKeyAndRan, String strEnFile, String strDeFile){//开始解密文件
		//1 获取加密hash,随机数	
		String strEnKey = strKeyAndRan.substring(0, 32);//加密hash
		String strEnRandom = strKeyAndRan.substring(32, 38);//32～38：随机数
		// For a random segment "a1b2c3", the hash key is "a1b2c3a1b2c3", twelve characters long.
		String strHashKey = strEnRandom + strEnRandom;//strHashKey：密钥hash的加解密串
		//2 对密钥hash进行解密	
		String strDeKey = LibEncrypt.CssCrypt(strEnKey, strHashKey, nHashStrLen,  nHashCryptIndex);
	
		//3 开始解密文件
		return LibEncrypt.CryptFile(0,strEnFile, strDeFile, strDeKey);
	}
	public static boolean IsValidateSuc(String strKeyAndRan, String strRan){//验证注册码有效性
		//1 获取随机数	
		String strEnRandom = strKeyAndRan.substring(32, 38);//32～38：随机数
		//2 对随机数进行解密	
		String strDeRandom = LibEncrypt.CssCrypt(strEnRandom, strKeyForRandom, nRandomLength, nRandomCryptIndex);

		// Case is ignored, so the same random in different case still passes.
		return strRan.equalsIgnoreCase(strDeRandom);	
	}
	
	//将strSrc内容拷贝到strDes，bRewrite表示是否覆盖文件,0成功，-1失败
 static int myCopyFile(String strSrc, String strDes, boolean bRewrite){ 
		File fSrc = new File(strSrc);
		File fDes = new File(strDes);
 	   
		int nRet = -1;
 	   //文件必须存在并且可读
 	   if(false == fSrc.exists() || false == fSrc.isFile() || false == fSrc.canRead()){
 		   return nRet;
 	   }  	 
 	   //父目录不存在则创建
 		if(false == fDes.getParentFile().exists()){
 			fDes.getParentFile().mkdirs();
 		} 
 		// With bRewrite set, an existing destination is deleted before saveToFile writes it.
 		if(fDes.exists() && true == bRewrite){
 			fDes.delete();
 		}

 		try{
 		    
 		    CGlobalFun.saveToFile(strDes, new FileInputStream(fSrc));
 		}
 		catch (Exception ex){	
 		} 
 		nRet = 0;		    
 		return nRet;		
 	}
}
