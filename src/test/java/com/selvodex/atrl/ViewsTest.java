/*
 * Robolectric tests for custom views and a preference. They check that the play-position bar draws
 * its played and remaining parts, that the time text size follows the view's size, that the color
 * list preference dialog shows its rows and stores a tapped color, and that the CPU load reads as
 * a percentage. Each test builds its object on the application context or on a bare host activity
 * and drives it directly.
 */
package com.selvodex.atrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
   /**
    * An empty activity that Robolectric can launch to host the preference screen.
    */
   public static class Prefs extends PreferenceActivity {
   }

   @Test
   public void playPosViewDrawsPlayedAndRest() {
      PlayPosView v = new PlayPosView(RuntimeEnvironment.getApplication());
      v.layout(0, 0, 400, 100);
      List<String> rects = new ArrayList<>();
      // This canvas records each drawRect call as "left,top,right,bottom,color", so the test can
      // check drawing order and colors without rendering.
      Canvas canvas = new Canvas() {
         @Override
         public void drawRect(float l, float t, float r, float b, Paint paint) {
            rects.add(l + "," + t + "," + r + "," + b + "," + Integer.toHexString(paint.getColor()));
         }
      };
      v.onDraw(canvas);
      // With no position set, nothing is drawn.
      assertTrue(rects.isEmpty());
      v.setPos(0.25f);
      v.onDraw(canvas);
      // At position 0.25 on a 400-wide view the split falls at x=100. The remaining part (100 to
      // 400) is drawn first with alpha 0x40, then the played part (0 to 100) is drawn opaque.
      assertEquals(List.of("100.0,0.0,400.0,100.0,40ffff00", "0.0,0.0,100.0,100.0,ffffff00"), rects);
   }

   @Test
   public void textViewTimeSizeFollowsView() {
      TextViewTime v = new TextViewTime(RuntimeEnvironment.getApplication());
      v.layout(0, 0, 600, 100);
      // The text size is read only after onDraw runs on the new layout.
      v.onDraw(new Canvas());
      assertEquals(67.5f, v.getTextSize(), 0.01f);
      v.layout(0, 0, 100, 300);
      v.onDraw(new Canvas());
      assertEquals(22.5f, v.getTextSize(), 0.01f);
   }

   @Test
   public void colorListPreferenceStoresTappedColor() {
      PreferenceActivity activity = Robolectric.setupActivity(Prefs.class);
      PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
      ColorListPreference pref = new ColorListPreference(activity, Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.key, "bkcolor")
            .addAttribute(android.R.attr.entries, "@array/bkcolor_names")
            .addAttribute(android.R.attr.entryValues, "@array/bkcolor_values")
            .build());
      screen.addPreference(pref);
      activity.setPreferenceScreen(screen);
      // The value "2" is stored before the dialog opens, so row 2 is the one expected to be
      // checked.
      PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("bkcolor", "2").commit();

      // Position 0 is the only preference on the screen, so this click opens its dialog.
      screen.onItemClick(null, null, 0, 0);
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ListView list = dialog.getListView();
      assertEquals(S.BKCOLOR.length, list.getAdapter().getCount());
      View[] rows = new View[S.BKCOLOR.length];
      for (int i = 0; i < rows.length; ++i) {
         rows[i] = list.getAdapter().getView(i, null, list);
         // Each row's swatch must match S.BKCOLOR at the same index.
         assertEquals(S.BKCOLOR[i], ((ColorDrawable) rows[i].findViewById(R.id.bk).getBackground()).getColor());
         assertEquals(i == 2, ((RadioButton) rows[i].findViewById(R.id.ckbox)).isChecked());
      }
      assertEquals("Maroon", ((TextView) rows[3].findViewById(R.id.themename)).getText().toString());

      // Tapping row 3 should store "3" and close the dialog.
      rows[3].performClick();
      assertEquals("3", PreferenceManager.getDefaultSharedPreferences(activity).getString("bkcolor", null));
      assertFalse(dialog.isShowing());
   }

   @Test
   public void cpuLoadIsAPercentage() {
      // The first call's result is discarded; only the second is checked to lie in 0 to 100.
      SystemUtil.GetCpu();
      int cpu = SystemUtil.GetCpu();
      assertTrue(String.valueOf(cpu), 0 <= cpu && cpu <= 100);
   }
}
