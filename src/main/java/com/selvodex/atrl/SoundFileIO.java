package com.selvodex.atrl;

/**
 * Base of the sound file readers that SoundPlayer decodes with.
 */
public abstract class SoundFileIO
{
	public short[] pcm_l;
	public short[] pcm_r;
	public int pcm_size;			// samples per channel now decoded, 0 for none
	public int mSampleRate;
	public int mChannelConfig;		// AudioFormat.CHANNEL_CONFIGURATION_MONO or _STEREO
	public int mTrimPercent;

	public abstract boolean OpenFile(String filename);

	public abstract boolean ReadData(int len);

	public abstract boolean Seek(int ms);

	public abstract int getDuration();

	public abstract int getCurrentPosition();

	public abstract boolean CloseFile();

	public abstract void UpdateLength(long msec);

	public abstract int Trim(int level);
}
