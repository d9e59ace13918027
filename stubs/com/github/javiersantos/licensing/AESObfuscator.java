// Stand-in for the Play licensing library (com.github.javiersantos.licensing): not the real library.
// Holds the salt, package name and device id the licence policy's stored answers would be bound
// to. The stand-in stores no licensed answer, so it derives no key and obfuscates nothing.
package com.github.javiersantos.licensing;

public class AESObfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt == null ? new byte[0] : salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
