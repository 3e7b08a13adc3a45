package com.selvodex.atrl;

import android.media.AudioFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Reads MPEG audio files, decoded by JLayer.
 */
public class Mp3FileIO extends SoundFileIO
{
	long mFileLen;
	int mDuration;
	RandomAccessFile mFp;
	Bitstream mBitstream;
	Decoder mDecoder;

	/**
	 * A new Bitstream from the file pointer on. Reads are kept short, so that the file pointer
	 * stays close to what the Bitstream has used.
	 */
	private Bitstream NewBitstream()
	{
		return new Bitstream(new InputStream()
		{
			public int read() throws IOException
			{
				return mFp.read();
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				return mFp.read(b, off, Math.min(len, 512));
			}
		});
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
			mFp = new RandomAccessFile(file, "r");
			mFileLen = file.length();
			mBitstream = NewBitstream();
			Header header = mBitstream.readFrame();
			if (header == null || header.bitrate() <= 0)
			{
				CloseFile();
				return false;
			}
			// Result is in milliseconds, from the first frame's bitrate in bits per second.
			mDuration = (int)(8 * mFileLen * 1000 / header.bitrate());
			mSampleRate = header.frequency();
			mChannelConfig = (header.mode() == Header.SINGLE_CHANNEL) ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			// Reading the first frame moved the file pointer, so decoding restarts from the
			// beginning.
			mFp.seek(0);
			mBitstream = NewBitstream();
		}
		catch (Exception e)
		{
			CloseFile();
			return false;
		}
		mDecoder = new Decoder();
		pcm_l = new short[0x1000];
		pcm_r = new short[0x1000];
		return true;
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
	 * Maps time to a byte offset in proportion to file length; the next read resyncs on the
	 * following frame.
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
			mBitstream = NewBitstream();
			mDecoder = new Decoder();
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
			return (int)(mDuration * mFp.getFilePointer() / mFileLen);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Decodes the next frame; false at the end of the file.
	 */
	public boolean ReadData(int len)
	{
		if (mFp == null)
		{
			return false;
		}
		try
		{
			Header header = mBitstream.readFrame();
			if (header == null)
			{
				return false;
			}
			pcm_size = 0;
			try
			{
				SampleBuffer out = (SampleBuffer)mDecoder.decodeFrame(header, mBitstream);
				short[] buff = out.getBuffer();
				int ch = out.getChannelCount();
				pcm_size = out.getBufferLength() / ch;
				for (int i = 0; i < pcm_size; i++)
				{
					pcm_l[i] = buff[i * ch];
					pcm_r[i] = buff[i * ch + ch - 1];
				}
			}
			catch (Exception e)
			{
				// A frame that does not decode, as the first after a Seek may, is skipped.
			}
			mBitstream.closeFrame();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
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
		try
		{
			if (mBitstream != null)
			{
				mBitstream.close();
			}
			mFp.close();
		}
		catch (Exception e)
		{
			ret = false;
		}
		mFp = null;
		return ret;
	}
}
