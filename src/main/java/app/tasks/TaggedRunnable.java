package app.tasks;

import futures.RetryRunnable;

import scheduling.WorkManagerHolder;

import constraints.ConstraintsTracker;

import views.ViewCompat;
import views.ViewCompatHelper;

import reporting.DatabaseError;
import reporting.ErrorCallback;
import reporting.ErrorReporter;
import reporting.Errors;

import scrolling.ScrollAnimator;
import scrolling.ScrollCompat;
import scrolling.ScrollerState;

import progress.ProgressHolder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import androidx.lifecycle.q_2;
import androidx.lifecycle.z_2;
import androidx.mediarouter.media.J;
import androidx.work.impl.workers.ConstraintTrackingWorker;
import androidx.work.j_2;
import androidx.work.k_2;
import androidx.work.n_2;

import com.connectsdk.device.ConnectableDevice;
import com.google.common.util.concurrent.ListenableFuture;

import de.zallarex.screen.mirroring.app.roku.MainActivity;
import de.zallarex.screen.mirroring.app.roku.R;

import compat.ActivityHolder;
import compat.MenuHolder;
import compat.TaggedClickListener;
import compat.WindowDelegate;

import logging.LogFormatter;

import menus.MenuBuilder;

import model.WorkSpec;

import widgets.ScrollableView;

import okhttp3.Request;

import app.mirror.ui.ActionClickListener;
import app.mirror.ui.AppLaunchErrorHandler;
import app.mirror.ui.AppLaunchErrorListener;
import app.mirror.ui.ConfirmDialogClickListener;
import mirror.DelayedLaunchCallback;
import app.mirror.ui.DeviceActionRunnable;
import app.mirror.ui.HttpResultCallback;
import app.mirror.ui.IntroClickListener;
import de.zallarex.screen.mirroring.app.roku.MainActivityBase;
import app.mirror.ui.MirrorTaskRunnable;
import app.mirror.ui.ReconnectPromptRunnable;
import app.mirror.ui.SettingsClickListener;
import app.mirror.ui.UiRunnable;

import java.util.Collection;
import java.util.Collections;
import java.util.WeakHashMap;

/** Runs one of several small tasks, chosen by the tag. */
public final class TaggedRunnable implements Runnable {
    /**
     * Selects the branch in run(); target must be the type that branch casts it to, or run()
     * throws ClassCastException.
     */
    public final int tag;
    public final Object target;

