/*
 * Sets up a process-wide singleton and third-party libraries when the app process starts, then
 * touches MenuManager on a background thread; getInstacne returns null before onCreate runs and
 * after onTerminate.
 */
package cn.dt.app.application;

import android.app.Application;
import android.os.AsyncTask;

import cn.dt.app.manager.MenuManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.orhanobut.logger.Logger;

import im.fir.sdk.FIR;

public class SQApplication extends Application{
	private static SQApplication sqApplication;

	public static SQApplication getInstacne() {
		return sqApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Any failure during setup is caught and printed, so app startup continues even if a
		// library fails to initialize.
		try {
			sqApplication = this;
			FIR.init(this);
			Logger.init("SQLogger");
			Fresco.initialize(this);
			InitTask task = new InitTask();
			task.execute();
		}catch (Throwable e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		sqApplication = null;
	}
	
	/** 异步任务*/
	private class InitTask extends AsyncTask<Void , Void , Object> {
		
		@Override
		protected Object doInBackground(Void... params) {
			MenuManager.getInstance();
			return null;
		}
	}
}
