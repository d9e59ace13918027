package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.animation.ValueAnimator;

/**
 * Mode 0 needs a MainActivityBase target and an Integer value. Other modes need an n1.k_2 target
 * and a Float value. A mismatched pair throws ClassCastException.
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
            int color = (Integer) animation.getAnimatedValue();
            ((MainActivityBase) this.target).backgroundView.setBackgroundColor(color);
            break;
         default:
            // Fraction 0..1 is scaled to alpha 0..255; e.g. 0.5 gives 127, since the cast
            // truncates 127.5.
            int alpha = (int) (255.0F * ((Float) animation.getAnimatedValue()).floatValue());
            n1.k_2 holder = (n1.k_2) this.target;
            holder.c.setAlpha(alpha);
            holder.d.setAlpha(alpha);
            holder.s.invalidate();
            break;
      }
   }
}
