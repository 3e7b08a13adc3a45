package com.selvodex.atrl;

import android.media.AudioFormat;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Reads RIFF/WAVE files of 16-bit PCM, mono or stereo, at any rate.
 */
public class WavFileIO extends SoundFileIO
{
	RandomAccessFile mFp;
	long mDataPos;		// file offset of the first sample
	long mDataLen;		// bytes of samples that may be played
	int mBlockAlign;	// bytes of one sample frame

	private static int ReadInt(RandomAccessFile fp, int bytes) throws Exception
	{
		int v = 0;
		for (int i = 0; i < bytes; i++)
		{
			v |= fp.readUnsignedByte() << (8 * i);
		}
		return v;
	}

	private static void WriteInt(RandomAccessFile fp, long pos, long v) throws Exception
	{
		fp.seek(pos);
		fp.writeInt(Integer.reverseBytes((int)v));
	}

	public boolean OpenFile(String filename)
	{
		pcm_size = 0;
		File file = new File(filename);
		try
		{
			if (!file.isFile())
			{
				return false;
			}
			mFp = new RandomAccessFile(file, "rw");
			if (ReadInt(mFp, 4) != 0x46464952 || mFp.skipBytes(4) != 4 || ReadInt(mFp, 4) != 0x45564157)
			{
				CloseFile();
				return false;
			}
			int channels = 0;
			for (;;)
			{
				// Chunks up to "data"; only "fmt " is read on the way.
				int id = ReadInt(mFp, 4);
				long size = ReadInt(mFp, 4) & 0xffffffffL;
				if (id == 0x61746164)
				{
					mDataPos = mFp.getFilePointer();
					SetDataLen(size);
					break;
				}
				long next = mFp.getFilePointer() + size + (size & 1);
				if (id == 0x20746d66)
				{
					int format = ReadInt(mFp, 2);
					channels = ReadInt(mFp, 2);
					mSampleRate = ReadInt(mFp, 4);
					mFp.skipBytes(6);
					if (format != 1 || ReadInt(mFp, 2) != 16 || channels < 1 || 2 < channels || mSampleRate <= 0)
					{
						CloseFile();
						return false;
					}
					mBlockAlign = 2 * channels;
				}
				mFp.seek(next);
			}
			if (channels == 0)
			{
				CloseFile();
				return false;
			}
			mChannelConfig = (channels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			return true;
		}
		catch (Exception e)
		{
			CloseFile();
			return false;
		}
	}

	public boolean ReadData(int len)
	{
		if (mFp == null)
		{
			return false;
		}
		try
		{
			long left = (mDataPos + mDataLen - mFp.getFilePointer()) / mBlockAlign;
			int frames = (int)Math.min(len, left);
			if (frames <= 0)
			{
				return false;
			}
			byte[] buff = new byte[frames * mBlockAlign];
			mFp.readFully(buff);
			if (pcm_l == null || pcm_l.length < frames)
			{
				pcm_l = new short[frames];
				pcm_r = new short[frames];
			}
			int ch = mBlockAlign / 2;
			for (int i = 0; i < frames; i++)
			{
				int b = i * mBlockAlign;
				pcm_l[i] = (short)((buff[b] & 0xff) | (buff[b + 1] << 8));
				pcm_r[i] = (short)((buff[b + ch * 2 - 2] & 0xff) | (buff[b + ch * 2 - 1] << 8));
			}
			pcm_size = frames;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean Seek(int ms)
	{
		if (mFp == null)
		{
			return false;
		}
		try
		{
			long pos = (long)ms * mSampleRate / 1000 * mBlockAlign;
			mFp.seek(mDataPos + Math.min(Math.max(pos, 0), mDataLen));
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public int getDuration()
	{
		if (mFp == null)
		{
			return -1;
		}
		return (int)(mDataLen / mBlockAlign * 1000 / mSampleRate);
	}

	public int getCurrentPosition()
	{
		if (mFp == null)
		{
			return -1;
		}
		try
		{
			return (int)((mFp.getFilePointer() - mDataPos) / mBlockAlign * 1000 / mSampleRate);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * The file is still being written: msec is its new length, bounded by what the file holds.
	 */
	public void UpdateLength(long msec)
	{
		if (mFp == null)
		{
			return;
		}
		try
		{
			SetDataLen(msec * mSampleRate / 1000 * mBlockAlign);
		}
		catch (Exception e)
		{
		}
	}

	private void SetDataLen(long len) throws Exception
	{
		len = Math.min(len, mFp.length() - mDataPos);
		mDataLen = Math.max(len - len % Math.max(mBlockAlign, 1), 0);
	}

	/**
	 * From the current position to the end, drops each block of 20 ms whose peak is at or below
	 * level and moves the rest down in place; then truncates the file and mends its sizes.
	 * Returns 0, -5 if no file is open, or -6 on a read or write failure.
	 */
	public int Trim(int level)
	{
		if (mFp == null)
		{
			return -5;
		}
		mTrimPercent = 0;
		try
		{
			long start = mFp.getFilePointer();
			long end = mDataPos + mDataLen;
			long rd = start;
			long wr = start;
			byte[] buff = new byte[Math.max(mSampleRate / 50, 1) * mBlockAlign];
			while (rd < end)
			{
				int n = (int)Math.min(buff.length, end - rd);
				mFp.seek(rd);
				mFp.readFully(buff, 0, n);
				rd += n;
				int peak = 0;
				for (int i = 0; i + 1 < n; i += 2)
				{
					peak = Math.max(peak, Math.abs((short)((buff[i] & 0xff) | (buff[i + 1] << 8))));
				}
				if (level < peak)
				{
					mFp.seek(wr);
					mFp.write(buff, 0, n);
					wr += n;
				}
				mTrimPercent = (int)(100 * (rd - start) / (end - start));
			}
			mFp.setLength(wr);
			WriteInt(mFp, 4, wr - 8);
			WriteInt(mFp, mDataPos - 4, wr - mDataPos);
			mDataLen = wr - mDataPos;
			mFp.seek(start);
		}
		catch (Exception e)
		{
			return -6;
		}
		mTrimPercent = 100;
		return 0;
	}

	public boolean CloseFile()
	{
		if (mFp == null)
		{
			return false;
		}
		try
		{
			mFp.close();
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			mFp = null;
		}
		return true;
	}
}
