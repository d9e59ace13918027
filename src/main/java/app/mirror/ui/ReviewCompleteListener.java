/*
 * Serves two MainActivityBase callbacks: a multi-state toggle that maps the chosen compression
 * index to a saved rate, and an in-app review request whose successful result launches the review
 * flow.
 */
package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import org.honorato.multistatetogglebutton.MultiStateToggleButton;

public final class ReviewCompleteListener implements OnCompleteListener<ReviewInfo>, MultiStateToggleButton.OnValueChangedListener {

   public final MainActivityBase activity;

   public ReviewCompleteListener(MainActivityBase activity) {
      this.activity = activity;
   }

   @Override
   public void onValueChanged(int index) {
      // Compression Rate
      if (activity.isHdEnabled) {
         // Indexes 0 to 4 map to -1, 70, 50, 20 and 0; any other index leaves compressionRate
         // unchanged but still saves it.
         if (index == 0) {
            activity.compressionRate = -1;
         }
         else if (index == 1) {
            activity.compressionRate = 70;
         }
         else if (index == 2) {
            activity.compressionRate = 50;
         }
         else if (index == 3) {
            activity.compressionRate = 20;
         }
         else if (index == 4) {
            activity.compressionRate = 0;
         }
         activity.prefsEditor.putInt("compressionRate", activity.compressionRate);
         // commit() writes synchronously, so the rate is stored before the method returns.
         activity.prefsEditor.commit();
      }
      // Without pro, any other choice is reset to index 2
      else {
         // Index 2 is accepted without a notice, and the saved rate is not touched in this branch.
         if (index != 2) {
            activity.compressionButton.setValue(2);
            MainActivityBase.showProOnlyNotice(activity);
         }
      }
   }

	@Override
	public void onComplete(Task<ReviewInfo> task) {
		if (task.isSuccessful()) {
			// The ReviewInfo is kept on the activity before the flow is launched on
			// MainActivityBase.instance. A NullPointerException during launch is swallowed, and
			// the completion listener does nothing.
			activity.reviewInfo = (ReviewInfo)task.getResult();
			try {
				activity.reviewManager.launchReviewFlow(MainActivityBase.instance, activity.reviewInfo).addOnCompleteListener(done -> { });
			} catch (NullPointerException ignored) {}
		}
	}
}
