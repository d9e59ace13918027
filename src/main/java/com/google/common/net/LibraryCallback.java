/*
 * Gathers many small callbacks into one class, and the kind fixed at construction selects what
 * each interface method does. Mapping, event sending and component building all branch on kind.
 * Reading app and device values and finishing task chains branch on it too. Some constructors
 * ignore their arguments and hard-code a kind. parseBundle, accept, f and then(Task) behave the
 * same for every kind. Inputs arrive as Object and are cast to the type a branch expects, so a
 * mismatched input fails with ClassCastException instead of being ignored.
 */
package com.google.common.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;

import bundle.BundleValue;
import bundle.ListenerHost;
import bundle.ListenerInvocation;
import bundle.RefreshDeviceListRunnable;

import caption.Caption;

import com.google.android.datatransport.Transformer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMultiset;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId;
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender;
import com.google.firebase.database.collection.ImmutableSortedMap;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import event.EventCallback;
import event.EventFactory;
import event.EventSource;

import snackbar.EventDispatcher;
import snackbar.SnackbarActionListener;
import snackbar.SnackbarDismissCallback;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collection;

/**
 * One class serves many callback interfaces, and the kind field picks the behaviour in each
 * switch. A kind that a method does not list falls to that method's default branch, so each
 * instance must be built with a kind meant for the interface it is used through.
 */
