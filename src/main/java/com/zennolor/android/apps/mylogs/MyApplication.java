/*
 * Keeps the application context in a static field set during onCreate, so code without a Context
 * can reach it. The current-activity slot holds whatever callers last set.
 */
package com.zennolor.android.apps.mylogs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
	
    private static Context s_context = null; 
    private static Activity s_activity = null;
  
    @Override 
    public void onCreate() { 
        super.onCreate();
        s_context = getApplicationContext(); 
    } 
  
    public static Context getAppContext() { 
        return s_context; 
    } 

    public static Activity getCurrentActivity(){
    	return s_activity;
    }
    
    public static void setCurrentActivity(Activity activity){
    	s_activity = activity;
    }
}
