/*
 * Exercises the Ogg Vorbis writer and reader on one file that is written once before all tests and
 * shared by them. It is read back directly and compared by length and pitch, then played through
 * SoundPlayer to its end and again after a seek, and a last test checks the failure returns for a
 * bad file and for writing with nothing created.
 */
package com.selvodex.atrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Vorbis's native library loads into one class loader: every test that reaches it is here.
@RunWith(RobolectricTestRunner.class)
public class OggFileIOTest {
   static final int RATE = 22050;

   /**
    * Static with ClassRule, so the file written in the BeforeClass method stays for every test in
    * the class.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();
   static File ogg;

   // three seconds of a 440 Hz sine at 64 kbit/s
   @BeforeClass
   public static void write() throws Exception {
      ogg = new File(tmp.getRoot(), "a.ogg");
      short[] tone = SoundPlayerTest.sine(3 * RATE, RATE, 440, 10000);
      OggFileIO w = new OggFileIO();
      assertTrue(w.CreateFile(ogg.getPath(), RATE, 2, 64, 0));
      // The 66150 samples go in chunks of 4096: sixteen full ones and a last one of 614.
      for (int i = 0; i < tone.length; i += 4096) {
         short[] part = Arrays.copyOfRange(tone, i, Math.min(i + 4096, tone.length));
         assertEquals(0, w.WriteData(part, part.length));
      }
      assertTrue(w.CloseFile());
   }

   @Test
   public void writtenFileReadsBack() {
      assertEquals(3, OggFileIO.GetTime(ogg));
      OggFileIO r = new OggFileIO();
      assertTrue(r.OpenFile(ogg.getPath()));
      assertEquals(RATE, r.mSampleRate);
      assertEquals(AudioFormat.CHANNEL_CONFIGURATION_MONO, r.mChannelConfig);
      short[] all = new short[0];
      // The body runs once before any ReadData, so whatever pcm_size OpenFile left is collected
      // too; a pcm_size of 0 adds nothing.
      do {
         all = Arrays.copyOf(all, all.length + r.pcm_size);
         System.arraycopy(r.pcm_l, 0, all, all.length - r.pcm_size, r.pcm_size);
      } while (r.ReadData(0));
      r.CloseFile();
      // RATE / 10 allows 2205 samples, a tenth of a second, either way.
      assertEquals(3 * RATE, all.length, RATE / 10);
      assertEquals(440, SoundPlayerTest.freq(all, RATE), 5);
   }

   @Test
   public void soundPlayerPlaysAndSeeks() throws Exception {
      S.gPlaySpeed = true;
      ShadowPcmAudioTrack.take();
      CountDownLatch end = new CountDownLatch(1);
      SoundPlayer sp = SoundPlayerTest.start(ogg.getPath(), 100, end);
      assertTrue(end.await(20, TimeUnit.SECONDS));
      assertEquals(3 * RATE, ShadowPcmAudioTrack.take().length, RATE / 10);

      // a seek after the end: the decoder starts again and resyncs on the next page, whose
      // samples SoundPlayer drops; the rest is about 0.7 s
      CountDownLatch again = new CountDownLatch(1);
      // The first latch is already spent, so a fresh latch and listener catch the second
      // completion.
      sp.setOnCompletionListener(mp -> again.countDown());
      sp.seekTo(2100);
      sp.start();
      assertTrue(again.await(20, TimeUnit.SECONDS));
      sp.release();
      assertEquals(0.7 * RATE, ShadowPcmAudioTrack.take().length, 0.25 * RATE);
   }

   @Test
   public void errors() throws Exception {
      File txt = new File(tmp.getRoot(), "b.ogg");
      Files.write(txt.toPath(), "not an Ogg file".getBytes());
      assertFalse(new OggFileIO().OpenFile(txt.getPath()));
      // Nothing was created, so WriteData must report -5.
      assertEquals(-5, new OggFileIO().WriteData(new short[16], 16));
   }
}
