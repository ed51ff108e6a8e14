package com.sylarix.test;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

/** Puts an expansion file of the given size where the store delivers it on the device. */
public class Obb
{
	public static File put(Context context, String fileName, long size) throws Exception
	{
		// This is the same folder that the expansion check in Helpers looks in.
		File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName(), fileName);
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			// Only the length is checked, so the file gets its size without any written content.
			out.setLength(size);
		}
		return file;
	}
}
