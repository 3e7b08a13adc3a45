package com.selvodex.atrl;

import java.util.Arrays;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Sample processing for SoundPlayer's decoder thread: time-scaling with the pitch kept, the FFT
 * equalizer and the digital volume.
 * The input is cut into frames of FFT size that follow each other in the output every FFT size
 * minus overlap samples, each joined to the last with a cross-fade over the overlap.
 */
public class Filter {
   private static FloatFFT_1D mFft;
   private static float[] mGain = new float[0];
   // input not yet used up; the next frame starts at mHistPos
   private static float[] mHist = new float[0];
   private static int mHistLen = 0;
   private static double mHistPos = 0;
   // the last overlap samples of the previous frame, waiting for the next one; null for none
   private static float[] mTail = null;

   public static void FftInit(int n) {
      mFft = new FloatFFT_1D(n);
   }

   public static void FftSet(float[] gain, int n) {
      mGain = Arrays.copyOf(gain, n);
   }

   public static void SoundPlayerFilter(int[] p, short[] in, short[] out, float vol) {
      int fftnum = 1 << (p[4] + 3);
      int dup = 1 << p[4];
      int hop = fftnum - dup;
      int room = out.length - fftnum - dup;
      int o = p[0];

      if (p[5] != 0) {
         mHistLen = 0;
         mHistPos = 0;
         mTail = null;
      }
      if (mHist.length < mHistLen + p[1]) {
         mHist = Arrays.copyOf(mHist, 2 * (mHistLen + p[1]));
      }
      for (int i = 0; i < p[1]; ++i) {
         mHist[mHistLen++] = in[i];
      }

      if (p[2] == 1024 && p[3] == 0) {
         // NO PROCESSING: the rest of the input joins the last frame as one long frame
         int a = (int) mHistPos;
         if (mTail != null && a + dup <= mHistLen) {
            CrossFade(mHist, a, dup);
         }
         while (mTail == null && a < mHistLen && o < room) {
            out[o++] = Clip(mHist[a++] * vol);
         }
         mHistPos = Math.max(a, mHistPos);
      } else {
         boolean search = (p[2] != 1024);
         while (o + hop <= room) {
            int a = (int) mHistPos;
            if (mHistLen < a + fftnum + (search ? dup : 0)) {
               break;
            }
            if (search && mTail != null) {
               a += BestShift(a, dup);
            }
            float[] frame = Arrays.copyOfRange(mHist, a, a + fftnum);
            if (p[3] > 0 && mGain.length == fftnum) {
               Equalize(frame);
            }
            if (mTail != null) {
               CrossFade(frame, 0, dup);
            }
            for (int i = 0; i < hop; ++i) {
               out[o++] = Clip(frame[i] * vol);
            }
            mTail = Arrays.copyOfRange(frame, hop, fftnum);
            mHistPos += hop * p[2] / 1024.0;
         }
      }

      // DROP THE USED INPUT
      int used = Math.min((int) mHistPos, mHistLen);
      System.arraycopy(mHist, used, mHist, 0, mHistLen - used);
      mHistLen -= used;
      mHistPos -= used;

      int peak = 0;
      for (int i = 0; i < o; ++i) {
         peak = Math.max(peak, Math.abs(out[i]));
      }
      p[0] = o;
      p[1] = o;
      p[2] = peak;
   }

   // Fades from mTail into buf[off..off+dup) and forgets mTail.
   private static void CrossFade(float[] buf, int off, int dup) {
      for (int i = 0; i < dup; ++i) {
         buf[off + i] = mTail[i] + (buf[off + i] - mTail[i]) * (i + 0.5f) / dup;
      }
      mTail = null;
   }

   // The shift in 0..dup-1 of a frame starting at mHist[a] that best continues mTail.
   private static int BestShift(int a, int dup) {
      int best = 0;
      double bestv = -Double.MAX_VALUE;
      for (int s = 0; s < dup; ++s) {
         double c = 0;
         double e = 1;
         for (int i = 0; i < dup; ++i) {
            float x = mHist[a + s + i];
            c += mTail[i] * x;
            e += x * x;
         }
         c /= Math.sqrt(e);
         if (bestv < c) {
            bestv = c;
            best = s;
         }
      }
      return best;
   }

   // FFT, one gain per bin as FftSet kept them, inverse FFT.
   private static void Equalize(float[] f) {
      int n = f.length;
      mFft.realForward(f);
      f[0] *= mGain[0];
      f[1] *= mGain[n >> 1];
      for (int k = 1; k < (n >> 1); ++k) {
         f[2 * k] *= mGain[k];
         f[2 * k + 1] *= mGain[k];
      }
      mFft.realInverse(f, true);
   }

   private static short Clip(float v) {
      return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
   }
}
