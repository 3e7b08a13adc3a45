/*
 * Reads and writes Ogg Vorbis audio through a RandomAccessFile, with the Vorbis class doing the
 * coding. To read, call OpenFile, then ReadData repeatedly; each call decodes one chunk into
 * pcm_l/pcm_r and sets pcm_size. To write, call CreateFile, then WriteData for each block of mono
 * samples. Both modes end with CloseFile, which uses mRWtype to pick flush or decoder teardown.
 * Duration and seek positions are estimated linearly from file length and one header bitrate, not
 * from sample counts.
 */
package com.selvodex.atrl;

import android.media.AudioFormat;

import java.io.File;
import java.io.RandomAccessFile;

public class OggFileIO extends SoundFileIO
{
	byte[] buff_encoded;
	int[] head = null;
	long mFileLen;
	int mDuration;
	RandomAccessFile mFp;
	File mFile;
	boolean mPlayState;
	int mRWtype;					// 0=write, 1=read
	int oggSize;

	/**
	 * Returns the little-endian 32-bit value at offset 0x2C, after checking the "OggS" magic and
	 * skipping the four bytes at 0x28. It returns 0 on a short read, a wrong magic or any
	 * exception. The read leaves fp positioned after that value.
	 */
	private static int GetBitRate(RandomAccessFile fp)
	{
		byte[] buff = new byte[4];

		try
		{
			if (fp.read(buff) != 4)
			{
				return 0;
			}
			if (buff[0] != 'O' || buff[1] != 'g' || buff[2] != 'g' || buff[3] != 'S')
			{
				return 0;
			}
			fp.seek(0x28);
			if (fp.read(buff) != 4)
			{
				return 0;
			}
			if (fp.read(buff) != 4)
			{
				return 0;
			}
			return (buff[0]&0xff)|((buff[1]&255)<<8)|((buff[2]&255)<<16)|((buff[3]&255)<<24);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Returns whole seconds, unlike mDuration, which is in milliseconds. For example, a
	 * 1,000,000-byte file at 128000 gives 8000000/128000 = 62.
	 */
	static public int GetTime(File file)
	{
		try
		{
			if (!file.isFile())
			{
				return 0;
			}
			long filesize = file.length();
			RandomAccessFile fp = new RandomAccessFile(file, "r");
			int bitrate = GetBitRate(fp);
			fp.close();
			if (bitrate <= 0)
			{
				return 0;
			}
			return (int)(8 * filesize / bitrate);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Feeds successive chunks to the decoder until it reports a header in head[0] == 1. It fails
	 * on EOF or a negative decode result, so the channel config and sample rate are only set on
	 * success.
	 */
	private boolean ReadHead()
	{
		try
		{
			for (;;)
			{
				int size = mFp.read(buff_encoded, 0, oggSize);
				if (0 >= size)
				{
					return false;
				}
				pcm_size = Vorbis.DecodeBuffer(buff_encoded, size, head, pcm_l, pcm_r);
				if (pcm_size < 0)
				{
					return false;
				}
				if (head[0] == 1)
				{
					// head[1] is the channel count: 1 -> mono, otherwise stereo
					mChannelConfig = (head[1] == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
					mSampleRate = head[2];
					mPlayState = true;
					return true;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean OpenFile(String filename)
	{
		mRWtype = 1;		// Read
		mPlayState = false;
		pcm_size = 0;
		mFile = new File(filename);
		try
		{
			if (!mFile.isFile())
			{
				return false;
			}
			mFp = new RandomAccessFile(mFile, "r");
			int bitrate = GetBitRate(mFp);
			if (bitrate == 0)
			{
				mFp.close();
				mFp = null;
				return false;
			}
			mFileLen = mFile.length();
			// For example, 1,000,000 bytes at 128000 gives 62500 ms; the multiply is done in long
			// before the cast.
			mDuration = (int)(8 * mFileLen * 1000 / bitrate);
			// GetBitRate moved the pointer, so decoding must restart from the first page.
			mFp.seek(0);
		}
		catch (Exception e)
		{
			mFp = null;
			return false;
		}
		Vorbis.DecodeInit();
		oggSize = 1024;
		buff_encoded = new byte[oggSize];
		head = new int[4];
		// Each channel gets its own 65536-sample output buffer, reused for every decoded chunk.
		pcm_l = new short[0x10000];
		pcm_r = new short[0x10000];
		if (ReadHead())
		{
			return true;
		}
		CloseFile();
		return false;
	}

	public int getDuration()
	{
		if (mFp == null)
		{
			return -1;
		}
		return mDuration;
	}

	/**
	 * Maps time to a byte offset linearly. For example, 31250 ms in a 62500 ms, 1,000,000-byte
	 * file seeks to byte 500000.
	 */
	public boolean Seek(int ms)
	{
		if (mFp == null)
		{
			return false;
		}
		try
		{
			mFp.seek(ms * mFileLen / mDuration);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public int getCurrentPosition()
	{
		if (mFp == null)
		{
			return -1;
		}
		try
		{
			// This is the inverse of Seek's mapping, giving milliseconds from the current byte
			// offset.
			return (int)(mDuration * mFp.getFilePointer() / mFileLen);
		}
		catch (Exception e)
		{
			return -1;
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
			int count = mFp.read(buff_encoded, 0, oggSize);
			if (0 >= count)
			{
				mPlayState = false;
				return false;
			}
			// After EOF or a decode error, the decoder is reset and the headers are parsed again
			// from byte 0. Decoding then resumes at the chunk just read.
			if (!mPlayState)
			{
				Vorbis.DecodeExit();
				Vorbis.DecodeInit();
				long cur_pos = mFp.getFilePointer();
				if (0 < cur_pos)
				{
					mFp.seek(0);
				}
				if (!ReadHead())
				{
					return false;
				}
				if (0 < cur_pos)
				{
					// ReadHead used buff_encoded, so the chunk read above is read again.
					mFp.seek(cur_pos - count);
					count = mFp.read(buff_encoded, 0, oggSize);
				}
			}
			pcm_size = Vorbis.DecodeBuffer(buff_encoded, count, head, pcm_l, pcm_r);
			if (pcm_size < 0)
			{
				mPlayState = false;
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean CreateFile(String filename, int sampleRate, int chmode, int bitrate, int trim)
	{
		mRWtype = 0;	// Write
		mDuration = 0;
		mSampleRate = sampleRate;
		mChannelConfig = chmode;
		mFile = new File(filename);
		try
		{
			if (mFile.isFile())
			{
				mFile.delete();
			}
			mFp = new RandomAccessFile(mFile, "rw");
		}
		catch (Exception e)
		{
			mFp = null;
			return false;
		}
		// The bitrate is given in kbps and passed on in bits per second; a nonzero result means
		// init failed and the new file is removed.
		if (Vorbis.VorbisInit(sampleRate, 1, bitrate * 1000) != 0)
		{
			try
			{
				mFp.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				mFile.delete();
			}
			catch (Exception e)
			{
			}
			mFp = null;
			return false;
		}
		oggSize = 32768;
		buff_encoded = new byte[oggSize];
		return true;
	}

	/**
	 * Returns 0 on success, -5 when no file is open, -6 on a write failure, or the encoder's own
	 * negative code.
	 */
	public long WriteData(short[] buff_mono, int len)
	{
		if (mFp == null)
		{
			return -5;
		}
		int count = Vorbis.EncodeBufferMono(buff_mono, len, buff_encoded, oggSize);
		if (count < 0)
		{
			return count;
		}
		try
		{
			mFp.write(buff_encoded, 0, count);
		}
		catch (Exception e)
		{
			return -6;
		}
		return 0;
	}

	public void UpdateLength(long duration)
	{
	}

	public int Trim(int level)
	{
		return -41;
	}

	public boolean CloseFile()
	{
		if (mFp == null)
		{
			return false;
		}
		boolean ret = true;
		if (mRWtype == 0)
		{
			// Remaining encoded data is flushed and written before the file is closed, or the file
			// would lose its tail.
			int count = Vorbis.EncodeFlush(buff_encoded, oggSize);
			Vorbis.VorbisClose();
			try
			{
				mFp.write(buff_encoded, 0, count);
			}
			catch (Exception e)
			{
				ret = false;
			}
		}
		else
		{
			Vorbis.DecodeExit();
		}
		try
		{
			mFp.close();
		}
		catch (Exception e)
		{
			ret = false;
		}
		// Clearing mFp makes later calls return false or -1 until the file is opened again.
		mFp = null;
		return ret;
	}

}
