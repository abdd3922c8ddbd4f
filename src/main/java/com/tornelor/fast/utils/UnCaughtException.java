package com.tornelor.fast.utils;

import android.os.Process;

/**
 * Ends the app quietly on an uncaught exception, instead of the system's "has stopped" dialog.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		if (StaticHelper.KSAct != null)
			StaticHelper.KSAct.finish();
		Process.killProcess(Process.myPid());
	}
}
