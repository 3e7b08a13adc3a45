package com.selvodex.atrl;

import android.content.SharedPreferences;

/**
 * Settings shared by the app's parts, with their defaults, and small helpers.
 */
public class S {
   // true: SoundPlayer decodes the file itself (speed, equalizer, volume); false: MediaPlayer
   public static boolean gPlaySpeed = false;
   // 0 off, 1 bass, 2 treble, 3 custom gains from gEqualizer
   public static int gEqualizerType = 0;
   // digital volume in dB, SoundPlayer.VOLUME_MIN..SoundPlayer.VOLUME_MAX
   public static int gDigitalVolume = 0;
   // skip output blocks whose peak is at or below gPlaySilenceLevel
   public static boolean gPlaySilenceTrim = false;
   public static int gPlaySilenceLevel = 100;
   // gains in percent at the frequencies of SoundPlayer.gEqualizerMap
   public static int[] gEqualizer = { 100, 100, 100, 100, 100, 100, 100 };
   // background colours, one for each entry of the arrays bkcolor_names and bkcolor_values
   public static int[] BKCOLOR = { 0xff000000, 0xff000080, 0xff006400, 0xff800000, 0xffffffff };

   public static boolean endsWith(String str, String suffix, boolean ignoreCase) {
      int start = str.length() - suffix.length();
      return 0 <= start && str.regionMatches(ignoreCase, start, suffix, 0, suffix.length());
   }

   public static String GetStringPreference(SharedPreferences sp, String key, String def) {
      return sp.getString(key, def);
   }

   public static void SetStringPreference(SharedPreferences sp, String key, String value) {
      sp.edit().putString(key, value).apply();
   }
}
