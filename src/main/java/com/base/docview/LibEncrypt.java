/*
 * Declares native methods from the library "encrypt", which is loaded when the class initializes.
 * A load failure is only printed, so later native calls throw UnsatisfiedLinkError.
 */
package com.base.docview;

public class LibEncrypt {
   static {
      try {
          System.loadLibrary("encrypt");
      }
      catch (UnsatisfiedLinkError e) {
          System.err.println(e.getMessage());
      }
   }
   
	public native static int IsFileEncrypted(String strFilePath);
	public native static int CryptFile(int flag, String strSource, String strDest, String strKey);
	public native static String CssCrypt(String strText, String strKey, int nRandomLen, int lngCryptIndex);
	public native static String CalKey(String deviceId);
}