public final class LibraryCallback implements
        Function,
        LibraryVersionComponent.VersionExtractor,
        Deferred.DeferredHandler,
        Continuation,
        Transformer,
        ComponentFactory,
        ImmutableSortedMap.Builder.KeyTranslator,
        SuccessContinuation,
        RefreshDeviceListRunnable,
        EventFactory,
        EventCallback {
    /**
     * Set once in a constructor and never changed. Each switch reads it, and a value that no case
     * lists runs that method's default branch.
     */
    public final int kind;

    /**
     * The kind is stored as given. Nothing checks that it suits the interface through which the
     * instance will be called.
     */
    public LibraryCallback(int kind) {
        this.kind = kind;
    }

    /**
     * The kind argument is ignored, and the kind is always 21.
     */
    public LibraryCallback(int kind, int unused) {
        this.kind = 21;
    }

    /**
     * The host is ignored, and the kind is always 18.
     */
    public LibraryCallback(ListenerHost host, int unused) {
        this.kind = 18;
    }

    /**
     * Only the kind is kept; owner is not stored.
     */
    public LibraryCallback(Object owner, int kind) {
        this.kind = kind;
    }

    /**
     * The kind is always 25, whatever the flag.
     */
    public LibraryCallback(boolean unused) {
        this.kind = 25;
    }

    /**
     * The client is cast and getClass is called on it, so a non-EventDispatcher throws
     * ClassCastException and null throws NullPointerException. The invocation is not used.
     */
    @Override
    public void accept(Object client, ListenerInvocation listenerInvocation) {
        ((EventDispatcher) client).getClass();
    }

    @Override
    public Object apply(Object input) {
        // Kind 0 builds a multiset and kind 7 encodes a crash report. Every other kind wraps the
        // input in an EventDispatcher, so a wrong kind surfaces as a ClassCastException.
        switch (kind) {
            case 0:
                // The input must be a Collection, or the cast throws before the multiset is built.
                return ImmutableMultiset.i((Collection) input);

            case 7: // transform report to JSON bytes
                com.google.firebase.crashlytics.internal.model.CrashlyticsReport report = (com.google.firebase.crashlytics.internal.model.CrashlyticsReport) input;
                DataTransportCrashlyticsReportSender.c.getClass();
                // The JSON text is encoded as UTF-8 bytes for the transport.
                return com.google.firebase.crashlytics.internal.model.serialization.CrashlyticsReportJsonTransform.a.encode(report).getBytes(Charset.forName("UTF-8"));

            default:
                // A new dispatcher is created on every call, and the input must be an EventSource.
                return new EventDispatcher((EventSource) input);
        }
    }

    @Override
    public void configure(Object listener) {
        // Kinds 18 to 25 send an event with a fixed code and callback to one of the dispatcher's
        // targets. All other kinds only cast the listener, which fails fast on null or on the
        // wrong type.
        switch (kind) {
            case 18:
                EventDispatcher h1 = (EventDispatcher) listener;
                // Each case pairs one event code with one SnackbarDismissCallback kind. For
                // example, kind 18 sends code 1 with callback 12 to primaryTarget, while only
                // kinds 21 and 25 send to secondaryTarget.
                h1.send(h1.primaryTarget(), 1, new SnackbarDismissCallback(12));
                return;
            case 19:
                EventDispatcher h2 = (EventDispatcher) listener;
                h2.send(h2.primaryTarget(), 14, new SnackbarDismissCallback(8));
                return;
            case 20:
                EventDispatcher h3 = (EventDispatcher) listener;
                h3.send(h3.primaryTarget(), 13, new SnackbarDismissCallback(10));
                return;
            case 21:
                EventDispatcher h4 = (EventDispatcher) listener;
                h4.send(h4.secondaryTarget(), 24, new SnackbarDismissCallback(22));
                return;
            case 22:
                EventDispatcher h5 = (EventDispatcher) listener;
                h5.send(h5.primaryTarget(), 27, new SnackbarDismissCallback(7));
                return;
            case 23:
                EventDispatcher h6 = (EventDispatcher) listener;
                h6.send(h6.primaryTarget(), 28, new SnackbarDismissCallback(15));
                return;
            // Kind 24 sends nothing. It only checks that the listener is an EventDispatcher.
            case 24:
                ((EventDispatcher) listener).getClass();
                return;
            case 25:
                EventDispatcher h7 = (EventDispatcher) listener;
                h7.send(h7.secondaryTarget(), 23, new SnackbarDismissCallback(25));
                return;
            // Kinds 26 to 28 and the default expect a SnackbarActionListener rather than an
            // EventDispatcher, and do nothing else with it.
            case 26:
                ((SnackbarActionListener) listener).getClass();
                return;
            case 27:
                ((SnackbarActionListener) listener).getClass();
                return;
            case 28:
                ((SnackbarActionListener) listener).getClass();
                return;
            default:
                ((SnackbarActionListener) listener).getClass();
        }
    }

    @Override
    public Object c(ComponentContainer container) {
        // Kinds 8, 10 and 11 build their own components, and every other kind builds the remote
        // config component.
        switch (kind) {
            case 8:
                return com.google.firebase.database.DatabaseRegistrar.a(container);
            case 10:
                // The controller is built fresh from the container on every call, so each request
                // for this component gets a new instance.
                return new DefaultHeartBeatController(
                        (Context) container.a(Context.class),
                        ((FirebaseApp) container.a(FirebaseApp.class)).c(),
                        container.d(HeartBeatConsumer.class),
                        container.b(UserAgentPublisher.class));
            case 11:
                return com.google.firebase.installations.FirebaseInstallationsRegistrar.a(container);
            default:
                return com.google.firebase.remoteconfig.RemoteConfigRegistrar.a(container);
        }
    }

    @Override
    public String d(Context context) {
        // Kind selects which value is reported. Every branch falls back to an empty string rather
        // than null when its value is unavailable.
        switch (kind) {
            case 1:
                ApplicationInfo appInfo = context.getApplicationInfo();
                // Without ApplicationInfo the value is an empty string, never null.
                return appInfo != null ? String.valueOf(appInfo.targetSdkVersion) : "";
            case 2:
                ApplicationInfo appInfo2 = context.getApplicationInfo();
                // minSdkVersion exists from API 24 on; below that the value is an empty string.
                return appInfo2 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? String.valueOf(appInfo2.minSdkVersion) : "";
            case 3: // device form factor
                int sdkInt = Build.VERSION.SDK_INT;
                // The checks run in order and the first feature found wins, so a device reporting
                // both television and watch is reported as tv.
                if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                    return "tv";
                } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                    return "watch";
                } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                    return "auto";
                } else if (sdkInt >= Build.VERSION_CODES.O && context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                    return "embedded";
                } else {
                    return "";
                }
            default:
                // The installer name is null when none is recorded, which gives an empty string.
                String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                // The installer name is passed on only when present, so FirebaseCommonRegistrar.a
                // is never called with null.
                return installer != null ? com.google.firebase.FirebaseCommonRegistrar.a(installer) : "";
        }
    }

    @Override
    public BundleValue parseBundle(Bundle bundle) {
        // kind is ignored here. Every key is read on its own, so a bundle holding none of them
        // still gives a Caption, with null text, alignments and bitmap and every number at its
        // unset marker.
        CharSequence text = bundle.getCharSequence(Caption.KEY_TEXT);
        // getSerializable and getParcelable results are cast directly, so a value of another type
        // under these keys throws ClassCastException.
        Layout.Alignment textAlignment = (Layout.Alignment) bundle.getSerializable(Caption.KEY_TEXT_ALIGNMENT);
        Layout.Alignment multilineAlignment = (Layout.Alignment) bundle.getSerializable(Caption.KEY_MULTILINE_ALIGNMENT);
        Bitmap bitmap = (Bitmap) bundle.getParcelable(Caption.KEY_BITMAP);
        // -Float.MAX_VALUE marks an unset float field, just as Integer.MIN_VALUE marks an unset
        // int field, so absent keys stay distinguishable from real values.
        float lineHeight = -Float.MAX_VALUE;
        int lineHeightUnit = Integer.MIN_VALUE;
        // Line height and its unit are read only as a pair. If either key is missing, both keep
        // their unset markers.
        if (bundle.containsKey(Caption.KEY_LINE_HEIGHT) && bundle.containsKey(Caption.KEY_LINE_HEIGHT_UNIT)) {
            lineHeight = bundle.getFloat(Caption.KEY_LINE_HEIGHT);
            lineHeightUnit = bundle.getInt(Caption.KEY_LINE_HEIGHT_UNIT);
        }

        int line = Integer.MIN_VALUE;
        if (bundle.containsKey(Caption.KEY_LINE)) {
            line = bundle.getInt(Caption.KEY_LINE);
        }

        float lineAnchor = -Float.MAX_VALUE;
        if (bundle.containsKey(Caption.KEY_LINE_ANCHOR)) {
            lineAnchor = bundle.getFloat(Caption.KEY_LINE_ANCHOR);
        }

        int position = Integer.MIN_VALUE;
        if (bundle.containsKey(Caption.KEY_POSITION)) {
            position = bundle.getInt(Caption.KEY_POSITION);
        }

        int positionAnchor = Integer.MIN_VALUE;
        float size = -Float.MAX_VALUE;
        // Size and position anchor are likewise read only together. One without the other leaves
        // both unset.
        if (bundle.containsKey(Caption.KEY_POSITION_ANCHOR) && bundle.containsKey(Caption.KEY_SIZE)) {
            size = bundle.getFloat(Caption.KEY_SIZE);
            positionAnchor = bundle.getInt(Caption.KEY_POSITION_ANCHOR);
        }

        // Width and height are read independently of each other, unlike the two paired groups
        // above.
        float width = -Float.MAX_VALUE;
        if (bundle.containsKey(Caption.KEY_WIDTH)) {
            width = bundle.getFloat(Caption.KEY_WIDTH);
        }

        float height = -Float.MAX_VALUE;
        if (bundle.containsKey(Caption.KEY_HEIGHT)) {
            height = bundle.getFloat(Caption.KEY_HEIGHT);
        }

        // This default is kept when the key is absent, and hasTextColor then stays false.
        int textColor = Color.BLACK;
        boolean hasTextColor = false;
        if (bundle.containsKey(Caption.KEY_TEXT_COLOR)) {
            textColor = bundle.getInt(Caption.KEY_TEXT_COLOR);
            hasTextColor = true;
        }

        boolean verticalType = false;
        // Vertical type ends up true only when its flag is set and a text color key is also
        // present. A flag without a color stays false.
        if (bundle.getBoolean(Caption.KEY_VERTICAL_TYPE, false)) {
            verticalType = hasTextColor;
        }

        // Window color uses Integer.MIN_VALUE as its unset marker, while text color falls back to
        // black and tracks its presence in hasTextColor.
        int windowColor = Integer.MIN_VALUE;
        if (bundle.containsKey(Caption.KEY_WINDOW_COLOR)) {
            windowColor = bundle.getInt(Caption.KEY_WINDOW_COLOR);
        }

        // With no multiplier key, the multiplier passed on is 0.
        float textSizeMultiplier = 0.0f;
        if (bundle.containsKey(Caption.KEY_TEXT_SIZE_MULTIPLIER)) {
            textSizeMultiplier = bundle.getFloat(Caption.KEY_TEXT_SIZE_MULTIPLIER);
        }

        // The constructor takes many ints and floats in a row, so swapping two arguments of the
        // same type here would still compile and silently exchange the fields.
        return new Caption(
                text,
                textAlignment,
                multilineAlignment,
                bitmap,
                lineHeight,
                lineHeightUnit,
                line,
                lineAnchor,
                position,
                positionAnchor,
                size,
                width,
                height,
                verticalType,
                textColor,
                windowColor,
                textSizeMultiplier);
    }

    /**
     * The provider is ignored whatever the kind.
     */
    @Override
    public void f(Provider provider) {
    }

    @Override
    public Task then(Object configHandler) {
        Task task;
        // Both branches ignore the input and return an already completed task with a null result.
        switch (kind) {
            case 12:
                ConfigContainer configContainer = (ConfigContainer) configHandler;
                task = Tasks.forResult(null);
                break;
            default:
                ConfigFetchHandler.FetchResponse fetchResponse = (ConfigFetchHandler.FetchResponse) configHandler;
                task = Tasks.forResult(null);
        }
        return task;
    }

    /**
     * Returns true whenever enqueuing succeeded, even if the report file could not be deleted;
     * that case is only logged. Returns false only when enqueuing failed.
     */
    @Override
    public Object then(Task task) {
        Logger logger;
        if (task.isSuccessful()) {
            // getResult is read only after isSuccessful is true, since reading the result of a
            // failed task throws.
            CrashlyticsReportWithSessionId result = (CrashlyticsReportWithSessionId) task.getResult();
            logger = Logger.a;
            StringBuilder sb = new StringBuilder();
            sb.append("Crashlytics report successfully enqueued to DataTransport: ");
            sb.append(result.c());
            logger.b(sb.toString(), null);
            File reportFile = result.b();
            // The report file is deleted only after a successful enqueue, so a failed enqueue
            // leaves it on disk.
            if (reportFile.delete()) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Deleted report file: ");
                sb2.append(reportFile.getPath());
                logger.b(sb2.toString(), null);
                return true;
            }
            StringBuilder sb3 = new StringBuilder();
            sb3.append("Crashlytics could not delete report file: ");
            sb3.append(reportFile.getPath());
            logger.e(sb3.toString(), null);
            return true;
        }
        logger = Logger.a;
        // The task's exception is passed along so the cause of the failed enqueue is kept in the
        // log.
        logger.e("Crashlytics report could not be enqueued to DataTransport", task.getException());
        return false;
    }
}