    public TaggedRunnable(Object target, int tag) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public final void run() {
        // Tags 0 to 28 have their own branch; any other value, including a negative one, falls to
        // default and needs an IntroClickListener target.
        switch (this.tag) {
            case 0: {
                ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) this.target;
                // An empty or missing class name ends the work at once without creating a
                // delegate.
                String className = constraintTrackingWorker.getInputData().b("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
                if (TextUtils.isEmpty(className)) {
                    n_2.c().b(ConstraintTrackingWorker.p, "No worker to delegate to.");
                    constraintTrackingWorker.n.h(new j_2());
                    return;
                }
                // The factory may return null for a name it cannot build; that ends the same way
                // as an empty name.
                constraintTrackingWorker.o = constraintTrackingWorker.getWorkerFactory().a(constraintTrackingWorker.getApplicationContext(), className, constraintTrackingWorker.k);
                if (constraintTrackingWorker.o == null) {
                    n_2.c().a(ConstraintTrackingWorker.p, "No worker to delegate to.");
                    constraintTrackingWorker.n.h(new j_2());
                    return;
                }
                // Without a stored work spec there are no constraints to check, so the work ends
                // here.
                WorkSpec findById = WorkManagerHolder.getInstance(constraintTrackingWorker.getApplicationContext()).database.workSpecDao().findById(constraintTrackingWorker.getId().toString());
                if (findById == null) {
                    constraintTrackingWorker.n.h(new j_2());
                    return;
                }
                ConstraintsTracker constraintsTracker = new ConstraintsTracker(constraintTrackingWorker.getApplicationContext(), constraintTrackingWorker.getTaskExecutor(), constraintTrackingWorker);
                // The tracker is given only this worker's spec, so the check below covers this id
                // alone.
                constraintsTracker.setTrackedWorkSpecs((Collection) Collections.singletonList(findById));
                // Only this path and the m path in the catch below end with k_2; every other
                // failure ends with j_2.
                if (!constraintsTracker.isConstrained(constraintTrackingWorker.getId().toString())) {
                    n_2.c().a(ConstraintTrackingWorker.p, LogFormatter.join("Constraints not met for delegate ", className, ". Requesting retry."));
                    constraintTrackingWorker.n.h(new k_2());
                    return;
                }
                n_2.c().a(ConstraintTrackingWorker.p, okhttp3.a_2.l("Constraints met for delegate ", className));
                try {
                    ListenableFuture future = constraintTrackingWorker.o.startWork();
                    // The result of startWork is handled by the listener on the background
                    // executor, not here.
                    future.addListener(new RetryRunnable(8, constraintTrackingWorker, future, false), constraintTrackingWorker.getBackgroundExecutor());
                    return;
                } catch (Throwable throwable) {
                    n_2 logger = n_2.c();
                    Throwable[] throwables = new Throwable[1];
                    String logTag = ConstraintTrackingWorker.p;
                    String message = LogFormatter.join("Delegated worker ", className, " threw exception in startWork.");
                    throwables[0] = throwable;
                    logger.a(logTag, message, throwables);
                    // m is read and the outcome set under the same lock on l.
                    synchronized (constraintTrackingWorker.l) {
                        if (constraintTrackingWorker.m) {
                            n_2.c().a(logTag, "Constraints were unmet, Retrying.");
                            constraintTrackingWorker.n.h(new k_2());
                        } else {
                            constraintTrackingWorker.n.h(new j_2());
                        }
                    }
                    return;
                }
            }
            case 1: {
                ErrorCallback errorCallback = (ErrorCallback) this.target;
                ErrorReporter errorReporter = errorCallback.database;
                // reset runs before the error is reported and before the callback sees it.
                errorReporter.reset(0);
                DatabaseError databaseError = Errors.databaseError;
                errorReporter.report(24, 6, databaseError);
                errorCallback.onError(databaseError);
                return;
            }
            case 2: {
                ScrollAnimator scrollAnimator = (ScrollAnimator) this.target;
                final ScrollableView view = scrollAnimator.view;
                final ScrollerState scrollerState = scrollAnimator.scroller;
                // Returning without re-posting ends the frame loop.
                if (!scrollAnimator.running) {
                    return;
                }
                boolean expired = false;
                if (scrollAnimator.firstRun) {
                    scrollAnimator.firstRun = false;
                    long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                    scrollerState.startMillis = currentAnimationTimeMillis;
                    scrollerState.endMillis = -1;
                    scrollerState.lastMillis = currentAnimationTimeMillis;
                    scrollerState.initialVelocity = 0.5f;
                }
                // Three-way sign of endMillis. The first run sets it to -1, so expiry is only
                // tested once endMillis has been set to a positive time.
                int endSign = (scrollerState.endMillis > 0 ? 1 : (scrollerState.endMillis == 0 ? 0 : -1));
                // Expires once duration has passed since endMillis.
                if (endSign > 0 && AnimationUtils.currentAnimationTimeMillis() > scrollerState.endMillis + scrollerState.duration) {
                    expired = true;
                }
                if (!expired && scrollAnimator.shouldContinue()) {
                    // The flag is cleared before dispatch, so one request sends one cancel event.
                    if (scrollAnimator.sendCancel) {
                        scrollAnimator.sendCancel = false;
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // Cancel the touch gesture the view is currently handling.
                        MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    // Guards the elapsed value below; with lastMillis at 0 it would span the whole
                    // animation clock.
                    if (scrollerState.lastMillis == 0) {
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                    float interpolate = scrollerState.interpolate(currentAnimationTimeMillis);
                    long elapsed = currentAnimationTimeMillis - scrollerState.lastMillis;
                    scrollerState.lastMillis = currentAnimationTimeMillis;
                    // The factor -4i² + 4i equals 4i(1 - i): 0 at i = 0 or 1 and 1.0 at i = 0.5.
                    // Example: i = 0.5, 16 ms elapsed and scrollFactor 2 give 1.0 × 16 × 2 = 32.
                    // The int cast drops the fraction.
                    int delta = (int) (((((interpolate * -4.0f) * interpolate) + (interpolate * 4.0f)) * ((float) elapsed)) * scrollerState.scrollFactor);
                    ScrollCompat.offset(scrollAnimator.offsetTarget, delta);
                    WeakHashMap weakHashMap = ViewCompat.postedViews;
                    // Re-posts itself for the next frame. The loop ends only when running is
                    // cleared or an early return skips this call.
                    ViewCompatHelper.postOnAnimation(view, this);
                    return;
                }
                scrollAnimator.running = false;
                return;
            }
            case 3:
                ((ProgressHolder) this.target).reset(0);
                return;
            case 4:
                try {
                    androidx.activity.d.c((androidx.activity.d) this.target);
                    return;
                } catch (IllegalStateException e) {
                    // Only an exception with exactly this message is swallowed; any other
                    // IllegalStateException is rethrown. Changing the text breaks the match.
                    if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                }
            case 5: {
                androidx.lifecycle.u_2 liveData = (androidx.lifecycle.u_2) this.target;
                Object pending;
                // d is read and replaced in one synchronized block. a(pending) is called after the
                // block, so it runs without the lock.
                synchronized (liveData.a) {
                    pending = liveData.d;
                    liveData.d = androidx.lifecycle.u_2.h;
                }
                liveData.a(pending);
                return;
            }
            case 6: {
                z_2 processOwner = (z_2) this.target;
                q_2 registry = processOwner.p;
                // ON_PAUSE is sent before ON_STOP in the same pass. ON_STOP also needs m, which
                // the first branch sets.
                if (processOwner.l == 0) {
                    processOwner.m = true;
                    registry.e(androidx.lifecycle.h_2.ON_PAUSE);
                }
                if (processOwner.k == 0 && processOwner.m) {
                    registry.e(androidx.lifecycle.h_2.ON_STOP);
                    processOwner.n = true;
                    return;
                }
                return;
            }
            case 7:
                ((J) this.target).g();
                return;
            case 8: {
                MenuHolder menuHolder = (MenuHolder) this.target;
                WindowDelegate callback = menuHolder.callback;
                Menu menu = menuHolder.getMenu();
                MenuBuilder menuBuilder = menu instanceof MenuBuilder ? (MenuBuilder) menu : null;
                if (menuBuilder != null) {
                    // endUpdate sits in finally, so updates resume even if a callback throws.
                    menuBuilder.beginUpdate();
                }
                try {
                    menu.clear();
                    // The menu is cleared again if either callback returns false, so a partly
                    // built menu is never kept. The || skips onPreparePanel once onCreatePanelMenu
                    // returns false.
                    if (!callback.wrapped.onCreatePanelMenu(0, menu) || !callback.onPreparePanel(0, null, menu)) {
                        menu.clear();
                    }
                } finally {
                    if (menuBuilder != null) {
                        menuBuilder.endUpdate();
                    }
                }
                return;
            }
            case 9: {
                MainActivity mainActivity = ((UiRunnable) this.target).activity;
                mainActivity.startupHandled = false;
                return;
            }
            // Cases 10 to 19 form a countdown; each step unwraps its chain of runnables back to the UiRunnable.
            case 10: {
                // In cases 10 to 18 the number of target hops to the UiRunnable is 19 minus the
                // tag: 9 here, 1 in case 18. Adding or removing a step changes every cast.
                TaggedRunnable outer = (TaggedRunnable) ((TaggedRunnable) this.target).target;
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) outer.target).target).target).target).target).target).target).target).activity;
                mainActivity.statusText.setText(mainActivity.getResources().getString(R.string.searching));
                ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) outer.target).target).target).target).target).target).target).target).activity.statusText.setOnClickListener(new TaggedClickListener(this, 4));
                return;
            }
            case 11: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).target).target).target).target).activity;
                mainActivity.runOnUiThread(new TaggedRunnable(this, 10));
                return;
            }
            case 12: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).target).target).target).activity;
                mainActivity.statusText.setText("1");
                // new Handler() binds to the calling thread's looper. These cases reach it through
                // runOnUiThread, so the delayed step also runs on the UI thread.
                new Handler().postDelayed(new TaggedRunnable(this, 11), 1000);
                return;
            }
            case 13: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).target).target).activity;
                mainActivity.runOnUiThread(new TaggedRunnable(this, 12));
                return;
            }
            case 14: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).target).activity;
                mainActivity.statusText.setText("2");
                new Handler().postDelayed(new TaggedRunnable(this, 13), 1000);
                return;
            }
            case 15: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).target).activity;
                mainActivity.runOnUiThread(new TaggedRunnable(this, 14));
                return;
            }
            case 16: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).target).activity;
                mainActivity.statusText.setText("3");
                new Handler().postDelayed(new TaggedRunnable(this, 15), 1000);
                return;
            }
            case 17: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) ((TaggedRunnable) this.target).target).target).activity;
                mainActivity.runOnUiThread(new TaggedRunnable(this, 16));
                return;
            }
            case 18: {
                MainActivity mainActivity = ((UiRunnable) ((TaggedRunnable) this.target).target).activity;
                mainActivity.statusText.setText("4");
                new Handler().postDelayed(new TaggedRunnable(this, 17), 1000);
                return;
            }
            case 19: {
                MainActivity mainActivity = ((UiRunnable) this.target).activity;
                mainActivity.runOnUiThread(new TaggedRunnable(this, 18));
                // Entry point of the countdown. Odd tags hop to the UI thread; even tags show a
                // digit and post the next odd tag after 1000 ms. The text reads 4, 3, 2, 1, one
                // second apart, and case 10 then shows the searching text.
                return;
            }
            case 20: {
                HttpResultCallback httpResultCallback = (HttpResultCallback) this.target;
                ActivityHolder activityHolder = httpResultCallback.activity;
                ConnectableDevice connectableDevice = httpResultCallback.device;
                MainActivityBase mirrorActivity = MainActivityBase.instance;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityBase.appContext);
                    // The dialog cannot be cancelled, so the user must pick reconnect or cancel.
                    builder.setTitle(activityHolder.getResources().getString(R.string.pair_error_title)).setMessage(String.format(activityHolder.getResources().getString(R.string.pair_error_message), new Object[]{connectableDevice.getFriendlyName()})).setCancelable(false).setPositiveButton(activityHolder.getResources().getString(R.string.reconnect), new ActionClickListener(activityHolder, connectableDevice, 0)).setNegativeButton(activityHolder.getResources().getString(R.string.cancel), new SettingsClickListener(connectableDevice, 0));
                    builder.create().show();
                    return;
                } catch (WindowManager.BadTokenException e) {
                    Log.e("g2.h1", "Fail to display Dialog (BadTokenException)");
                    return;
                }
            }
            case 21: {
                // The target is the case 22 runnable, so this branch only works when posted from
                // case 22.
                ConfirmDialogClickListener confirmDialogClickListener = (ConfirmDialogClickListener) ((TaggedRunnable) this.target).target;
                ActionClickListener actionClickListener = confirmDialogClickListener.owner;
                MainActivity mainActivity = (MainActivity) actionClickListener.target;
                ConnectableDevice connectableDevice = (ConnectableDevice) actionClickListener.payload;
                String devKey = "roku.dev";
                // The "roku.dev" preference, false by default, chooses the dev app id over the
                // regular one.
                boolean devMode = mainActivity.prefs.getBoolean(devKey, false);
                StringBuilder sb = new StringBuilder();
                sb.append("http://");
                sb.append(connectableDevice.getIpAddress());
                // The icon URL is the device IP, port 8060, /query/icon/, then the app id.
                sb.append(":8060/query/icon/");
                sb.append(devMode ? mainActivity.rokuDevAppId : mainActivity.rokuAppId);
                Request request = new Request.Builder().url(sb.toString()).build();
                mainActivity.httpClient.newCall(request).enqueue(new HttpResultCallback(mainActivity, connectableDevice, 2));
                Dialog dialog = ((MainActivity) actionClickListener.target).progressDialog;
                if (dialog != null && dialog.isShowing()) {
                    MainActivity owningActivity = (MainActivity) actionClickListener.target;
                    // The dialog is dismissed only while its activity is still alive.
                    if (!owningActivity.isFinishing() && !((MainActivity) actionClickListener.target).isDestroyed()) {
                        ((MainActivity) actionClickListener.target).progressDialog.dismiss();
                        return;
                    }
                    return;
                }
                return;
            }
            case 22: {
                ActionClickListener actionClickListener = ((ConfirmDialogClickListener) this.target).owner;
                try {
                    ((MainActivity) actionClickListener.target).progressDialog = new ProgressDialog(MainActivityBase.appContext);
                    ((MainActivity) actionClickListener.target).progressDialog.setIndeterminate(true);
                    MainActivity mainActivity = (MainActivity) actionClickListener.target;
                    mainActivity.progressDialog.setMessage(mainActivity.getResources().getString(R.string.wait));
                    ((MainActivity) actionClickListener.target).progressDialog.setProgressStyle(0);
                    ((MainActivity) actionClickListener.target).progressDialog.setCancelable(false);
                    ((MainActivity) actionClickListener.target).progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    MainActivityBase mirrorActivity = MainActivityBase.instance;
                    Log.e("g2.h1", "Fail to display Dialog (BadTokenException)");
                }
                // This runs even if the dialog failed to show, so case 21 still sends the request
                // 3000 ms later.
                new Handler().postDelayed(new TaggedRunnable(this, 21), 3000);
                return;
            }
            case 23: {
                HttpResultCallback httpResultCallback = ((DeviceActionRunnable) this.target).holder;
                MainActivityBase.launchRokuApp(httpResultCallback.activity, httpResultCallback.device);
                Dialog dialog = httpResultCallback.activity.connectProgressDialog;
                if (dialog != null && dialog.isShowing() && !httpResultCallback.activity.isFinishing() && !httpResultCallback.activity.isDestroyed()) {
                    httpResultCallback.activity.connectProgressDialog.dismiss();
                    return;
                }
                return;
            }
            case 24: {
                HttpResultCallback httpResultCallback = ((ReconnectPromptRunnable) this.target).holder;
                MainActivityBase mirrorActivity = httpResultCallback.activity;
                ConnectableDevice connectableDevice = httpResultCallback.device;
                // The listener is added before connect() so it gets the connection's events.
                connectableDevice.addListener(mirrorActivity.deviceListener);
                connectableDevice.connect();
                return;
            }
            case 25: {
                // The target is the case 26 runnable, so this branch only works when posted from
                // case 26.
                HttpResultCallback httpResultCallback = ((DelayedLaunchCallback) ((TaggedRunnable) this.target).target).owner.holder;
                MainActivityBase.launchRokuApp(httpResultCallback.activity, httpResultCallback.device);
                return;
            }
            case 26:
                // Waits 500 ms, then case 25 launches the app.
                new Handler().postDelayed(new TaggedRunnable(this, 25), 500);
                return;
            case 27:
                ((AppLaunchErrorListener) this.target).activity.hideLoadingUi();
                return;
            case 28:
                ((AppLaunchErrorHandler) this.target).activity.hideLoadingUi();
                return;
            default: {
                MainActivityBase mirrorActivity = ((IntroClickListener) this.target).host;
                mirrorActivity.runOnUiThread(new MirrorTaskRunnable(mirrorActivity, 3));
                return;
            }
        }
    }
}
