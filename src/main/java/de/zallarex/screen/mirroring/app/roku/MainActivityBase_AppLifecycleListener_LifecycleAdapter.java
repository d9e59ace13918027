package de.zallarex.screen.mirroring.app.roku;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MethodCallsLogger;

public class MainActivityBase_AppLifecycleListener_LifecycleAdapter {
    public final MainActivityBase.AppLifecycleListener listener;

    public MainActivityBase_AppLifecycleListener_LifecycleAdapter(MainActivityBase.AppLifecycleListener listener) {
        this.listener = listener;
    }

    public final void callMethods(Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_START) {
                if (!hasLogger || logger.a("onMoveToForeground")) {
                    this.listener.onMoveToForeground();
                }

                if (!hasLogger || logger.a("onAppForegrounded")) {
                    this.listener.onAppForegrounded();
                }
            } else if (event == Lifecycle.Event.ON_STOP) {
                if (!hasLogger || logger.a("onMoveToBackground")) {
                    this.listener.onMoveToBackground();
                }

                if (!hasLogger || logger.a("onAppBackgrounded")) {
                    this.listener.onAppBackgrounded();
                }
            }

        }
    }
}
