/*
 * Checks MPEG audio support: a bundled 1.5 s file is played through SoundPlayer in decoding mode
 * and measured for duration, rate, length and pitch, and a text file under an .mp3 name must fail
 * to open.
 */
package com.selvodex.atrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp3FileIOTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   // sine440.mp3: 1.5 s of a 440 Hz sine, 22050 Hz mono at 32 kbit/s
   @Test
   public void soundPlayerPlaysMp3() throws Exception {
      String mp3 = getClass().getResource("/sine440.mp3").getPath();
      S.gPlaySpeed = true;
      SoundPlayer sp = new SoundPlayer();
      sp.setDataSource(mp3);
      sp.prepare();
      // Mp3FileIO derives duration from file size and the first frame's bitrate: about 6000 bytes
      // at 32000 bit/s give 8 * 6000 * 1000 / 32000 = 1500 ms.
      assertEquals(1500, sp.getDuration(), 100);
      assertEquals(22050, sp.getSamplerate());
      sp.release();
      ShadowPcmAudioTrack.take();
      short[] out = SoundPlayerTest.play(mp3, 100);
      assertEquals(1.5 * 22050, out.length, 2000);
      assertEquals(440, SoundPlayerTest.freq(out, 22050), 5);
   }

   @Test
   public void openRejectsOtherFiles() throws Exception {
      File txt = tmp.newFile("b.mp3");
      Files.write(txt.toPath(), "not an MPEG audio file".getBytes());
      // Whether readFrame finds no header or throws, OpenFile returns false.
      assertFalse(new Mp3FileIO().OpenFile(txt.getPath()));
   }
}
