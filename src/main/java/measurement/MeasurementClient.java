/*
 * Wraps the Android MeasurementManager for coroutine-style callers. Each method takes a
 * continuation and builds a cancellable from it. For the status, source and trigger calls, the
 * manager receives an executor and an outcome receiver built around that cancellable. The value of
 * cancellable.k() is then returned; the register methods replace any non-suspended result with
 * g_2.c.
 */
package measurement;

import android.adservices.measurement.MeasurementManager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.f_2;
import android.view.InputEvent;

import x2.g_2;

public final class MeasurementClient {

    public final MeasurementManager manager;

    /**
     * Requires a Context whose getSystemService yields a MeasurementManager; that manager is
     * fetched once and shared by getApiStatus, registerSource and registerTrigger.
     */
    public MeasurementClient(Context context) {
        H2.e_2.e(context, "context");
        Object systemService = context.getSystemService(MeasurementManager.class);
        H2.e_2.d(systemService, "context.getSystemService…:class.java\n            )");
        this.manager = (MeasurementManager) systemService;
    }

    public Object deleteRegistrations(DeleteRequest request, z2.c continuation) {
        O2.c cancellable = new O2.c(f_2.L(continuation));
        cancellable.l();
        // the helper call below never returns normally
        com.google.android.gms.common.api.a_2.t();
        throw null;
    }

    public Object getApiStatus(z2.c continuation) {
        O2.c cancellable = new O2.c(f_2.L(continuation));
        cancellable.l();
        // SnackbarActionListener fills the Executor argument, and L.d wrapping cancellable fills
        // the OutcomeReceiver argument.
        this.manager.getMeasurementApiStatus(new SnackbarActionListener(), new L.d(cancellable));
        return cancellable.k();
    }

    public Object registerSource(Uri attributionSource, InputEvent inputEvent, z2.c continuation) {
        O2.c cancellable = new O2.c(f_2.L(continuation));
        cancellable.l();
        this.manager.registerSource(attributionSource, inputEvent, new SnackbarActionListener(), new L.d(cancellable));
        Object result = cancellable.k();
        // COROUTINE_SUSPENDED marks a still-pending outcome and is passed up unchanged; any other
        // value is dropped and g_2.c is returned instead.
        if (result == A2.a_2.COROUTINE_SUSPENDED) {
            return result;
        }
        return g_2.c;
    }

    public Object registerTrigger(Uri trigger, z2.c continuation) {
        O2.c cancellable = new O2.c(f_2.L(continuation));
        cancellable.l();
        this.manager.registerTrigger(trigger, new SnackbarActionListener(), new L.d(cancellable));
        Object result = cancellable.k();
        // Same result mapping as registerSource.
        if (result == A2.a_2.COROUTINE_SUSPENDED) {
            return result;
        }
        return g_2.c;
    }

    public Object registerWebSource(WebSourceRequest request, z2.c continuation) {
        O2.c cancellable = new O2.c(f_2.L(continuation));
        cancellable.l();
        // the helper call below never returns normally
        com.google.android.gms.common.api.a_2.C();
        throw null;
    }

    public Object registerWebTrigger(WebTriggerRequest request, z2.c continuation) {
        O2.c cancellable = new O2.c(f_2.L(continuation));
        cancellable.l();
        // the helper call below never returns normally
        com.google.android.gms.common.api.a_2.D();
        throw null;
    }
}
