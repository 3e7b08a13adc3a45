/*
 * Declares static native Vorbis encode and decode functions, backed by a native library loaded
 * once when the class is first used.
 */
package com.selvodex.atrl;

/**
 * Native binding for the Vorbis encode/decode entry points.
 */
public class Vorbis {
   static {
      // If the library cannot be found, class initialization fails with UnsatisfiedLinkError.
      System.loadLibrary("vorbis");
   }

   // ENCODE
   public static native int VorbisInit(int samplerate, int ch, int bitrate);
   public static native int VorbisInitVbr(int ch, int samplerate, float base_quality);
   public static native int EncodeBuffer(short buffer_l[], short buffer_r[], int nSamples, byte[] outbuf, int nOutBufferLen);
   public static native int EncodeBufferMono(short buffer[], int nSamples, byte[] outbuf, int nOutBufferLen);
   public static native int EncodeFlush(byte[] outbuf, int nOutBufferLen);
   public static native void VorbisClose();

   // DECODE
   public static native void DecodeInit();
   public static native int DecodeBuffer(byte[] databuf, int datasize, int[] parameter, short[] pcm_l, short[] pcm_r);
   public static native void DecodeExit();
}
