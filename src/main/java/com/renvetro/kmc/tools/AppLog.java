/*
 * Wraps android.util.Log so that output is controlled by one compile-time switch. With isLogOutput
 * false, as here, nothing is written and each method just returns the priority constant of its
 * level.
 */
package com.renvetro.kmc.tools;

import android.util.Log;

public class AppLog {
	
	/**
	 * Set to true to forward every call to Log.
	 */
	private static final boolean isLogOutput = false;

	public static int e(String tag,String msg){
		
		if(isLogOutput){
			return Log.e(tag, msg);
		}else{
			return android.util.Log.ERROR;
		}
	}
	
	public static int w(String tag,String msg){
		
		if(isLogOutput){
			return Log.w(tag, msg);
		}else{
			return android.util.Log.WARN;
		}
	}
	
	public static int i(String tag,String msg){
        
        if(isLogOutput){
            return Log.i(tag, msg);
        }else{
            return android.util.Log.INFO;
        }
    }
	
	public static int d(String tag,String msg){
		
		if(isLogOutput){
			return Log.d(tag, msg);
		}else{
			return android.util.Log.DEBUG;
		}
	}
	
	public static int v(String tag,String msg){
		
		if(isLogOutput){
			return Log.v(tag, msg);
		}else{
			return android.util.Log.VERBOSE;
		}
	}
	
}
