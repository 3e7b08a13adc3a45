/*
 * Plays a file through MediaPlayer or through a two-thread pipeline that feeds AudioTrack, behind
 * one MediaPlayer-like API whose methods branch on mType. In AudioTrack mode the decoder thread
 * reads PCM blocks from mSf, runs them through Filter for speed, EQ and volume, and copies each
 * result into one of two output buffers in turn. The playback thread empties those buffers in the
 * same alternating order into AudioTrack. The two threads share mState, mPcmLen, mNewMsec and
 * mSpeed. Calls must follow the order setDataSource, listeners, prepare, then start, pause and
 * seekTo, and finally release. Peak levels of each decoded block also go into a static ring that
 * other code can read.
 */
package com.selvodex.atrl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Plays a sound file either through {@link android.media.MediaPlayer} or, when
 * {@code S.gPlaySpeed} is set, by decoding it with {@link SoundFileIO}, processing it
 * with {@link Filter} and writing the result to {@link android.media.AudioTrack}
 * (see {@link #setDataSource(String)}).
 */
public class SoundPlayer {
   public static int VOLUME_MAX = 20;
   public static int VOLUME_MIN = -20;

   /**
    * true when playing via MediaPlayer
    * false when using AudioTrack (Speed Control / EQ processing mode)
    */
   private boolean mType = true;

   // mStatePB
   // 0: AudioTrack WRITE THREAD STOPPED
   // 1: AudioTrack WRITE THREAD STARTED
   private int mStatePB = 0;
   // AudioTrack mode state
   //  0: idle
   //  1: data source opened
   //  2: prepared / paused
   //  3: playing
   //  5: releasing -> 0
   // the worker threads keep running while 2 <= mState <= 4
   private int mState = 0;

   /**
    * Speed in percent, where 100 is normal. prepare resets it to 100 and setSpeed keeps it within
    * 50..500.
    */
   private int mSpeed;
   private MediaPlayer mMediaPlayer;
   private AudioTrack audioTrack = null;

   /**
    * In AudioTrack mode these listeners are called from the worker threads, and the MediaPlayer
    * argument is null.
    */
   private MediaPlayer.OnCompletionListener mCL;
   private MediaPlayer.OnErrorListener mEL;
   // pending seek position in msec, -1 if none
   private int mNewMsec;

   // ring buffer of peak amplitudes, one entry per mMaxPcmPacketSize samples
   private int mMaxPcmAmplitude = 0;
   /**
    * Value returned by GetMaxAmplitude, repeated while mMaxPcmAmplitude is -1, meaning already
    * read.
    */
   private int mMaxPrvAmplitude = 0;
   /**
    * Samples counted into the current mMaxPcm slot so far.
    */
   private int mMaxPcmLen = 0;
   /**
    * prepare sets this to a quarter second of samples, so each slot of mMaxPcm covers 250 ms.
    */
   private int mMaxPcmPacketSize = 1024;
   /**
    * Static, so it is shared by every SoundPlayer. The index is masked with 511, which keeps it
    * inside these 512 entries.
    */
   public static int[] mMaxPcm = new int[512];
   public static int mMaxPcmIdx = 0;

   /**
    * prepare recomputes these three from the sample rate. FFTNUM is 2^(FFT2N+3) and FFTDUPLEN is
    * 2^FFT2N, so FFT2N 8 gives 2048 and 256.
    */
   private int FFT2N = 8;
   private int FFTNUM = 2048;
   private int FFTDUPLEN = 256;

   /**
    * Caps both a decoded block and the length of each output buffer.
    */
   private final int MAXPCMNUM = 65520;
   /**
    * Each output buffer is free when its mPcmLen entry is 0 and full when it is above 0. Only the
    * decoder fills a free buffer and only the playback thread empties a full one.
    */
   private short[][] mPcm = new short[2][MAXPCMNUM];
   private int[] mPcmLen = new int[2]; // valid length of each PCM buffer
   /**
    * Minimum buffer size from AudioRecord.getMinBufferSize. It sizes the AudioTrack and, scaled by
    * speed, each read request.
    */
   private int mArSize;

   // DECODER OF THE CURRENT FILE
   private SoundFileIO mSf;


   // PlayBack WRITE THREAD
   // AudioTrack.write -> PCM DATA
   private Runnable threadPlayback = new Runnable() {
      // Runs while mState is 2..4. In state 3 it writes each full buffer and frees it; on leaving
      // state 3 it writes one fade-out. On exit it clears mStatePB, which release waits for.
      public void run() {
         // True means the next buffer gets a fade-in. It is set again after every fade-out, so
         // resuming ramps up instead of clicking.
         boolean fadeflag = true;
         short lastpcm = 0;
         int wwi = 0;
         
         while (true) {
            if (mState == 3) {
               if (mPcmLen[wwi] > 0) {
                  short[] tpcm = mPcm[wwi];
                  
                  // FADEIN
                  if (fadeflag) {
                     // Scales sample i by i/256 over the first 256 samples, so sample 128 is
                     // halved. Buffers shorter than 256 samples play unramped.
                     if (255 < mPcmLen[wwi]) {
                        for (short fi = 0; fi < 256; ++fi) {
                           tpcm[fi] = (short) ((tpcm[fi] * fi) >> 8);
                        }
                     }
                     
                     try {
                        Thread.sleep(10);
                     } catch (Exception e) {}
                     
                     fadeflag = false;
                  }

                  // AUDIO OUT
                  try {
                     if (audioTrack != null) {
                        audioTrack.write(tpcm, 0, mPcmLen[wwi]);
                     }
                     // mPcmLen[wwi] is above 0 here, so the index is valid. This sample is where a
                     // later fade-out starts.
                     lastpcm = tpcm[mPcmLen[wwi] - 1];
                  } catch (Exception e) { // WRITE ERROR
                     // A write failure is reported with what 0 and extra 100, and the thread then
                     // leaves its loop.
                     if (mEL != null) {
                        mEL.onError(null, 0, 100);
                     }
                     break;
                  }

                  // Zeroing the length only after the write hands the buffer back to the decoder;
                  // doing it earlier would let new data overwrite samples still being written.
                  mPcmLen[wwi] = 0; // ZERO
                  // XOR flips 0 and 1, matching the decoder's wpi order.
                  wwi = (wwi ^ 1);
               } else {
                  try {
                     Thread.sleep(1);
                  } catch (Exception e) {}
               }
               // Skips the fade-out and idle sleep while playing.
               continue;
            }

            // FADEOUT
            if (fadeflag == false) {
               // Writes one 256-sample ramp from lastpcm down to 0. With lastpcm 1000 it starts at
               // 996 and ends at 0.
               fadeflag = true;
               
               short[] tpcmFade = new short[256];
               for (short fo = 0; fo < 256; fo++) {
                  tpcmFade[fo] = (short) (((255 - fo) * lastpcm) >> 8);
               }
               try {
                  if (audioTrack != null) {
                     audioTrack.write(tpcmFade, 0, 256);
                  }
               } catch (Exception e) {}
            }

            // NODATA
            try {
               // Paused polls every 10 ms; other states poll every 1 ms.
               if (mState == 2) {
                  Thread.sleep(10);
               } else {
                  Thread.sleep(1);
               }
            } catch (Exception e) {
            }
            
            if (mState < 2 || 4 < mState) {
               break;
            }
         }
         mStatePB = 0;
      }
   };

   // READ THREAD
   // PCM DATA -> AudioTrack.write
   private Runnable threadDecoder = new Runnable() {
      // FftInit uses the FFTNUM that prepare set before starting this thread. On exit mState
      // becomes 0, which release polls for.
      public void run() {
         int wpi = 0; // OUTPUT PCM BUFFER INDEX
         int sei = 0; // SEEK STATE 2: SEEKED 1: FADE IN NEXT OUTPUT
         int pcmnew = 0; // PCM LENGTH LEFT IN tpcm
         int pcml = 0; // COPY LENGTH
         int filterReset = 1; // FILTER FLAG
         int vol = 0;
         float vrt = 1.0f;
         int vi = 0; // 1: RESUMED FROM PAUSE
         short rx = 0; // LAST OUTPUT SAMPLE
         int pcmsize = 0;
         // Input to Filter: leftover length, input size, speed1024, eqType, FFT2N and reset flag.
         // Output: [0] new leftover, [1] output count, [2] block peak.
         int[] tparam = new int[6];
         short[] tpcm = new short[FFTNUM + MAXPCMNUM + FFTDUPLEN];
         int eqType;

         Filter.FftInit(FFTNUM);

         // Snapshot compared each pass with S.gEqualizerType, so EQ changes apply while playing.
         eqType = S.gEqualizerType;
         if (eqType > 0) {
            SetEqType(eqType);
         }
         
         while (2 <= mState && mState <= 4){
            // IF PAUSE
            if (mState != 3) {
               // States 2 and 4 idle here. sei is cleared, and vi and rx are set so the first
               // block after resuming skips the decoder's own ramp; the playback thread fades in
               // instead.
               try {
                  Thread.sleep(10);
               } catch (Exception e) {
               }
               sei = 0;
               
               vi = 1;
               rx = 0;
               
               continue;
            }

            // CHANGE PLAY POINT
            if (0 <= mNewMsec) {
               // Seeks 100 ms early, so a request for 5000 reads from 4900, and sei 2 drops the
               // first block read there. Requests of 100 or less seek to 0 with no drop. Clearing
               // pcmnew discards filter output from the old position.
               if (100 < mNewMsec) {
                  mSf.Seek(mNewMsec - 100);
                  sei = 2;
               } else {
                  mSf.Seek(0);
               }
               mNewMsec = -1;
               pcmnew = 0;
            }

            // SPEED CONTROL
            int speed1024 = mSpeed * 1024 / 100;
            
            // INVALID PCMDATA -> fetch
            if (mSf.pcm_size <= 0) {
               // GETDATA for REQUIRED SIZE
               if (mSf.ReadData((mArSize * speed1024) >> 10) == false) {
                  // Each read asks for mArSize scaled by speed, e.g. 4096 at 150% (1536/1024) asks
                  // for 6144. On failure it retries after 1 ms, and completes only once both
                  // output buffers have drained.
                  try {
                     Thread.sleep(1);
                  } catch (Exception e) {}

                  // NODATA
                  if (mPcmLen[0] <= 0 && mPcmLen[1] <= 0) {
                     // STATE-RESET -> PLAYBACK COMPLETED
                     mState = 2;
                     // State 2 parks both threads as if paused, and the listener runs on this
                     // decoder thread.
                     if (mCL != null) {
                        mCL.onCompletion(null);
                     }
                  }
                  continue;
               }
            }

            // IF CHANGE POINT
            if (sei == 2 && mSf.pcm_size > 0) {
               // Discards the first block after a seek; sei 1 then asks for a fade from rx on the
               // next output.
               mSf.pcm_size = 0;
               sei = 1;
            }

            // NO PCM DATA
            if (mSf.pcm_size <= 0) {
               continue;
            }

            // limit-size by MAXPCMNUM
            if (MAXPCMNUM < mSf.pcm_size) {
               // The cap keeps the block within the output buffers and within tpcm.
               mSf.pcm_size = MAXPCMNUM;
            }

            // VOLUME-CHANGE -> dB -> MUL
            if (S.gDigitalVolume != vol) {
               // Converts dB to a gain of 10^(vol/20): 6 gives about 2.0 and -20 gives 0.1.
               vol = S.gDigitalVolume;
               if (vol == 0) {
                  vrt = 1.0f;
               } else {
                  vrt = (float) Math.pow(10.0, (vol * 0.05));
               }
            }

            // EQ-CHANGE
            if (eqType != S.gEqualizerType) {
               // Positive types reload the FFT filter. Switching to 0 sets filterReset, which
               // Filter sees once and which is then cleared.
               eqType = S.gEqualizerType;
               if (eqType > 0) {
                  SetEqType(eqType);
               } else {
                  filterReset = 1;
               }
            }

            // OUTPCMSIZE = PCMSIZE * SPEED;
            tparam[0] = pcmnew;
            tparam[1] = mSf.pcm_size;
            tparam[2] = speed1024;
            tparam[3] = eqType;
            tparam[4] = FFT2N;
            tparam[5] = filterReset;
            Filter.SoundPlayerFilter(tparam, mSf.pcm_l, tpcm, vrt);

            // INPUT CONSUMED
            mSf.pcm_size = 0;
            // Samples Filter holds back for the next pass. pcmsize is what is ready to queue now,
            // and tparam[2] carries the block peak.
            pcmnew = tparam[0];
            pcmsize = tparam[1];
            filterReset = 0;

            // SET MAXPCM
            SetMaxPcm(tparam[2], pcmsize);
            
            // No output yet, so nothing is queued and no samples are kept.
            if (pcmsize == 0) {
               continue;
            }

            // RENEW-FIRST
            if (sei == 1 && vi == 0 && 255 < pcmsize) {
               // Blends the first 256 samples from rx toward the new audio, so sample 128 lands
               // halfway. This does not happen when resuming from pause, since vi is then 1.
               sei = 0;
               for (short tt = 0; tt < 256; ++tt) {
                  tpcm[tt] = (short) ((((tpcm[tt] - rx) * tt) >> 8) + rx);
               }
            }

            // WAIT FOR A FREE OUTPUT BUFFER

            while (mPcmLen[wpi] > 0) {
                  try {
                     Thread.sleep(1);
                  } catch (Exception e) {}
                  // Waits for the playback thread to free this buffer, but stops waiting once
                  // release moves mState outside 2..4.
                  if (mState < 2 || 4 < mState) {
                     break;
                  }
            }
            
            if (mState < 2 || 4 < mState) {
               break;
            }
            
            // NOT-SILENCE-TRIM OR AMPLITUDE > SILENCE-THRESHOLD
            if (S.gPlaySilenceTrim == false ||
                S.gPlaySilenceLevel < tparam[2]) {
               // Reached when trim is off or the peak is above S.gPlaySilenceLevel. Quieter blocks
               // are dropped, which shortens silence.
               pcml = (MAXPCMNUM < pcmsize) ? MAXPCMNUM : pcmsize;
               System.arraycopy(tpcm, 0, mPcm[wpi], 0, pcml);
               // The length is set after the copy, so the playback thread never sees a partly
               // filled buffer.
               mPcmLen[wpi] = pcml;
               wpi = (wpi ^ 1);
            }

            // REMOVE PLAYED-PCMDATA

            rx = tpcm[pcmsize - 1];
            
            // Moves the samples past pcmsize to the front for the next pass. With pcmnew 3000 and
            // pcmsize 2000, 1000 samples move.
            if (pcmsize < pcmnew) {
               pcmnew -= pcmsize;
               System.arraycopy(tpcm, pcmsize, tpcm, 0, pcmnew);
            } else {
               pcmnew = 0;
            }
            sei = 0;
            vi = 0;
         }
         // Tells release this thread has stopped.
         mState = 0;
      }
   };

   @Override
   public void finalize() {
      // Frees the AudioTrack when the object is collected.
      ReleaseAudioTrack();
   }
   

   /**
    * Each call has its own try, so one failure does not skip the rest. Nulling the field makes
    * repeat calls do nothing.
    */
   private void ReleaseAudioTrack() {
      if (audioTrack != null) {
         try {
            audioTrack.pause();
         } catch (Exception e) {}
         try {
            audioTrack.flush();
         } catch (Exception e) {}
         try {
            audioTrack.stop();
         } catch (Exception e) {}
         try {
            audioTrack.release();
         } catch (Exception e) {}
         audioTrack = null;
      }
   }

   public SoundPlayer() {
   }

   /**
    * Configures the data source.
    * Uses AudioTrack playback when speed control is on; otherwise MediaPlayer.
    */
   public void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException {
      // Only allowed from idle, the state release returns to.
      if (mState != 0) throw new IllegalStateException("EC:state0");
      
      // CLEAR MEDIAPLAYER OUT
      mCL = null;
      mEL = null;
      
      ReleaseAudioTrack();

      // SPEED CONTROL OK ?
      if (S.gPlaySpeed) {
         // SET SOUNDFILEIO INSTANSE
         if (S.endsWith(path, "wav", true) == true) {
            mSf = new WavFileIO();
         } else if (S.endsWith(path, "ogg", true) == true) {
            mSf = new OggFileIO();
         } else if (S.endsWith(path, "mp3", true) == true) {
            mSf = new Mp3FileIO();
         } else {
            mSf = null;
         }
         
         // If the decoder opens, a mono 16-bit streaming AudioTrack sized to the minimum buffer is
         // created and started at once. Its samples arrive later from the playback thread.
         if (mSf != null && mSf.OpenFile(path)) {
            mArSize = AudioRecord.getMinBufferSize(mSf.mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (mArSize != AudioRecord.ERROR_BAD_VALUE) {
               try {
                  audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSf.mSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mArSize, AudioTrack.MODE_STREAM);
                  if (audioTrack != null) {
                     audioTrack.play();
                     mType = false;
                     // prepare requires exactly this state.
                     mState = 1;
                     return;
                  }
               } catch (Exception e) {
               }

               // Any failure from here on closes the decoder and falls back to MediaPlayer.
               ReleaseAudioTrack();
            }
            
            mSf.CloseFile();
         }
      }

      // MediaPlayer INSTANSE SETDATASOURCE
      mSf = null;
      
      // Also reached when speed mode is off or the extension matched no decoder.
      mType = true;
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setDataSource(path);
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mMediaPlayer.setLooping(false);
   }

   /**
    * This branches on mType and uses mMediaPlayer, so it must come after setDataSource.
    */
   public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
      if (mType) {
         mMediaPlayer.setOnCompletionListener(listener);
      } else {
         mCL = listener;
      }
   }

   public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
      if (mType) {
         mMediaPlayer.setOnErrorListener(listener);
      } else {
         mEL = listener;
      }
   }

   /**
    * Clears the meter ring in both modes. In AudioTrack mode it derives FFT sizes from the sample
    * rate and sets state 2 before starting the threads, because both loops exit when mState is
    * outside 2..4.
    */
   public void prepare() throws IllegalStateException, IOException {
      // CLEAR MAX PCM DATA
      Arrays.fill(mMaxPcm, 0);
      mMaxPcmLen = 0;
      mMaxPcmIdx = 0;

      if (mType) {
         mMediaPlayer.prepare();
         return;
      }

      if (mState != 1) {
         throw new IllegalStateException("EC:state1");
      }

      mSpeed = 100;
      mMaxPrvAmplitude = 0;
      mMaxPcmAmplitude = 0;
      mPcmLen[0] = mPcmLen[1] = 0;
      mNewMsec = -1;
      // A sample rate of 44100 gives 11025 samples per slot.
      mMaxPcmPacketSize = mSf.mSampleRate >> 2;
      if (mSf.mSampleRate < 1500) {
         FFT2N = 6;
      } else if (mSf.mSampleRate < 3000) {
         FFT2N = 7;
      } else {
         FFT2N = 8;
      }
      FFTNUM = 1 << (FFT2N+3);
      FFTDUPLEN = 1 << FFT2N;
      
      mState = 2;
      // STARTING..WAIT FOR DATASET
      try {
         new Thread(null, threadDecoder, "threadDecoder").start();
      } catch (Exception e) {
         // If the decoder thread cannot start, state is reset and the player released before the
         // error is rethrown.
         mState = 0;
         release();
         throw new IOException("EC:threadDecoder");
      }

      // WAIT FOR thread-write START
      mStatePB = 1;
      try {
         new Thread(null, threadPlayback, "threadPlayback").start();
      } catch (Exception e) {
         mStatePB = 0;
         release();
         throw new IOException("EC:threadPlayback");
      }
   }

   /**
    * If the position has reached the duration, it rewinds to 0 first, so starting after completion
    * replays the file.
    */
   public void start() throws IllegalStateException {
      if (mType) {
         mMediaPlayer.start();
         return;
      }

      if (mState < 2) {
         throw new IllegalStateException("EC:state2");
      }

      // LAST PLAYING POINT
      if (getDuration() <= getCurrentPosition()) {
         seekTo(0);
      }
      
      // Both threads pick up state 3 on their next poll.
      mState = 3;
   }

   public void pause() throws IllegalStateException {
      if (mType) {
         mMediaPlayer.pause();
         return;
      }

      if (mState < 2) {
         throw new IllegalStateException("EC:state3");
      }

      // State 2 idles the decoder and makes the playback thread write its fade-out.
      mState = 2;
   }

   /**
    * Sets state 5, waits up to 30 × 10 ms for the decoder to reset it to 0, then waits the same
    * for the playback thread. It forces both flags to 0 even if the threads have not finished.
    */
   public void release() {
      // CLEAR MAX PCM DATA
      Arrays.fill(mMaxPcm, 0);
      mMaxPcmLen = 0;
      mMaxPcmIdx = 0;

      if (mType) {
         mMediaPlayer.release();
         mMediaPlayer = null;
         return;
      }

      if (2 <= mState) {
         mState = 5;
         for (int ig = 0; ig < 30; ++ig) {
            try {
               Thread.sleep(10);
            } catch (Exception e) {}
            if (mState == 0) {
               break;
            }
         }
      }
      mState = 0;

      if (1 == mStatePB) {
         for (int ig = 0; ig < 30; ++ig) {
            try {
               Thread.sleep(10);
            } catch (Exception e) {}
            if (mStatePB == 0) {
               break;
            }
         }
         mStatePB = 0;
      }
      
      mType = true;

      ReleaseAudioTrack();
      mSf.CloseFile();
   }

   /**
    * The seek is only recorded; the decoder thread performs it. When not playing, both buffers are
    * cleared so old audio is not heard on resume.
    */
   public void seekTo(int msec) throws IllegalStateException {
      if (mType) {
         mMediaPlayer.seekTo(msec);
         return;
      }

      if (mState < 2) {
         throw new IllegalStateException("EC:state23");
      }

      mNewMsec = msec;

      if (mState != 3) {
         mPcmLen[0] = mPcmLen[1] = 0;
      }
   }

   public void UpdateLength(long msec) {
      if (mType) {
         return;
      }
      if (2 <= mState) {
         // Forwarded only once prepare has run, as mSf is open from then on.
         mSf.UpdateLength(msec);
      }
   }

   public int getSamplerate() {
      if (mType) {
         return -1;
      }
      if (mState < 2) {
         return -1;
      }
      return mSf.mSampleRate;
   }

   public int getDuration() {
      if (mType) {
         return mMediaPlayer.getDuration();
      }
      if (mState < 2) {
         return -1;
      }
      return mSf.getDuration();
   }

   public int getCurrentPosition() {
      if (mType) {
         return mMediaPlayer.getCurrentPosition();
      }
      if (mState < 2) {
         return -1;
      }

      // A pending seek is reported as the position until the decoder applies it.
      if (0 <= mNewMsec) {
         return mNewMsec;
      }
      
      return mSf.getCurrentPosition();
   }

   /**
    * Clamps the speed, so 30 becomes 50 and 600 becomes 500.
    */
   public void setSpeed(int sp) {
      if (mType) {
         return;
      }
      mSpeed = (500 < sp) ? 500 : sp;
      mSpeed = (mSpeed < 50) ? 50 : mSpeed;
   }

   public int getSpeed() {
      if (mType) {
         return 0;
      }
      return mSpeed;
   }

   public int getVolume() {
      if (mType) {
         return 0;
      }
      return S.gDigitalVolume;
   }

   /**
    * Returns the peak since the last call and marks it read with -1. Calls with no new block in
    * between repeat the previous value until SetMaxPcm raises it.
    */
   public int GetMaxAmplitude() {
      if (mType) {
         return -1;
      }

      if (mMaxPcmAmplitude == -1) {
         return mMaxPrvAmplitude;
      }
      mMaxPrvAmplitude = mMaxPcmAmplitude;
      mMaxPcmAmplitude = -1;
      
      return mMaxPrvAmplitude;
   }
   
   /**
    * The current slot keeps the highest peak. Each full packet advances the slot, and a long block
    * fills the extra slots it spans with peak. With packet 11025 and a 30000-sample block, two
    * slots are passed, 7950 samples carry over and the new slot is zeroed.
    */
   private void SetMaxPcm(int peak, int pcmsize) {
      if (mMaxPcmAmplitude < peak) {
         mMaxPcmAmplitude = peak;
      }
      if (mMaxPcm[mMaxPcmIdx] < peak) {
         mMaxPcm[mMaxPcmIdx] = peak;
      }
      
      mMaxPcmLen += pcmsize;
      if (mMaxPcmPacketSize > mMaxPcmLen) {
         return;
      }
      
      mMaxPcmIdx = (mMaxPcmIdx + 1) & 511;
      mMaxPcmLen -= mMaxPcmPacketSize;
      
      while (mMaxPcmPacketSize <= mMaxPcmLen) {
         mMaxPcm[mMaxPcmIdx] = peak;
         mMaxPcmIdx = (mMaxPcmIdx + 1) & 511;
         mMaxPcmLen -= mMaxPcmPacketSize;
      }
      
      mMaxPcm[mMaxPcmIdx] = 0; 
   }

   public int Trim(int level) {
      if (mType) {
         return -2;
      }
      
      if (0 <= mNewMsec) {
         // Applies a pending seek to the decoder before trimming.
         mSf.Seek(mNewMsec);
      }
      return mSf.Trim(level);
   }

   public int TrimPercent() {
      // Trim progress as held by the decoder.
      return mSf.mTrimPercent;
   }

   // Equalizer
   private void SetEqualizerItems(int[] gains) {
      // Builds FFT gains for bins 0..fbn, with bin srn-1 at (rate/2)·srn/(fbn+1). At 44100 Hz and
      // FFTNUM 2048, bin 0 is about 21.5 Hz and takes gains[0]. Gains are percent, so 90 becomes
      // 0.9.
      float[] filterArray = new float[FFTNUM];
      float fv = 0;
      float fc;
      int fbn = FFTNUM >> 1;
      int srn = 0;
      for (int gi = 0; gi <= fbn; ++gi) {
         ++srn;
         fc = (float) ((mSf.mSampleRate >> 1) * srn) / (fbn + 1);
         // Frequencies above the last map point keep its gain; those at or below the first take
         // gains[0].
         fv = gains[gEqualizerMap.length - 1];

         for (int ei = 0; ei < gEqualizerMap.length; ++ei) {
            if (fc <= gEqualizerMap[ei]) {
               if (ei == 0) {
                  fv = gains[0];
               } else {
                  int li = ei - 1;
                  // Linear interpolation between neighbouring map points. 2000 Hz lies midway
                  // between 1000 and 3000, so it averages gains[3] and gains[4].
                  fv = ((gains[li] * ((gEqualizerMap[ei]) - fc)) + (gains[ei] * (fc - (gEqualizerMap[li]))))
                        / ((gEqualizerMap[ei]) - (gEqualizerMap[li]));
               }
               break;
            }
         }

         filterArray[srn - 1] = fv * 0.01f;
      }
      
      // Mirrors bins 1..fbn-1 into the upper half, so filterArray[2047] equals filterArray[1].
      for (int gi = 1; gi < fbn; ++gi) {
         filterArray[FFTNUM - gi] = filterArray[gi];
      }

      Filter.FftSet(filterArray, FFTNUM);
   }



   // [0] 150Hz [1] 300Hz [2] 600Hz [3] 1kHz
   // [4] 3kHz [5] 6kHz [6] 12kHz

   public static int[] gEqualizerMap = { 150, 300, 600, 1000, 3000, 6000, 12000 };

   /**
    * Types 1 and 2 use fixed gain tables; any other type reads S.gEqualizer, which needs one gain
    * per gEqualizerMap entry.
    */
   public void SetEqType(int type) {
      if (type == 1) { // BASS BOOST
         int[] gains = { 90, 90, 80, 20, 10, 10, 10 };
         SetEqualizerItems(gains);
      } else if (type == 2) { // TREBLE BOOST
         int[] gains = { 10, 10, 20, 80, 90, 90, 90 };
         SetEqualizerItems(gains);
      } else { // CUSTOM
         SetEqualizerItems(S.gEqualizer);
      }
   }

}
