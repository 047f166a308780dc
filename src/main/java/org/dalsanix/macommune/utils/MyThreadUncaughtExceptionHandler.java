/*
 * Logs any uncaught throwable under the tag "ERREUR GRAVE", with its message, thread name and
 * stack trace, and does not rethrow it.
 */
package org.dalsanix.macommune.utils;

import android.util.Log;

public class MyThreadUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public String toString() {
		return "Vérifiez votre connexion internet";
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("ERREUR GRAVE", "Received exception '" + ex.getMessage() + "' from thread " + thread.getName(), ex);
	}
}
