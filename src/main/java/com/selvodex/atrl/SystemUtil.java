/*
 * Estimates CPU load as a percentage by scaling the busy fraction from /proc/stat by how close the
 * cores ran to their highest known clock, based on cpufreq time_in_state counters. The static
 * fields keep the previous counter values, so each GetCpu call measures the interval since the
 * previous call, and the first call measures from boot. The frequency table is filled on the fly
 * and shared across all cores.
 */
package com.selvodex.atrl;

import java.io.RandomAccessFile;

public class SystemUtil
{
	private static final int MAXHZNO = 32;
	
	private static long cpuTime;
	private static long idleTime;
	private static long[] mHz = new long[MAXHZNO];
	
	private static long[] mHzOTime = new long[MAXHZNO];
	private static long[] mHzNTime = new long[MAXHZNO];
	private static int mHzNo;
	private static long mMaxHz;
	
	// Busy fraction of the CPU since the previous call, read from /proc/stat; -1 if unreadable
	private static float GetStat()
	{
		float rv = -1;
		RandomAccessFile fp;
		
		try
		{
			fp = new RandomAccessFile("/proc/stat", "r");
		}
		catch(Exception e)
		{
			return rv;
		}
		
		try
		{
			while(true)
			{
				String str = fp.readLine();
				if ( str == null )break;
				
				// Splitting on runs of spaces handles the double space after the "cpu" label.
				String[] token = str.split(" +");
				
				if (    token[0].equalsIgnoreCase("cpu")
					 && 5 <= token.length
				   )
				{
					// The aggregate "cpu" line is used: user, nice and system count as busy, and
					// the fourth field is idle.
					long cputime = Long.parseLong(token[1]) + Long.parseLong(token[2]) + Long.parseLong(token[3]);
					long idletime = Long.parseLong(token[4]);
					
					long dcpu = cputime - cpuTime;
					long didle = idletime - idleTime;
					
					// Two calls with no tick between them give zero deltas, so 0 is returned
					// instead of dividing by zero.
					if ( 0 < (dcpu + didle) )
					{
						rv = (float)dcpu / (dcpu + didle);
					}
					else rv = 0;
					
					cpuTime = cputime;
					idleTime = idletime;
					break;
				}
			}
		}
		catch( Exception e ){ }
		
		try { fp.close(); } catch( Exception e ){ }
		
		return rv;
	}
	
	private static boolean SetHzTimeData(long hz
										,long hztime
										)
	{
		// Times for the same frequency from different cores add into one entry.
		for ( int i = 0; i < mHzNo; i++ )
		{
			if ( mHz[i] == hz )
			{
				mHzNTime[i] += hztime;
				return true;
			}
		}
		
		// Once 32 distinct frequencies are held, any new frequency's time is dropped.
		if ( MAXHZNO <= mHzNo )return false;

		if ( mMaxHz < hz ) mMaxHz = hz;
		mHz[mHzNo]     = hz;
		mHzNTime[mHzNo] = hztime;
		mHzOTime[mHzNo] = 0;
		
		mHzNo++;
		
		return true;
	}
	
	/**
	 * Returns false only when the file cannot be opened, which ends the per-core loop at the first
	 * missing core; a parse error just stops reading that file.
	 */
	private static boolean GetHzTimeNo(int no)
	{
		RandomAccessFile fp;
		try
		{
			fp = new RandomAccessFile("/sys/devices/system/cpu/cpu" + no + "/cpufreq/stats/time_in_state", "r");
		}
		catch(Exception e)
		{
			return false;
		}
		
		try
		{
			while(true)
			{
				String str = fp.readLine();
				if ( str == null ) break;

				String[] token = str.split(" +");
				if ( token.length < 2 )
				{
					break;
				}
				
				SetHzTimeData( Long.parseLong(token[0]), Long.parseLong(token[1]));
			}
		}
		catch( Exception e ){ }
		
		try { fp.close(); } catch( Exception e ){ }
		
		return true;
	}
	
	// Ratio of the time-weighted clock frequency since the previous call to the highest known frequency
	private static float GetHzTime()
	{
		long ctime = 0;
		long ttime = 0;
		
		int no = 0;
		
		for ( no = 0; no < mHzNo; no++ )
		{
			// The new totals are rebuilt from zero on every call, because the files report
			// cumulative times.
			mHzNTime[no] = 0;
		}
		
		for ( no = 0; true; no++ )
		{
			if ( ! GetHzTimeNo(no))break;
		}
		
		if ( mHzNo == 0 || mMaxHz == 0 )
		{
			// With no frequency data the factor is 1, so GetCpu falls back to the plain busy
			// fraction.
			return 1;
		}
		
		for ( no = 0; no < mHzNo; no++ )
		{
			float dhztime = (mHzNTime[no] - mHzOTime[no]);
			// Example: 50 ticks at 1000000 and 50 at a 2000000 maximum give ctime 25 + 50 = 75
			// over ttime 100, a factor of 0.75.
			ctime += (mHz[no] * dhztime) / mMaxHz;
			ttime += dhztime;
			
			mHzOTime[no] = mHzNTime[no];
		}
		if ( ttime == 0 )return 1.0f;
		float rv = (float)ctime / ttime;
		
		if ( 1 < rv ) rv = 1;
		
		return rv;
	}
	
	public static int GetCpu()
	{
		float cpu = SystemUtil.GetStat();
		if ( cpu < 0.0f ) return -1;
		
		float chz = SystemUtil.GetHzTime();
		
		cpu = cpu * chz * 100;

		// Example: a busy fraction of 0.4 times a factor of 0.75 gives 30.0, and adding 0.5 before
		// truncation rounds it to 30.
		return (int)(cpu + 0.5f);
	}
	
	public static int GetHz()
	{
		// The largest frequency seen, divided by 1000; time_in_state lists frequencies in kHz, so
		// this is MHz.
		return (int)(mMaxHz/1000);
	}
};
