/*
 * Routes lifecycle events to a MainActivityBase.AppLifecycleListener. ON_START calls
 * onMoveToForeground then onAppForegrounded, ON_STOP calls onMoveToBackground then
 * onAppBackgrounded, and other events do nothing. When a MethodCallsLogger is given, each method
 * runs only if approveCall returns true for its name and call type 1.
 */
package de.zallarex.screen.mirroring.app.roku;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MainActivityBase_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {
    public final MainActivityBase.AppLifecycleListener listener;

    public MainActivityBase_AppLifecycleListener_LifecycleAdapter(MainActivityBase.AppLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public final void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Nothing is routed for the onAny pass, so those calls return without invoking the
        // listener.
        if (!onAny) {
            // Call type 1: the listener's methods take no arguments.
            if (event == Lifecycle.Event.ON_START) {
                if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                    this.listener.onMoveToForeground();
                }

                if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                    this.listener.onAppForegrounded();
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                    this.listener.onMoveToBackground();
                }

                if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                    this.listener.onAppBackgrounded();
                }
            }

        }
    }
}
