/*
 * Sends every message to the Android log and, while enabled, also appends a timestamped line to a
 * log file in the directory given to start. start opens an appending writer and turns writing on.
 * pause closes the writers but keeps the file, and stop closes them and deletes the file. All
 * state is static and shared by every caller.
 */
package com.syderex.privusmobileads;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class PMLog
{
	private static Writer writer = null;
	private static BufferedWriter out = null;
	private static boolean enabled = false;
	/**
	 * Fields in order are the timestamp, tag, level name and message, and each line ends with
	 * CRLF.
	 */
	private static String format = "%s  %s %s: %s\r\n";
	private static File dir;
	private static String filename = "PrivusMobile.log";
	
	
	private PMLog() {}
	
	public static void v(String tag, String msg)
	{
		if(enabled)
		{
			try
			{
				// Flushing after each write puts the line in the file at once. An IO failure is
				// printed, and the message still reaches the Android log.
				out.write(String.format(format, getTimeStamp(), tag, "VERBOSE", msg));
				out.flush();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		if(enabled)
		{
			try
			{
				out.write(String.format(format, getTimeStamp(), tag, "DEBUG", msg));
				out.flush();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		if(enabled)
		{
			try
			{
				out.write(String.format(format, getTimeStamp(), tag, "INFO", msg));
				out.flush();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		if(enabled)
		{
			try
			{
				out.write(String.format(format, getTimeStamp(), tag, "WARNING", msg));
				out.flush();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Log.w(tag, msg);
	}

	
	public static void e(String tag, String msg)
	{
		if(enabled)
		{
			try
			{
				out.write(String.format(format, getTimeStamp(), tag, "ERROR", msg));
				out.flush();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Log.e(tag, msg);
	}
	
	private static String getTimeStamp()
	{
		Time t = new Time();
		t.setToNow();
		// format3339(false) gives the full date and time rather than the date alone.
		return t.format3339(false);
	}
	
	public static String getLogFileName()
	{
		// dir is null until start is called, so the name then resolves against the process's
		// working directory.
		File file = new File(dir, filename);
		return file.getAbsolutePath();
	}
	
	public static boolean exists(File dir)
	{
		File file = new File(dir, filename);
		return file.exists();
	}

	/**
	 * A call while already enabled is ignored. If the file cannot be opened, file logging stays
	 * off.
	 */
	public static void start(File dir)
	{
		if(!enabled)
		{
			PMLog.dir = dir;
			
			try
			{
				File file = new File(dir, filename);
				// Opening in append mode keeps entries from earlier runs across pause and start.
				writer = new FileWriter(file, true);
			}
			catch(IOException e)
			{
				Log.e("PrivusMobile_Log", "start() IOException: " + e.getMessage());
				e.printStackTrace();
				enabled = false;
				return;
			}
			
			out = new BufferedWriter(writer);
			enabled = true;
		}
	}
	
	public static void pause()
	{
		if(enabled)
		{
			enabled = false;
			
			try
			{
				out.close();
				writer.close();
			}
			catch(IOException e)
			{
				Log.e("PMLog", "stop() IOException: " + e.getMessage());
				e.printStackTrace();
			}
			
			out = null;
			writer = null;
		}
	}
	
	/**
	 * Unlike pause, this runs even when logging is off and null-checks each writer. It then
	 * deletes the file in the directory from the last start.
	 */
	public static void stop()
	{
		enabled = false;
		
		try
		{
			if(out != null)
				out.close();
			
			if(writer != null)
				writer.close();
			
			File file = new File(getLogFileName());
			if(file.exists())
				file.delete();
		}
		catch(IOException e)
		{
			Log.e("PMLog", "stop() IOException: " + e.getMessage());
			e.printStackTrace();
		}
		
		out = null;
		writer = null;
	}
}
