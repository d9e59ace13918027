package app.mirror.ui;

import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

public final class ReviewCompleteListener implements OnCompleteListener, T2.c {

   public final MainActivityBase activity;

   public ReviewCompleteListener(MainActivityBase activity) {
      this.activity = activity;
   }

   /**
    * Maps selector indexes 0 to 4 to compressionRate -1, 70, 50, 20 and 0. Any other index keeps
    * the current rate, which is still saved. commit() writes synchronously.
    */
   @Override
   public void k(int index) {
      // Compression Rate
      if (activity.iapPurchasedPro) {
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
         activity.prefsEditor.commit();
      }
      // Without pro, any other choice is reset to index 2
      else {
         // Without pro, the stored rate is never changed here.
         if (index != 2) {
            activity.compressionSelector.setValue(2);
            MainActivityBase.onCompressionLocked(activity);
         }
      }
   }

	@Override
	public void onComplete(Task task) {
		// A failed request is ignored, and no review flow starts.
		if (task.isSuccessful()) {
			activity.reviewInfo = (ReviewInfo)task.getResult();
			try {
				// A NullPointerException while launching the flow is swallowed.
				activity.reviewManager.a(MainActivityBase.instance, activity.reviewInfo).addOnCompleteListener(new F.n_2(21));
			} catch (NullPointerException ignored) {}
		}
	}
}
