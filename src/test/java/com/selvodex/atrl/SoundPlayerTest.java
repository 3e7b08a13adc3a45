/*
 * Drives SoundPlayer end to end under Robolectric, in most tests in the mode where it decodes
 * files itself, with WAV files built on the fly by wav() and output caught by ShadowPcmAudioTrack.
 * Each test sets the static settings in S, plays to completion through a latch, then checks the
 * caught samples by count, peak or zero-crossing frequency. Since settings and the caught buffer
 * are static, setUp resets them and empties the buffer; gEqualizer and gPlaySilenceLevel are left
 * alone there. One test covers MediaPlayer mode through ShadowMediaPlayer and the main looper's
 * clock.
 */
package com.selvodex.atrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
   static final int RATE = 8000;
   // the writer thread's fade-out after the last block
   static final int FADE = 256;

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Before
   public void setUp() {
      S.gPlaySpeed = true;
      S.gEqualizerType = 0;
      S.gDigitalVolume = 0;
      S.gPlaySilenceTrim = false;
      ShadowPcmAudioTrack.take();
   }

   static short[] sine(int n, int rate, double hz, int amp) {
      short[] s = new short[n];
      for (int i = 0; i < n; ++i) {
         s[i] = (short) (amp * Math.sin(2 * Math.PI * hz * i / rate));
      }
      return s;
   }

   // zero crossings of the middle half of x, as a frequency
   static double freq(short[] x, int rate) {
      int c = 0;
      // For a 22050-sample 440 Hz sine the middle half is 11025 samples with about 440 crossings,
      // giving 440 / 2 * 22050 / 11025 = 440 Hz.
      for (int i = x.length / 4 + 1; i < x.length * 3 / 4; ++i) {
         c += ((x[i - 1] < 0) != (x[i] < 0)) ? 1 : 0;
      }
      return c / 2.0 * rate / (x.length / 2);
   }

   static int peak(short[] x, int from, int to) {
      int p = 0;
      for (int i = from; i < to; ++i) {
         p = Math.max(p, Math.abs(x[i]));
      }
      return p;
   }

   File wav(String name, int rate, short[]... ch) throws IOException {
      // A 44-byte header: RIFF size 36 plus the data, a 16-byte fmt chunk with PCM format 1, byte
      // rate rate * 2 * channels, block align 2 * channels and 16 bits; one mono second at 8000 Hz
      // gives 16000 data bytes and a 16044-byte file.
      int bytes = ch[0].length * 2 * ch.length;
      ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
      b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16);
      b.putShort((short) 1).putShort((short) ch.length).putInt(rate).putInt(rate * 2 * ch.length);
      b.putShort((short) (2 * ch.length)).putShort((short) 16).put("data".getBytes()).putInt(bytes);
      for (int i = 0; i < ch[0].length; ++i) {
         for (short[] c : ch) {
            b.putShort(c[i]);
         }
      }
      // TemporaryFolder.newFile fails on a name already used, so each call within a test needs its
      // own name.
      File f = tmp.newFile(name);
      Files.write(f.toPath(), b.array());
      return f;
   }

   static SoundPlayer start(String path, int speed, CountDownLatch done) throws IOException {
      SoundPlayer sp = new SoundPlayer();
      sp.setDataSource(path);
      sp.setOnCompletionListener(mp -> done.countDown());
      sp.prepare();
      sp.setSpeed(speed);
      sp.start();
      return sp;
   }

   // plays the file to its end through SoundPlayer and gives what was written to the AudioTrack
   static short[] play(String path, int speed) throws Exception {
      CountDownLatch done = new CountDownLatch(1);
      SoundPlayer sp = start(path, speed, done);
      assertTrue(done.await(20, TimeUnit.SECONDS));
      sp.release();
      return ShadowPcmAudioTrack.take();
   }

   @Test
   public void mediaPlayerPlayback() throws Exception {
      // MediaPlayer mode: ShadowMediaPlayer keeps position on the main looper's clock, using the
      // 3000 ms duration and zero prepare delay registered below.
      S.gPlaySpeed = false;
      File f = wav("m.wav", RATE, sine(RATE, RATE, 440, 8000));
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
      SoundPlayer sp = new SoundPlayer();
      sp.setDataSource(f.getPath());
      boolean[] done = new boolean[1];
      sp.setOnCompletionListener(mp -> done[0] = true);
      sp.prepare();
      // Trim is expected to give -2 in this mode.
      assertEquals(-2, sp.Trim(100));
      assertEquals(3000, sp.getDuration());
      sp.start();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
      assertEquals(1000, sp.getCurrentPosition());
      sp.pause();
      sp.seekTo(2500);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(2500, sp.getCurrentPosition());
      sp.start();
      // From 2500 ms, 600 ms more passes the 3000 ms end, so the completion listener has run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
      assertTrue(done[0]);
      sp.release();
   }

   @Test
   public void decodedWavPlaysToEnd() throws Exception {
      short[] left = sine(RATE, RATE, 440, 8000);
      File f = wav("s.wav", RATE, left, sine(RATE, RATE, 880, 8000));
      SoundPlayer sp = new SoundPlayer();
      sp.setDataSource(f.getPath());
      sp.prepare();
      // 32000 data bytes over block align 4 at 8000 Hz make 8000 frames, 1000 ms.
      assertEquals(1000, sp.getDuration());
      assertEquals(RATE, sp.getSamplerate());
      sp.release();

      // the first 256 samples are faded in
      short[] out = play(f.getPath(), 100);
      // 8256 samples come out and, past the fade-in, match the left 440 Hz channel exactly, with
      // nothing of the 880 Hz right one.
      assertEquals(RATE + FADE, out.length);
      assertTrue(Arrays.equals(left, 256, RATE, out, 256, RATE));
   }

   @Test
   public void pauseSeekAndRelease() throws Exception {
      File f = wav("p.wav", RATE, sine(RATE, RATE, 440, 8000));
      CountDownLatch done = new CountDownLatch(1);
      SoundPlayer sp = start(f.getPath(), 100, done);
      sp.pause();
      int pos = sp.getCurrentPosition();
      Thread.sleep(100);
      assertEquals(pos, sp.getCurrentPosition());
      sp.seekTo(500);
      assertEquals(500, sp.getCurrentPosition());
      // Drops what was written before the seek, so only the remainder is counted.
      ShadowPcmAudioTrack.take();
      sp.start();
      assertTrue(done.await(20, TimeUnit.SECONDS));
      assertEquals(1000, sp.getCurrentPosition());
      sp.release();
      // After release neither worker thread may still exist, looked up by name.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         assertFalse(t.getName(), t.getName().equals("threadDecoder") || t.getName().equals("threadPlayback"));
      }
      // seeks land 100 ms early and drop the first block read there
      int block = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // At 8000 Hz, 600 ms is 4800 samples; from that one block of the minimum AudioRecord buffer
      // size goes, and the 256-sample fade-out is added.
      assertEquals(RATE * 6 / 10 - block + FADE, ShadowPcmAudioTrack.take().length);
   }

   @Test
   public void speedChangesLengthNotPitch() throws Exception {
      File f = wav("v.wav", RATE, sine(2 * RATE, RATE, 440, 8000));
      short[] fast = play(f.getPath(), 200);
      short[] slow = play(f.getPath(), 50);
      // Two seconds are 16000 samples: at 200 percent about 8000 remain, at 50 percent about
      // 32000, while frequency stays near 440 Hz.
      assertEquals(RATE, fast.length, RATE / 5);
      assertEquals(4 * RATE, slow.length, RATE / 2);
      assertEquals(440, freq(fast, RATE), 15);
      assertEquals(440, freq(slow, RATE), 15);

      SoundPlayer sp = new SoundPlayer();
      sp.setDataSource(f.getPath());
      // setSpeed clamps, so 600 reads back as 500 and 10 as 50.
      sp.setSpeed(600);
      assertEquals(500, sp.getSpeed());
      sp.setSpeed(10);
      assertEquals(50, sp.getSpeed());
      sp.release();
   }

   // output amplitude over input amplitude of a sine
   double gain(int hz) throws Exception {
      // The name carries frequency and equalizer type so each call in one test gets its own file.
      File f = wav("e" + hz + S.gEqualizerType + ".wav", 22050, sine(22050, 22050, hz, 10000));
      short[] out = play(f.getPath(), 100);
      // Leaving 4096 samples out at each end measures only the steady middle.
      return peak(out, 4096, out.length - 4096) / 10000.0;
   }

   @Test
   public void equalizerTypes() throws Exception {
      S.gEqualizerType = 1;
      // Bass passes 100 Hz near 0.9 and cuts 5000 Hz to near 0.1; treble does the reverse.
      assertEquals(0.9, gain(100), 0.08);
      assertEquals(0.1, gain(5000), 0.08);
      S.gEqualizerType = 2;
      assertEquals(0.1, gain(100), 0.08);
      assertEquals(0.9, gain(5000), 0.08);
      S.gEqualizerType = 3;
      // Gains are percentages, so 50 and 150 give amplitude ratios 0.5 at 100 Hz and 1.5 at 8000
      // Hz.
      S.gEqualizer = new int[] { 50, 50, 50, 50, 50, 150, 150 };
      assertEquals(0.5, gain(100), 0.08);
      assertEquals(1.5, gain(8000), 0.08);
      // setUp does not reset gEqualizer, so the flat default is put back here.
      S.gEqualizer = new int[] { 100, 100, 100, 100, 100, 100, 100 };
   }

   @Test
   public void digitalVolume() throws Exception {
      S.gDigitalVolume = 6;
      short[] out = play(wav("a.wav", RATE, sine(RATE, RATE, 440, 10000)).getPath(), 100);
      // Plus 6 dB multiplies by 10^(6/20), about 1.9953, so a peak of 10000 becomes about 19953.
      assertEquals(19953, peak(out, 256, RATE), 100);
      out = play(wav("b.wav", RATE, sine(RATE, RATE, 440, 20000)).getPath(), 100);
      // 20000 * 1.9953 is about 39905, past the short range, so it clips to 32767.
      assertEquals(32767, peak(out, 256, RATE), 1);
   }

   @Test
   public void silenceSkip() throws Exception {
      S.gPlaySilenceTrim = true;
      S.gPlaySilenceLevel = 1000;
      short[] x = Arrays.copyOf(new short[RATE], 2 * RATE);
      System.arraycopy(sine(RATE, RATE, 440, 8000), 0, x, RATE, RATE);
      short[] out = play(wav("q.wav", RATE, x).getPath(), 100);
      // One silent second then one second of tone; blocks peaking at or below 1000 are skipped,
      // leaving about 8000 samples whose first half is already tone.
      assertEquals(RATE, out.length, RATE / 4);
      assertTrue(peak(out, 256, out.length / 2) > 7000);
   }

   @Test
   public void levelMeter() throws Exception {
      File f = wav("l.wav", RATE, sine(RATE, RATE, 440, 12000));
      CountDownLatch done = new CountDownLatch(1);
      SoundPlayer sp = start(f.getPath(), 100, done);
      assertTrue(done.await(20, TimeUnit.SECONDS));
      // Asked twice, GetMaxAmplitude gives the same peak, so reading it does not reset it.
      assertEquals(12000, sp.GetMaxAmplitude(), 20);
      assertEquals(12000, sp.GetMaxAmplitude(), 20);
      // a quarter second a slot
      for (int i = 0; i < 4; ++i) {
         assertEquals(12000, SoundPlayer.mMaxPcm[i], 20);
      }
      // One second fills slots 0 to 3; slot 5 stays 0.
      assertEquals(0, SoundPlayer.mMaxPcm[5]);
      sp.release();
   }

   @Test
   public void trimRemovesSilenceFromPosition() throws Exception {
      short[] tone = sine(RATE, RATE, 440, 8000);
      short[] x = new short[3 * RATE];
      System.arraycopy(tone, 0, x, 0, RATE);
      System.arraycopy(tone, 0, x, 2 * RATE, RATE);
      File f = wav("t.wav", RATE, x);
      SoundPlayer sp = new SoundPlayer();
      sp.setDataSource(f.getPath());
      sp.prepare();
      sp.seekTo(500);
      // Trimming from 500 ms drops the silent middle of tone, silence, tone, leaving 2 s: 16000
      // samples or 32000 bytes, so a 32044-byte file with the sizes at offsets 4 and 40 rewritten.
      assertEquals(0, sp.Trim(100));
      assertEquals(100, sp.TrimPercent());
      assertEquals(2000, sp.getDuration());
      sp.release();
      ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
      assertEquals(44 + 4 * RATE, f.length());
      assertEquals(f.length() - 8, head.getInt(4));
      assertEquals(4 * RATE, head.getInt(40));
   }

   @Test
   public void wavErrors() throws Exception {
      File txt = tmp.newFile("x.wav");
      Files.write(txt.toPath(), "not a RIFF file".getBytes());
      assertFalse(new WavFileIO().OpenFile(txt.getPath()));
      // Trim before any OpenFile reports -5.
      assertEquals(-5, new WavFileIO().Trim(100));
   }

   @Test
   public void updateLengthPlaysOn() throws Exception {
      short[] tone = sine(RATE, RATE, 440, 8000);
      File f = wav("g.wav", RATE, Arrays.copyOf(tone, RATE / 2));
      SoundPlayer sp = new SoundPlayer();
      sp.setDataSource(f.getPath());
      CountDownLatch done = new CountDownLatch(1);
      sp.setOnCompletionListener(mp -> done.countDown());
      sp.prepare();
      // The header claims 0.5 s, 4000 samples; these 8000 bytes append the other 4000.
      ByteBuffer more = ByteBuffer.allocate(RATE).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = RATE / 2; i < RATE; ++i) {
         more.putShort(tone[i]);
      }
      try (FileOutputStream out = new FileOutputStream(f, true)) {
         out.write(more.array());
      }
      // UpdateLength(1000) raises the data length to 1000 * 8000 / 1000 * 2 = 16000 bytes, which
      // the file now holds.
      sp.UpdateLength(1000);
      assertEquals(1000, sp.getDuration());
      sp.start();
      assertTrue(done.await(20, TimeUnit.SECONDS));
      sp.release();
      // All 8000 samples play, plus the 256-sample fade-out.
      assertEquals(RATE + FADE, ShadowPcmAudioTrack.take().length);
   }
}
