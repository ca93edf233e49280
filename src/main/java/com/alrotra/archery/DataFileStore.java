/*
 * Stores one serializable object per file name in the app's private files directory and keeps the
 * previous save as an "old_" copy. writeObject moves the current file aside before writing.
 * readObject falls back to that copy when the main file cannot be read, which is why fileExists
 * accepts either file. All three methods are synchronized on the class, so a save and a load never
 * overlap.
 */
package com.alrotra.archery;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DataFileStore {
	
	public synchronized static Boolean fileExists(Context context, String filename) {
		File file = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
		File oldFile = new File(context.getFilesDir().getAbsolutePath() + "/old_" + filename);
		if (!file.exists() && !oldFile.exists())
			return false;
		return true;
	}
	
	/**
	 * Returns null when both files fail to read. The "old_" prefix check stops the fallback after
	 * one level, for example "savedData.dat", then "old_savedData.dat", then null.
	 */
	public synchronized static Object readObject (Context context, String filename) {
		
		Object objRead = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		try {
			fis = new FileInputStream(new File(context.getFilesDir().getAbsolutePath() + "/" + filename));
			ois = new ObjectInputStream(fis);
			objRead = ois.readObject();
		} catch (Exception e) {
			// Fall back to the backup copy kept from the previous save
			if (!filename.startsWith("old_")) objRead = readObject(context, "old_" + filename);
		}
		finally {
			if (ois != null)
			try {
				ois.close();
			} catch (IOException e) {
			}
			if (fis != null)
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
		return objRead;
	}

	public synchronized static void writeObject(Context context, String filename, Object obj) {
		
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			File file = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);
			if (file.exists()) {
				// The rename happens before the new stream truncates the file, so an interrupted
				// write still leaves the previous save for readObject to fall back on.
				file.renameTo(new File(context.getFilesDir().getAbsolutePath() + "/old_" + filename));
			}
			
			fos = new FileOutputStream(new File(context.getFilesDir().getAbsolutePath() + "/" + filename));
			oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
		}
		catch (Exception e) {
		}
		finally {
			if (oos != null)
			try {
				oos.close();
			} catch (IOException e) {
			}
			if (fos != null)
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
	}
}
