/*
 * Applies each frame of a ValueAnimator to the header background of a MainActivityBase, so the
 * header color follows whatever values the animator interpolates.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.animation.ValueAnimator;

/**
 * Mode 0 needs a MainActivityBase target and an Integer value; other modes do nothing.
 */
public final class ColorAlphaAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
   public final int mode;
   public final Object target;

   public ColorAlphaAnimatorListener(Object target, int mode) {
      this.mode = mode;
      this.target = target;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animation) {
      switch (this.mode) {
         case 0:
            // The value is used as a packed ARGB color int, as setBackgroundColor expects, for
            // example 0x80FF0000 for half-transparent red.
            int color = (Integer) animation.getAnimatedValue();
            ((MainActivityBase) this.target).headerLayout.setBackgroundColor(color);
            break;
      }
   }
}
