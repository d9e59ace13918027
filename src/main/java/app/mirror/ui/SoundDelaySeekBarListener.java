/*
 * Tracks drags on the sound delay bar. With HD enabled the value is previewed while moving and
 * saved on release. Without it the bar is snapped back to the saved delay, and a pro-only notice
 * appears when a drag begins. On release the millisecond delay and the frame buffer are reset in
 * both cases.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import android.widget.SeekBar;

import java.util.ArrayList;

public final class SoundDelaySeekBarListener implements SeekBar.OnSeekBarChangeListener
{
   public final MainActivityBase activity;
   
   public SoundDelaySeekBarListener(final MainActivityBase activity) {
      super();
      this.activity = activity;
   }
   
   @Override
   public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
      if (this.activity.isHdEnabled) {
         this.activity.showSoundDelay(seekBar.getProgress());
      }
      else {
         this.activity.soundDelaySeekBar.setProgress(this.activity.soundDelay);
      }
   }
   
   @Override
   public final void onStartTrackingTouch(final SeekBar seekBar) {
      if (this.activity.isHdEnabled) {
         return;
      }
      MainActivityBase.showProOnlyNotice(this.activity);
   }
   
   @Override
   public final void onStopTrackingTouch(final SeekBar seekBar) {
      final MainActivityBase activity = this.activity;
      if (activity.isHdEnabled) {
         activity.soundDelay = seekBar.getProgress();
         activity.prefsEditor.putInt("soundDelay", activity.soundDelay);
         activity.prefsEditor.commit();
      }
      else {
         activity.soundDelaySeekBar.setProgress(activity.soundDelay);
      }
      activity.showSoundDelay(seekBar.getProgress());
      // Recomputed from the saved step: step 50 with a 2000 ms maximum gives 20 × 50 = 1000 ms.
      activity.soundDelayMs = activity.maxSoundDelayMs / 100 * activity.soundDelay;
      activity.delayBufferFilled = false;
      activity.pendingFrames = new ArrayList<>();
      activity.bufferFrames = 0;
   }
}
