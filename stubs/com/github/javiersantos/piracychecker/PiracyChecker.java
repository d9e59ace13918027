// Stand-in for the PiracyChecker library (com.github.javiersantos): not the real library.
// start() checks, in this order, the app's signing certificates (SHA-1, Base64) against the expected
// ones, the installer against the allowed installers, and then the licence with the stand-in licence
// server (LibraryChecker), which always refuses. So every start ends in the callback's doNotAllow
// (SIGNATURE_NOT_VALID, INVALID_INSTALLER_ID or NOT_LICENSED), on the main looper; nothing lets a
// start pass, with or without Play licensing enabled.
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.github.javiersantos.licensing.AESObfuscator;
import com.github.javiersantos.licensing.LibraryChecker;
import com.github.javiersantos.licensing.LibraryCheckerCallback;
import com.github.javiersantos.licensing.ServerManagedPolicy;
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.utils.SaltUtils;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PiracyChecker {
    private static final String TAG = "PiracyChecker";

    private final Context context;
    private String licenseBase64;
    private final List<String> signatures = new ArrayList<>();
    private final List<InstallerID> installerIds = new ArrayList<>();
    private PiracyCheckerCallback callback;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker enableGooglePlayLicensing(String licenseKeyBase64) {
        this.licenseBase64 = licenseKeyBase64;
        return this;
    }

    public PiracyChecker enableSigningCertificates(String... signatures) {
        this.signatures.addAll(Arrays.asList(signatures));
        return this;
    }

    public PiracyChecker enableInstallerId(InstallerID... installerIds) {
        this.installerIds.addAll(Arrays.asList(installerIds));
        return this;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        if (!signatures.isEmpty() && !signaturesMatch()) {
            refuse(PiracyCheckerError.SIGNATURE_NOT_VALID);
        } else if (!installerIds.isEmpty() && !installerAllowed()) {
            refuse(PiracyCheckerError.INVALID_INSTALLER_ID);
        } else {
            // The licence check runs here even when enableGooglePlayLicensing was never called and
            // licenseBase64 is null, unlike the library, which checks the licence only when Play
            // licensing is enabled.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            AESObfuscator obfuscator = new AESObfuscator(SaltUtils.getSalt(context), context.getPackageName(), deviceId);
            LibraryChecker libraryChecker = new LibraryChecker(context, new ServerManagedPolicy(context, obfuscator), licenseBase64);
            libraryChecker.checkAccess(new LibraryCheckerCallback() {
                @Override
                public void dontAllow(int reason) {
                    tell(PiracyCheckerError.NOT_LICENSED);
                }
            });
        }
    }

    /** Every expected certificate hash must be among the app's signers' hashes. */
    private boolean signaturesMatch() {
        List<String> current = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signers;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signers = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                signers = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            for (Signature signer : signers) {
                MessageDigest digest = MessageDigest.getInstance("SHA");
                current.add(Base64.encodeToString(digest.digest(signer.toByteArray()), Base64.NO_WRAP));
            }
        } catch (Exception e) {
            Log.w(TAG, "Signing certificates unreadable: " + e);
            return false;
        }
        for (String expected : signatures) {
            if (expected == null || !current.contains(expected.trim())) {
                return false;
            }
        }
        return true;
    }

    private boolean installerAllowed() {
        String installer;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo info = packageManager.getInstallSourceInfo(context.getPackageName());
                installer = info.getInstallingPackageName();
            } else {
                installer = packageManager.getInstallerPackageName(context.getPackageName());
            }
        } catch (Exception e) {
            Log.w(TAG, "Installer unreadable: " + e);
            return false;
        }
        if (installer == null) {
            return false;
        }
        for (InstallerID id : installerIds) {
            if (id.toIDs().contains(installer)) {
                return true;
            }
        }
        return false;
    }

    private void refuse(final PiracyCheckerError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tell(error);
            }
        });
    }

    private void tell(PiracyCheckerError error) {
        Log.i(TAG, "Check refused: " + error.name());
        if (callback != null) {
            callback.doNotAllow(error, null);
        }
    }
}
