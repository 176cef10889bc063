/*
 * Forwards callbacks to native code through a single receiver set by registerMessageReceiver. The
 * shorter overloads pass null for the string or byte parameters they lack, and the full form packs
 * the parameters into lists before the call.
 */
package com.hg.framework;

import java.util.ArrayList;

public class NativeMessageHandler {
		
    private static INativeMessageReceiver sNativeMessageReceiverJNI;
    
    public static void registerMessageReceiver(INativeMessageReceiver messageReceiver) {
    	sNativeMessageReceiverJNI = messageReceiver;
    }
    
    public static void fireNativeCallback(int nativeObject, int methodId, String moduleIdentifier) {
    	fireNativeCallback(nativeObject, methodId, moduleIdentifier, null, null);
    }
    
    public static void fireNativeCallback(int nativeObject, int methodId, String moduleIdentifier, String[] stringParams) {
    	fireNativeCallback(nativeObject, methodId, moduleIdentifier, stringParams, null);
    }
    
    public static void fireNativeCallback(int nativeObject, int methodId, String moduleIdentifier, String[] stringParams, byte[] byteParams) {
    	// A zero native object means there is no callback target, so nothing is sent. Otherwise
    	// the receiver must already be registered, because it is called without a null check.
    	if (nativeObject == 0)
    		return;
    	
    	ArrayList<String> stringParamList = null;
    	if (stringParams != null) {
    		stringParamList = new ArrayList<String>(stringParams.length);
    		for (int i = 0; i < stringParams.length; i++) {
    			stringParamList.add(stringParams[i]);
    		}
    	}
    	ArrayList<byte[]> byteParamList = null;
    	if (byteParams != null) {
    		// The byte array is passed as the only element of a one-item list.
    		byteParamList = new ArrayList<byte[]>(1);
    		byteParamList.add(byteParams);
    	}
    	
    	sNativeMessageReceiverJNI.onNativeMessageReceived(nativeObject, methodId, moduleIdentifier, stringParamList, byteParamList);
    }

}
