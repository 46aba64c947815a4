/*
 * Stand-in for the logger app's service (com.qihoo.kidwatch/.logger.QihooLoggerService), which
 * can't be had here. It does the logger's work plainly: each call becomes one line of
 * qihoolog.txt in its context's files dir.
 */
package com.qihoo.kidwatch.logger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class QihooLoggerService extends IQihooLoggerService.Stub {

	public static final String LOG_FILE = "qihoolog.txt";

	private final File mFile;

	public QihooLoggerService(Context context) {
		mFile = new File(context.getFilesDir(), LOG_FILE);
	}

	@Override
	public int generalLogMessage(String tag, String info) {
		return append(tag + "|" + info);
	}

	@Override
	public int recordQihooBehavior(int behavior, int start) {
		return append(behavior + "&" + start);
	}

	/** Returns 0 once the line is written, -1 when it could not be. */
	private synchronized int append(String line) {
		try (FileWriter writer = new FileWriter(mFile, true)) {
			writer.write(line + "\n");
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
