/*
 * Appends lines to a text file on external storage through one lazily created shared instance;
 * each message gets a newline and is flushed at once.
 */
package com.flipkart.utils;

import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;

public class FileLogger {

	FileWriter iLogger;
	String iFilePath = String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), "flyte_logs.txt");
	public static FileLogger iWriter = null;
	
	public FileLogger() {
		try
		{
			iLogger = new FileWriter(iFilePath, true);			
		} catch (IOException e)
		{
			// If the file cannot be opened the writer stays null and log then silently does
			// nothing.
			iLogger = null;
		}
	}
	
	public static FileLogger getLogger()
	{
		if (iWriter == null)
		{
			iWriter = new FileLogger();
		}
		return iWriter;
	}
	
	public void log(String msg)
	{
		try
        {                                    
			if (iLogger != null)
			{
				iLogger.write(msg+"\n");
				iLogger.flush();								
			}
        } 
		catch(IOException ioe)
        {
               
        }
	}
}
