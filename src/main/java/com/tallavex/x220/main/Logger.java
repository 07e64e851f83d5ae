/*
 * Appends each message as one line to a file in the external storage root. The file is opened,
 * written, flushed and closed on every call, so no handle is held between calls. I/O failures go
 * only to the Android log.
 */
package com.tallavex.x220.main;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
	private final static String LOG_FILE = "X10.log";

	public static void write(String msg){
		File logFile = null;
		FileWriter fWriter= null;

		logFile = new File(Environment.getExternalStorageDirectory().toString(), LOG_FILE);

		try
		{
			// The true argument makes FileWriter append rather than overwrite.
			fWriter = new FileWriter(logFile, true);
			try {
				fWriter.write(msg+"\n");
				fWriter.flush();
			} finally {
				// Closing in finally releases the file even when write or flush throws.
				fWriter.close();
			}
		}
		catch (IOException e)
		{
			Log.e("Loger.write()", e.getMessage());
		}
	}
}
