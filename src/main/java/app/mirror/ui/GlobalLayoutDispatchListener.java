/*
 * Waits for a global layout pass and, for kind 0, sets adLoading on a MainActivity when HD is off
 * and the flag is not yet set. It then unregisters itself, so the check runs only once.
 */
package app.mirror.ui;

import android.view.ViewTreeObserver;

import de.zallarex.screen.mirroring.app.roku.MainActivity;

public final class GlobalLayoutDispatchListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int kind;
   public final Object target;
  public GlobalLayoutDispatchListener(Object target, int kind) {
    this.kind = kind;
      this.target = target;
  }
  @Override
  public final void onGlobalLayout() {
      switch(kind) {
          case 0:
              MainActivity activity = (MainActivity)target;
              if (!activity.isHdEnabled) {
                  if (!activity.adLoading) {
                      activity.adLoading = true;
                  }
              }
              // Removal happens even when HD is enabled, so later layout passes never repeat the
              // check. Other kinds stay registered.
              activity.bannerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
              break;
      }
  }
}
