package com.selvodex.atrl;

import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test shadow: keeps the samples written to an AudioTrack with write(short[]), which
 * Robolectric's own shadow drops.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
   private static short[] written = new short[0];
   private static int count = 0;

   @Implementation
   protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
      synchronized (ShadowPcmAudioTrack.class) {
         if (written.length < count + size) {
            written = Arrays.copyOf(written, 2 * (count + size));
         }
         System.arraycopy(data, off, written, count, size);
         count += size;
      }
      return size;
   }

   /** The samples written since the last call. */
   public static synchronized short[] take() {
      short[] s = Arrays.copyOf(written, count);
      count = 0;
      return s;
   }
}
