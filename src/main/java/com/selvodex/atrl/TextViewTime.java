/*
 * Text view that resizes its text whenever its size changes, taking the width or height as the
 * limit depending on the aspect ratio.
 */
package com.selvodex.atrl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that scales its text size to its current width and height.
 */
public class TextViewTime extends TextView {
   private int sizew = 0;
   private int sizeh = 0;

   public TextViewTime(Context context, AttributeSet attrs, int defaultStyle) {
      super(context, attrs, defaultStyle);
   }

   public TextViewTime(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public TextViewTime(Context context) {
      super(context);
   }

   /**
    * Text shrinks to the width for views narrower than 3:1 and to the height otherwise. A 300×200
    * view and a 900×100 view both get 67.5 px. The size is recomputed only when the dimensions
    * change and both are positive.
    */
   @Override
   protected void onDraw(Canvas canvas) {
      int sw = getWidth();
      int sh = getHeight();
      if (sizew != sw || sizeh != sh) {
         if (0 < sw && 0 < sh) {
            sizew = sw;
            sizeh = sh;

            if (sizew < (sizeh * 3)) {
               setTextSize(TypedValue.COMPLEX_UNIT_PX, sizew * 0.225f);
            } else {
               setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeh * 0.675f);
            }
         }
      }

      super.onDraw(canvas);
   }
}
