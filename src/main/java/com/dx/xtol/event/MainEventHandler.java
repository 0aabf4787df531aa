/*
 * Passes download-finished, resource-path, login and payment events from Java to native code,
 * converting each string to UTF-8 bytes first. Only the download event is queued onto the
 * Cocos2d-x GL thread; the other three call their native method on the caller's thread. If
 * encoding throws, the error is logged and no native call is made.
 */
package com.dx.xtol.event;

import com.dx.util.Logger;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MainEventHandler {

	public static void NotifyDownloadEnd(String mFilePath,final int type){
        try {
            // Encoded before posting, and final so the Runnable can capture it.
            final byte[] bytesUTF8 = mFilePath.getBytes("UTF8");

            Cocos2dxHelper.getHelperListener().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                	nativeDownloadEndEvent(bytesUTF8, type);
                }
            });
        } catch (UnsupportedEncodingException e) {
            Logger.error("XtolDev","NotifyDownloadEnd Error : ", e);
        }
    }
	
	public static void NotifyUpdateFilePath(String mFilePath){
		 try {
			 byte[] bytesUTF8 = mFilePath.getBytes("UTF8");
			 nativeUpdateResPath(bytesUTF8);
		 } catch (UnsupportedEncodingException e) {
			 Logger.error("XtolDev","NotifyDownloadEnd Error : ", e);
		 }
	}
	
	public static void NotifyLoginSuccess(String account,String oid,String sid){
		try {
			// If any of the three encodings throws, nativeLogin is skipped entirely.
			byte[] accountBytesUTF8 = account.getBytes("UTF8");
			byte[] oidBytesUTF8 = oid.getBytes("UTF8");
			byte[] sidBytesUTF8 = sid.getBytes("UTF8");
			nativeLogin(accountBytesUTF8,oidBytesUTF8,sidBytesUTF8);
		} catch (UnsupportedEncodingException e) {
		    Logger.error("XtolDev","NotifyLoginSuccess Error : ", e);
		}
	}
	
	public static void NotifyPaySuccess(String userId,int amount){
		try {
			byte[] userIdBytesUTF8 = userId.getBytes("UTF8");
			nativePaySuccess(userIdBytesUTF8,amount);
		} catch (UnsupportedEncodingException e) {
		    Logger.error("XtolDev","NotifyPaySuccess Error : ", e);
		}
	}
	
	/**
	 * Implemented outside Java through JNI; each receives raw UTF-8 bytes rather than Java
	 * strings.
	 */
	private static native void nativeUpdateResPath(byte[] filePath);
	private static native void nativeLogin(byte[] account,byte[] oid,byte[] sid);
	private static native void nativePaySuccess(byte[] userId,int amount);
	private static native void nativeDownloadEndEvent(byte[] filePath,int type);
}
