/*
 * Keeps per-device authentication records, each a shared secret plus the highest level granted, in
 * a concurrent map keyed by device uuid, and uses them to mint and check HMAC tokens. Every map
 * change is copied to the platform's auth data storage on worker threads. On the requesting side,
 * getToken reuses a stored record or runs getDeviceRecord, which sends proofs for levels 100, 1000
 * and 1337 and verifies the reply. The answering side builds that reply in authorize, and
 * checkToken later recomputes a token's HMAC from the stored record. NonceManager state ties these
 * steps together, binding each exchange and token to a nonce made on one side and checked on the
 * other.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.platform.feature.AmazonAccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.AuthenticationUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

/**
 * In-memory store of all authentication data. DeviceAuthenticationRecords are
 * loaded from the platform's auth data storage provider on construction.
 */
public class AuthenticationData {
    private static final String TAG = "AuthenticationData";
    /**
     * Shared by every instance because it is static. It holds the uuids whose token is being built
     * right now, and it is also the monitor getToken waits on, so at most one thread at a time
     * authenticates a given device.
     */
    protected static final Set<String> authenticatingDevices = new HashSet<String>(4);
    /**
     * HMAC key for the level-100 (guest) proofs. getDeviceRecord and authorize both compute with
     * it, so the two sides only match while each uses the same string.
     */
    private static final String GUEST_ACCESS_SECRET = "GuestSecret";
    /**
     * Maps device uuid to its record. The constructor fills it from storage, and in this class it
     * changes only through putRecord, removeRecord and revokeAll, which also keep storage in step.
     */
    protected Map<String, DeviceAuthenticationRecord> records =
            new ConcurrentHashMap<String, DeviceAuthenticationRecord>();
    private final NonceManager nonceManager;
    /**
     * Secret for the record that getDeviceRecordForInternalRoute stores under the local device
     * uuid. A new one is drawn for each instance.
     */
    private final String internalRouteAuthSecret;

    /**
     * Records from storage are in the map before the constructor returns, so getToken and
     * checkToken see persisted devices from their first call. The internal-route secret is drawn
     * afresh each time.
     */
    public AuthenticationData(NonceManager nonceManager) {
        this.nonceManager = nonceManager;
        loadRecordsFromDB();
        internalRouteAuthSecret = generateRandomSecret();
    }

    /**
     * Draws 16 bytes from EncryptionUtil.randomGenerator and returns them base64-encoded. Used for
     * the internal-route secret, every new shared secret made in authorize, and records made by
     * createTrustedAuthRecord.
     */
    private String generateRandomSecret() {
        byte[] random = new byte[16];
        EncryptionUtil.randomGenerator.nextBytes(random);
        return EncryptionUtil.base64Encode(random);
    }

    /**
     * Runs the requesting side of an exchange against the remote AuthDaemonExternal service. It
     * sends a proof for each level this device can claim, checks every level the remote grants,
     * checks the fingerprint of the new secret, and stores the result as a record not created
     * locally. The record is stored before the level check, so a grant below minLevelRequest is
     * kept even though this call throws.
     */
    private DeviceAuthenticationRecord getDeviceRecord(Device device, String secret,
            int minLevelRequest, final boolean needMAC2A) throws TException {
        Connection<AuthDaemonExternal.Iface> connection = null;

        long cnonce;

        // Dropping the device's old nonces first leaves only this exchange's cnonce pending for
        // it. authorize receives cnonce as request.nonce (sideB) and checks this side's proofs
        // against it.
        nonceManager.removeNonces(device.uuid);
        cnonce = nonceManager.createNonce(device.uuid, false);

        AccountInfoProvider accountProvider = PlatformCoreManager.getPlatformManager()
                .getFeature(AuthenticationFeatures.class).getAccountInfoProvider();
        String channelPublicKey;
        String devicePublicKey;
        ReturnAuthParameters retVal = null;
        try {
            // Opens a connection to the remote device's AuthDaemonExternalService. The finally
            // block closes it whether or not authDevice succeeds.
            connection = new Connection<AuthDaemonExternal.Iface>(device,
                    AuthDaemonExternalService.SERVICE_DESCRIPTION, new AuthDaemonExternal.Client.Factory());

            AuthDaemonExternal.Iface client = (AuthDaemonExternal.Iface) connection.connect();

            // /////////////////////////////////////////////////
            // Step 1: Get the levels from the other side
            // /////////////////////////////////////////////////
            Map<String, String> serverLevels = new HashMap<String, String>(3);

            // Load channel public keys
            TWhisperLinkTransport transport = connection.getWhisperLinkTransport();
            // Both keys come from this connection's transport, so every proof is bound to this
            // channel. The order [local, remote] used here is the one authorize reads as
            // [theirKey, myKey].
            channelPublicKey = transport.getRemotePublicKey();
            devicePublicKey = transport.getLocalPublicKey();
            // Empty keys, or identical local and remote keys, give no channel binding, so the
            // exchange stops before any proof is sent.
            if (StringUtil.isEmpty(devicePublicKey) || StringUtil.isEmpty(channelPublicKey)
                    || (devicePublicKey.equals(channelPublicKey))) {
                throw new AuthorizationException("Unable to create unique SSL transport");
            }

            // Always send the guest request
            serverLevels.put(Integer.valueOf(100).toString(),
                    EncryptionUtil.hmacEncrypt(new String[] { devicePublicKey, channelPublicKey }, cnonce,
                            GUEST_ACCESS_SECRET.getBytes("UTF-8")));

            // The provider may return null when it has nothing to prove at a level; that level is
            // then not requested. Level keys are sent as decimal strings such as "1000".
            String tmpSecret = accountProvider.generateEncryptedHouseholdInfo(devicePublicKey, channelPublicKey, cnonce);
            if (tmpSecret != null) {
                serverLevels.put(Integer.valueOf(1000).toString(), tmpSecret);
            }
            tmpSecret = accountProvider.generateEncryptedAccountInfo(devicePublicKey, channelPublicKey, cnonce);
            if (tmpSecret != null) {
                serverLevels.put(Integer.valueOf(1337).toString(), tmpSecret);
            }
            if (serverLevels.size() != 0) {
                // needMAC2A is passed as the manual-approval flag. When no level matches, this
                // flag lets authorize queue the request with the guest provider.
                AuthParameters messageData = new AuthParameters(serverLevels, cnonce);
                messageData.setUseManualApproval(needMAC2A);
                retVal = client.authDevice(messageData, WhisperLinkUtil.getLocalDevice(false));
            }
        } catch (Exception ex) {
            // Every failure reaches the caller as a TException wrapping the cause, including the
            // AuthorizationException for bad keys and any error from authDevice.
            throw new TException(ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

        // authorize answers with an empty ReturnAuthParameters when nothing was granted. A null
        // secret here therefore means no record is made and nothing is stored.
        if (retVal == null || retVal.secret == null) {
            Log.debug(TAG, "This device did not create shared secret with device: "
                    + WhisperLinkUtil.printDeviceUuid(device));
            throw new AuthorizationException("Not authorized for any private access");
        }

        // otherwise we got back the shared secret

        long snonce = retVal.cnonce;
        // snonce is the remote's sideA from authorize. It is checked as a remote nonce (false) for
        // this device before any returned level is evaluated.
        nonceManager.checkNonce(device.uuid, false /* isLocalNonce */, snonce);

        // /////////////////////////////////////////////////////////
        // Begin authLevel check and secret assignment
        // /////////////////////////////////////////////////////////
        Map<String, String> levels = retVal.levels;
        // Keeps the maximum level whose returned secret verifies. For example, a reply with keys
        // "100" and "1337" that both verify gives 1337. A key that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        int highestLevel = 0;
        for (Map.Entry<String, String> entry : levels.entrySet()) {
            String level = entry.getKey();
            String levelSecret = entry.getValue();
            // Each level the remote returned must verify against what this side computes with
            // snonce. A single mismatch throws and drops the whole exchange, while unknown numeric
            // levels are only logged.
            switch (Integer.valueOf(level)) {
            case 100:
                try {
                    // Uses the same keys and order as the guest proof sent in step 1, but with
                    // snonce instead of cnonce. This matches the reply authorize builds with its
                    // sideA.
                    String ourSecret = EncryptionUtil.hmacEncrypt(
                            new String[] { devicePublicKey, channelPublicKey }, snonce,
                            GUEST_ACCESS_SECRET.getBytes("UTF-8"));
                    if (ourSecret.equals(levelSecret)) {
                        if (highestLevel < 100) {
                            highestLevel = 100;
                        }
                    } else {
                        Log.error(TAG, "Secrets for Guest level do not match! Possible hack attempt.");
                        throw new AuthorizationException("Illegal returned secret");
                    }
                } catch (UnsupportedEncodingException ex) {
                    throw new EncryptionException(ex);
                }
                break;
            case 1000:
                // Household and account checks are left to the account provider, with the same key
                // order and snonce. A false result throws.
                if (!accountProvider.sameHousehold(levelSecret, devicePublicKey, channelPublicKey,
                        snonce)) {
                    Log.error(TAG, "Secrets for Household level do not match! Possible hack attempt.");
                    throw new AuthorizationException("Illegal returned secret");
                }
                if (highestLevel < 1000) {
                    highestLevel = 1000;
                }
                break;
            case 1337:
                if (!accountProvider.sameAccount(levelSecret, devicePublicKey, channelPublicKey, snonce)) {
                    Log.error(TAG, "Secrets for Account level do not match! Possible hack attempt.");
                    throw new AuthorizationException("Illegal returned secret");
                }
                if (highestLevel < 1337) {
                    highestLevel = 1337;
                }
                break;
            default:
                Log.warning(TAG, "Unknown account level ignored: " + level);
                break;
            }
        }

        // verify the secret assignment to make sure it is what the other side thinks
        try {
            // The server builds this fingerprint in authorize over [requester uuid, server uuid]
            // with its own nonce. Seen from this side that is [local uuid, remote uuid] with
            // snonce, so the order must stay as written.
            String localFingerprint = EncryptionUtil.hmacEncrypt(
                    new String[] { WhisperLinkUtil.getLocalDeviceUUID(), device.uuid }, snonce,
                    retVal.secret.getBytes("UTF-8"));
            // The fingerprint is checked before anything is stored, so a mismatching reply leaves
            // any earlier record for the device in the map unchanged.
            if (!localFingerprint.equals(retVal.fingerprint)) {
                Log.error(TAG, "Invalid fingerprint on secret exchange with device: "
                        + WhisperLinkUtil.printDeviceUuid(device));
                throw new AuthorizationException("Invalid secret exchange");
            }
        } catch (UnsupportedEncodingException ex) {
            throw new EncryptionException(ex);
        }

        Log.debug(TAG, "Assigning shared secrets with device: " + device.uuid);
        DeviceAuthenticationRecord record = new DeviceAuthenticationRecord(retVal.secret,
                highestLevel, false /* not created locally */);

        // Replaces any record for the device in memory at once. Storage is updated later on a
        // worker thread.
        putRecord(device.uuid, record);

        // Example: minLevelRequest 1000 with only the guest level verified leaves highestLevel at
        // 100. This throws even though the level-100 record was just stored.
        if (highestLevel < minLevelRequest) {
            Log.debug(TAG, "This device does not have high enough auth level with device " + device.uuid);
            Log.info(TAG, "Attempted level " + minLevelRequest + " vs. highest level " + highestLevel);
            throw new AuthorizationException("Not authorized at requested level");
        }
        return record;
    }

    /**
     * Makes a record for calls from inside this process with no network exchange. It is level
     * 1337, marked created locally, keyed by the local device uuid and built on
     * internalRouteAuthSecret. checkToken reads it back when the remote name is the local device.
     */
    private DeviceAuthenticationRecord getDeviceRecordForInternalRoute() {
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        Log.debug(TAG, "getDeviceRecordForInternalRoute: " + localDevice.uuid);
        DeviceAuthenticationRecord record = new DeviceAuthenticationRecord(internalRouteAuthSecret,
                1337, true);
        putRecord(localDevice.uuid, record);
        return record;
    }

    /**
     * Builds an AuthToken for a call to a service on device. It waits for a per-device lock and
     * makes sure a record exists at the service's lowest required level, creating one through the
     * internal route or getDeviceRecord. It then creates a nonce and HMACs the two uuids, plus the
     * verification data when the description supplies some.
     */
    private AuthToken getToken(Description description, Device device, boolean needMac2A,
            String packageName, boolean isInternalRoute) throws TException {

        // Descriptions that ask for verification or service-level encryption are refused before
        // any lock is taken.
        if (WhisperLinkUtil.serviceRequiresVerification(description)) {
            Log.info(TAG, "Verified connections are not "
                    + "supported in this version, failing authentication.");
            throw new AuthorizationException("Cannot create VALIDATED token in this version.");
        }

        if (WhisperLinkUtil.serviceRequiresEncryption(description)) {
            Log.info(TAG, "Service level encryption is not "
                    + "supported in this version, failing authentication.");
            throw new AuthorizationException("Cannot create SERVICE_ENCRYPTION token in this version.");
        }

        // The service's lowest acceptable level is the minimum the stored record must reach. A
        // non-empty verifiedData switches to the longer token form below.
        int accessLevel = WhisperLinkUtil.getLowestAuthenticationLevel(description);
        String verifiedData = WhisperLinkUtil.buildVerificationData(description);
        String finalSecret;
        long nonce;
        int currentAccessLevel = 0;
        DeviceAuthenticationRecord record = null;

        // Sync on this device
        synchronized (authenticatingDevices) {
            // Wait until no other thread is authenticating this device
            long startTime = System.currentTimeMillis();
            boolean deviceLocked = true;
            // Loops because notifyAll wakes every waiter, so a woken thread rechecks the set and
            // either waits again or claims the uuid. The 40000 ms (40 s) limit is measured from
            // entry but tested only after a wake-up. An interrupt just leads to another check.
            while (deviceLocked) {
                if (authenticatingDevices.contains(device.uuid)) {
                    try {
                        // wait releases the monitor, so the owning thread can enter its finally
                        // block to remove its uuid.
                        authenticatingDevices.wait();
                    } catch (InterruptedException ex) {
                        // ignored, the loop checks again
                    }
                    if ((System.currentTimeMillis() - startTime) > 40000) {
                        throw new AuthorizationException("Timed out waiting for authorize");
                    }
                } else {
                    // The uuid is claimed under the same lock as the check, so two threads cannot
                    // both claim one device. The finally below only runs once this thread holds
                    // the claim, because a timeout throws before the try is entered.
                    authenticatingDevices.add(device.uuid);
                    deviceLocked = false;
                }
            }
        }
        try {

            // Do we have a record for this device?
            record = records.get(device.uuid);
            finalSecret = null;
            if (record != null) {
                finalSecret = record.secret;
                currentAccessLevel = record.highestLevel;
            }
            // Re-authenticates when there is no record, no secret, or too low a level. For
            // example, a stored level-100 record and a service needing 1000 start a new exchange,
            // whose record replaces the old one.
            if (record == null || finalSecret == null || currentAccessLevel < accessLevel) {
                // We either don't have a record for the device at all,
                // or we don't have one that is at the level required
                // for this request, so do some auth...
                if (isInternalRoute) {
                    // No do a fake auth
                    record = getDeviceRecordForInternalRoute();
                } else {
                    // Yes do a real auth
                    record = getDeviceRecord(device, finalSecret, accessLevel, needMac2A);
                }
                Log.debug(TAG, "Assigning shared secrets with device: " + device.uuid);
                finalSecret = record.secret;
            }

            // Choose a nonce BEFORE calculating token
            nonce = nonceManager.createNonce(device.uuid, record.createdLocally);

            // Create the token
            try {
                // Simple form: an HMAC of [local uuid, remote uuid] with the nonce and secret.
                // checkToken recomputes it on the receiving side as [remote name, its local uuid].
                if (StringUtil.isEmpty(verifiedData)) {
                    // If there is no data for verification, we create this (simple) token.
                    // MAC = HMAC(secret, [localDeviceName, deviceName], nonce)
                    return new AuthToken(EncryptionUtil.hmacEncrypt(
                            new String[] { WhisperLinkUtil.getLocalDeviceUUID(), device.uuid }, nonce,
                            finalSecret.getBytes("UTF-8")), nonce);

                } else {

                    // Verified data is accepted only when the platform supports AmazonAccessLevel
                    // and its isAmazonApplication check passes for packageName.
                    if (!PlatformManager.getPlatformManager().isFeatureSupported(AmazonAccessLevel.class)) {
                        throw new AuthorizationException("Amazon Access Level not Supported");
                    }

                    if (!PlatformManager.getPlatformManager().getFeature(AmazonAccessLevel.class)
                            .isAmazonApplication(packageName)) {
                        throw new AuthorizationException("Not an Amazon Signed App: " + packageName);
                    }

                    // MAC = HMAC(secret, [localDeviceName, deviceName, data, datalength], nonce)
                    AuthToken token = new AuthToken(EncryptionUtil.hmacEncrypt(
                            new String[] {
                                    WhisperLinkUtil.getLocalDeviceUUID(),
                                    device.uuid,
                                    verifiedData,
                                    Integer.toString(verifiedData.length())
                            },
                            nonce, finalSecret.getBytes("UTF-8")), nonce);
                    // The HMAC also covers the data and its length as a decimal string; for
                    // example, data "sid:x" adds "5". The data travels in the token so the
                    // receiver can recompute the hash.
                    token.setVerifiedData(verifiedData);
                    return token;
                }
            } catch (UnsupportedEncodingException ex) {
                throw new EncryptionException(ex);
            }

        } finally {
            // Lets clean up
            synchronized (authenticatingDevices) {
                // A false result means the uuid was missing, which the add above should rule out.
                if (!authenticatingDevices.remove(device.uuid)) {
                    Log.error(TAG, "Synchronization error in authenticate device!");
                }
                // notifyAll wakes the threads waiting for every device, since they all share one
                // monitor. Each one rechecks its own uuid.
                authenticatingDevices.notifyAll();
            }
        }
    }

    /**
     * Accepts only 0, 100, 1000 and 1337. createTrustedAuthRecord uses it to reject any other
     * level.
     */
    private boolean isValidAuthLevel(int authLevel) {
        return (authLevel == 0
                || authLevel == 100
                || authLevel == 1000
                || authLevel == 1337);
    }

    /**
     * Called from the constructor. Without a platform manager the map starts empty.
     */
    private void loadRecordsFromDB() {
        PlatformManager pm = PlatformCoreManager.getPlatformManager();
        if (pm != null) {
            Map<String, DeviceAuthenticationRecord> dbRecords = pm.getFeature(AuthenticationFeatures.class)
                    .getAuthDataStorageProvider().getAllEntries();
            Log.debug(TAG, "Loading " + dbRecords.size() + " device authentication records from disk");
            // putAll keeps entries already in the map and overwrites those with the same uuid.
            records.putAll(dbRecords);
        } else {
            Log.warning(TAG, "No platform, cannot read a database.");
        }
    }

    /**
     * Splits comma-separated "tag:value" items into a sorted map, so checkToken sees tags in
     * alphabetical order; "sid:abc,aa:x" yields aa first, then sid. Items with no colon, or one at
     * position 0, are dropped. A value keeps any later colons, so "k:a:b" maps k to "a:b". A
     * repeated tag keeps its last value.
     */
    private Map<String, String> parseVerifiedData(String data) {
        String[] entities = data.split(",");
        Map<String, String> ret = new TreeMap<String, String>();
        for (String entity : entities) {
            int pos = entity.indexOf(':');
            if (pos > 0) {
                ret.put(entity.substring(0, pos), entity.substring(pos + 1));
            }
        }
        return ret;
    }

    /**
     * Updates the map at once and writes the change to storage on a worker thread. It uses
     * replaceRecord when the uuid already had a record and addRecord otherwise, and storage
     * failures are only logged. Returns whether an old record was replaced.
     */
    private boolean putRecord(final String uuid,
            final DeviceAuthenticationRecord record) {
        DeviceAuthenticationRecord oldRecord = records.put(uuid, record);
        boolean keyExisted = oldRecord != null;
        if (keyExisted) {
            // Over-written a preexisting device in the map
            // Update the record in the DB
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    if (!PlatformCoreManager.getPlatformManager()
                            .getFeature(AuthenticationFeatures.class)
                            .getAuthDataStorageProvider()
                            .replaceRecord(uuid, record)) {
                        Log.debug(TAG, "Error trying to replace DeviceAuthenticationRecord in db for " + uuid);
                    }
                }
            });
        } else {
            // Completely new to the map
            // Add it to the DB
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    if (!PlatformCoreManager.getPlatformManager()
                            .getFeature(AuthenticationFeatures.class)
                            .getAuthDataStorageProvider()
                            .addRecord(uuid, record)) {
                        Log.debug(TAG, "Error trying to write DeviceAuthenticationRecord to db for " + uuid);
                    }
                }
            });
        }
        return keyExisted;
    }

    /**
     * Drops the record, and its storage entry only when one existed. The device's nonces are
     * removed in every case.
     */
    private boolean removeRecord(String uuid) {
        boolean mapRecordExisted = records.remove(uuid) != null;
        if (mapRecordExisted) {
            removeRecordFromDB(uuid);
        }
        nonceManager.removeNonces(uuid);
        return mapRecordExisted;
    }

    /**
     * Runs the storage delete on a worker thread, so it may finish after the caller returns. A
     * failed delete is only logged.
     */
    private void removeRecordFromDB(final String uuid) {
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                if (!PlatformCoreManager.getPlatformManager()
                        .getFeature(AuthenticationFeatures.class)
                        .getAuthDataStorageProvider()
                        .removeRecord(uuid)) {
                    Log.debug(TAG, "Error trying to remove DeviceAuthenticationRecord in db for " + uuid);
                }
            }
        });
    }

    /**
     * Handles an authorization request from a remote device: validates the requested levels, creates a new shared
     * secret and returns it with the levels granted and a fingerprint of the exchange.
     */
    public ReturnAuthParameters authorize(AuthParameters request, Device device,
            long manualApprovalWaitTime, TWhisperLinkTransport transport)
            throws AuthorizationException, EncryptionException {
        Log.debug(TAG, "Authorization request from  :" + WhisperLinkUtil.printDeviceUuid(device) + ": channel :"
                + transport.getChannel());

        // Any earlier record for the requester is removed first, together with its storage entry
        // and nonces. If this call then throws, the device is left with no record.
        DeviceAuthenticationRecord record = records.get(device.uuid);
        if (record != null) {
            Log.error(TAG, "Already Authenticated with that device! (removing old record)");
            removeRecord(device.uuid);
        }

        AccountInfoProvider accountProvider = null;
        // The account provider is fetched only when levels were sent. With none, the loop below
        // never runs, so the provider is not used while null.
        if (request.levels.size() != 0) {
            accountProvider = PlatformCoreManager.getPlatformManager()
                    .getFeature(AuthenticationFeatures.class)
                    .getAccountInfoProvider();
        }

        // Generate our nonce for this process
        long sideA;
        // sideA is this side's nonce for the exchange. It keys every reply value and the
        // fingerprint, and it returns to the requester as cnonce.
        sideA = nonceManager.createNonce(device.uuid, true);
        String myKey = transport.getLocalPublicKey();
        String theirKey = transport.getRemotePublicKey();
        if (StringUtil.isEmpty(myKey) || StringUtil.isEmpty(theirKey) || (myKey.equals(theirKey))) {
            throw new AuthorizationException("Unable to create unique SSL transport");
        }
        Map<String, String> tmpLevels = new HashMap<String, String>(request.levels.size());

        long sideB = request.nonce;
        // sideB, the requester's cnonce, goes to the nonce manager before any proof built on it is
        // checked.
        nonceManager.checkNonce(device.uuid, true /* isLocalNonce */, sideB);

        boolean found = false;
        int highestLevel = 0;
        GuestAccountInfoProvider guestProvider = null;
        // Without the guest feature, level-100 requests are skipped and never granted.
        if (PlatformManager.getPlatformManager().isFeatureSupported(GuestAccountInfoProvider.class)) {
            guestProvider = PlatformManager.getPlatformManager().getFeature(GuestAccountInfoProvider.class);
        }

        for (Map.Entry<String, String> entry : request.levels.entrySet()) {
            String level = entry.getKey();
            String theirFingerprint = entry.getValue();
            // Each requested level is checked with sideB and, when it matches, answered with a
            // value built with sideA. Keys are taken as [theirKey, myKey] to line up with the
            // requester's [local, remote]. A non-numeric key makes Integer.valueOf throw
            // NumberFormatException.
            switch (Integer.valueOf(level).intValue()) {
            case 100:
                if (guestProvider != null) {
                    try {
                        // A guest proof is only considered for a device reached over a private
                        // channel or already holding guest privileges. Otherwise the level is left
                        // out of the reply.
                        if (guestProvider.connectedPrivately(transport.getChannel(), device)
                                || guestProvider.hasGuestPrivileges(device)) {
                            // The client's proof is checked with its nonce sideB. The answer is
                            // bound to our nonce sideA, which the client receives as retVal.cnonce
                            // and checks in getDeviceRecord.
                            String ourFingerprint = EncryptionUtil.hmacEncrypt(
                                    new String[] { theirKey, myKey }, sideB,
                                    GUEST_ACCESS_SECRET.getBytes("UTF-8"));
                            if (ourFingerprint.equals(theirFingerprint)) {
                                tmpLevels.put(entry.getKey(),
                                        EncryptionUtil.hmacEncrypt(
                                                new String[] { theirKey, myKey }, sideA,
                                                GUEST_ACCESS_SECRET.getBytes("UTF-8")));
                                found = true;
                                if (highestLevel < 100) {
                                    highestLevel = 100;
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException ex) {
                        throw new EncryptionException(ex);
                    }
                }
                break;
            case 1000:
                try {
                    // A TException from the provider becomes an AuthorizationException. A false
                    // check only leaves the level out.
                    if (accountProvider.sameHousehold(theirFingerprint, theirKey, myKey, sideB)) {
                        tmpLevels.put(entry.getKey(),
                                accountProvider.generateEncryptedHouseholdInfo(theirKey, myKey, sideA));
                        found = true;
                        if (highestLevel < 1000) {
                            highestLevel = 1000;
                        }
                    }
                } catch (TException ex) {
                    throw new AuthorizationException(ex);
                }
                break;
            case 1337:
                try {
                    if (accountProvider.sameAccount(theirFingerprint, theirKey, myKey, sideB)) {
                        String accountInfo = accountProvider.generateEncryptedAccountInfo(theirKey, myKey, sideA);
                        // A null answer after a passing check is raised as a TException, which the
                        // catch below turns into an AuthorizationException.
                        if (accountInfo == null) {
                            throw new TException("Amazon Account became null after validating keys similar");
                        }
                        tmpLevels.put(entry.getKey(), accountInfo);
                        found = true;
                        if (highestLevel < 1337) {
                            highestLevel = 1337;
                        }
                    }
                } catch (TException ex) {
                    throw new AuthorizationException(ex);
                }
                break;
            default:
                Log.warning(TAG, "Unknown account level ignored: " + level);
                break;
            }
        }

        // At least one level matched. A new random secret is stored as a locally created record at
        // highestLevel and returned with the granted levels, sideA and an HMAC of [requester uuid,
        // local uuid]. getDeviceRecord recomputes that HMAC as [its local uuid, this device's
        // uuid].
        if (found) {
            String secret = generateRandomSecret();
            record = new DeviceAuthenticationRecord(secret, highestLevel,
                    true /* Created locally */);
            putRecord(device.uuid, record);
            try {
                return new ReturnAuthParameters(tmpLevels, sideA, secret,
                        EncryptionUtil.hmacEncrypt(new String[] { device.uuid, WhisperLinkUtil.getLocalDeviceUUID() },
                                sideA, secret.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException ex) {
                throw new EncryptionException(ex);
            }
        } else if (request.isSetUseManualApproval() && request.isUseManualApproval()) {
            if (guestProvider != null) {
                guestProvider.addNewRequest(device);
                Log.debug(TAG, "No authorization found, waiting for manual acceptance");
                if (manualApprovalWaitTime > 0) {
                    if (guestProvider.listenForRequest(device, manualApprovalWaitTime)) {
                        // access was granted, authorize again without waiting
                        return authorize(request, device, 0, transport);
                    }
                }
            }
        } else {
            // With no level matched and no manual approval asked, a record is still stored and its
            // secret returned. Its highestLevel is 0, because no case set it.
            String secret = generateRandomSecret();
            record = new DeviceAuthenticationRecord(secret, highestLevel,
                    true /* Created locally */);
            putRecord(device.uuid, record);
            try {
                return new ReturnAuthParameters(tmpLevels, sideA, secret,
                        EncryptionUtil.hmacEncrypt(new String[] { device.uuid, WhisperLinkUtil.getLocalDeviceUUID() },
                                sideA, secret.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException ex) {
                throw new EncryptionException(ex);
            }
        }

        // The secret is not set here. The requester's getDeviceRecord treats this as no private
        // access.
        return new ReturnAuthParameters();
    }

    /**
     * Checks a token received from a remote device for access to a local service.
     */
    public AuthResult checkToken(AuthToken token, String sid, String remoteDeviceName,
            int accessLevel) throws WPTException, EncryptionException {
        // look up the description of the local service
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        // The service is looked up on the local device by sid, since the tokens checked here are
        // for local services.
        final DescriptionFilter filter = new DescriptionFilter(sid, localDevice);
        Description desc = WhisperLinkUtil.quickDescriptionLookup(filter);

        // First look for a global issue with the service
        AuthResult authResult = AuthenticationUtil.checkServiceDescription(desc, accessLevel);
        // A non-null result from checkServiceDescription decides the call before any record is
        // read.
        if (authResult != null) {
            return authResult;
        }

        // remoteDeviceName must be the uuid the record was stored under.
        DeviceAuthenticationRecord record = records.get(remoteDeviceName);
        if (record == null) {
            Log.debug(TAG, "Can't find auth record for uuid=" + remoteDeviceName);
            return new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
        }

        Log.debug(TAG, "Found record for uuid=" + remoteDeviceName + ", createdLocally=" + record.createdLocally);

        String secret = record.secret;
        int highestLevel = record.highestLevel;
        Log.debug(TAG, "checkToken: " + highestLevel);
        if (secret == null) {
            return new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
        }

        // Compared with the service's lowest acceptable level, not with the accessLevel argument.
        // For example, a level-100 record for a service needing 1000 returns NOT_AUTHORIZED
        // carrying 100.
        if (highestLevel < WhisperLinkUtil.getLowestAuthenticationLevel(desc)) {
            // The level we have does not allow the level of access we are trying to do
            Log.info(TAG, "Current access level " + highestLevel + " less than requested level "
                    + WhisperLinkUtil.getLowestAuthenticationLevel(desc));
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, highestLevel);
        }

        boolean isAASignedRemoteDevice = false;
        try {
            // A token without verified data is checked in the simple form getToken builds: an HMAC
            // of [sender uuid, receiver uuid] with the token's nonce.
            if (!token.isSetVerifiedData() || StringUtil.isEmpty(token.getVerifiedData())) {
                // If there is no data for verification, we make computations with this (simple) token.
                String fingerprint = EncryptionUtil.hmacEncrypt(
                        new String[] { remoteDeviceName, WhisperLinkUtil.getLocalDeviceUUID() },
                        token.nonce, secret.getBytes("UTF-8"));

                if (!fingerprint.equals(token.hashedSecret)) {
                    // A wrong hash removes the record and its nonces, so the sender needs a fresh
                    // exchange before its next token can pass.
                    revokeToken(remoteDeviceName);
                    Log.error(TAG, "Hashed secrets do not match, rejecting token!");
                    return new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                }
            } else {
                // Verified data is present, so the (complex) token covers it as well.
                String pushedData = token.getVerifiedData();

                // Tags are checked before the hash, and a failing tag returns NOT_AUTHORIZED
                // without revoking the record. Because the map is sorted, "aa" is seen before
                // "sid" and "ss".
                Map<String, String> fingerPrintSubs = parseVerifiedData(pushedData);
                for (Map.Entry<String, String> entry : fingerPrintSubs.entrySet()) {
                    String theirTag = entry.getKey();
                    if ("sid".equals(theirTag)) {
                        if (!desc.sid.equals(entry.getValue())) {
                            Log.error(TAG, "Requested SID does not match the fingerprinted SID!");
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        }
                    } else if ("aa".equals(theirTag)) {
                        // "aa" passes only when the platform supports AmazonAccessLevel and the
                        // app id registered for the described service's sid passes
                        // isAmazonApplication. A failed lookup leaves the id null, which fails the
                        // check.
                        PlatformCoreManager pcm = PlatformCoreManager.getPlatformManager();
                        if (pcm.isFeatureSupported(AmazonAccessLevel.class)) {
                            String remotePackage = null;
                            try {
                                remotePackage = pcm.getRegistrar().getAppId(desc.getSid());
                            } catch (TException ex) {
                                Log.error(TAG, "Can't get package name, message=" + ex.getMessage());
                            }
                            if (remotePackage != null
                                    && pcm.getFeature(AmazonAccessLevel.class).isAmazonApplication(remotePackage)) {
                                isAASignedRemoteDevice = true;
                            } else {
                                Log.error(TAG, "Unable to prove package is an Amazon signed app: " + remotePackage);
                                return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                            }
                        } else {
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        }
                    } else if ("ss".equals(theirTag)) {
                        Log.error(TAG, "Service Signing unsupported in this version, failing authentication.");
                        return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                    } else {
                        // Tags starting with "req-" must be understood, so an unknown one fails.
                        // Any other unknown tag is logged and ignored.
                        if (theirTag.startsWith("req-")) {
                            // a required tag we don't understand, so we can't validate it
                            Log.error(TAG, "Unknown required tag in verified data, failing authentication.");
                            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                        } else {
                            // This is other data, ignore it, we only check required data
                            Log.error(TAG, "Unknown tag in verified header data, ignoring the data");
                        }
                    }
                }
                // The remote hash also covers the verified data and its length
                String fingerprint = EncryptionUtil.hmacEncrypt(
                        new String[] {
                                remoteDeviceName, WhisperLinkUtil.getLocalDeviceUUID(), pushedData,
                                Integer.toString(pushedData.length())
                        },
                        token.nonce, secret.getBytes("UTF-8"));

                // The hash covers the raw data string and its length. Any change to the data, even
                // to ignored tags, fails here and revokes the record.
                if (!fingerprint.equals(token.hashedSecret)) {
                    revokeToken(remoteDeviceName);
                    Log.error(TAG, "Hashed secrets do not match for validated data, rejecting token! (data)"
                            + pushedData + Integer.toString(pushedData.length()));
                    return new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw new EncryptionException(ex);
        }

        // Both sides must agree. A service that requires signing needs a token with a passing "aa"
        // tag, and an "aa" tag on a service that does not require signing also fails.
        boolean isAASignedLocalDevice = WhisperLinkUtil.serviceRequiresAmazonSigning(desc);
        if (isAASignedLocalDevice != isAASignedRemoteDevice) {
            Log.error(TAG, "Expected both local (" + isAASignedLocalDevice + ") and remote ("
                    + isAASignedRemoteDevice + ") service to be an Amazon Signed App, failing authentication.");
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
        }

        // check the nonce
        try {
            // The nonce flag follows which side created the record, and it is inverted for a token
            // from the local device itself.
            boolean isLocalNonce = record.createdLocally;

            if (WhisperLinkUtil.isLocalDevice(remoteDeviceName)) {
                isLocalNonce = !isLocalNonce;
            }
            // A bad nonce surfaces as NonceException and becomes INVALID_NONCE. This runs last,
            // only after the hash has matched.
            nonceManager.checkNonce(remoteDeviceName, isLocalNonce, token.nonce);
        } catch (NonceException nEx) {
            Log.error(TAG, "Invalid Nonce", nEx);
            return new AuthResult(AuthResultCode.INVALID_NONCE, 0);
        }

        // Success reports the record's highest level, not the requested one.
        return new AuthResult(AuthResultCode.SUCCESS, highestLevel);
    }

    /**
     * Create a trusted auth record for a device. A trusted record does not need to go through the actual auth process
     * to work. This will override any record previously for that device.
     *
     * @param authLevel
     *            the level that this device can get.
     * @param device
     *            the device for which we want to setup a trusted relation ship.
     */
    public void createTrustedAuthRecord(int authLevel, Device device) {
        // A null device or uuid, or any level other than the four accepted ones, throws
        // IllegalArgumentException. A record for the local device is refused with only a log
        // entry.
        if (device == null || device.uuid == null) {
            throw new IllegalArgumentException("Device/UUID cannot be null :"
                    + WhisperLinkUtil.printDeviceUuid(device));
        }
        if (!isValidAuthLevel(authLevel)) {
            throw new IllegalArgumentException("Invalid Auth Level :" + authLevel);
        }
        if (WhisperLinkUtil.getLocalDevice(false) != null
                && WhisperLinkUtil.getLocalDevice(false).uuid.equals(device.uuid)) {
            Log.error(TAG, "Cannot add a trusted record for the local device: "
                    + WhisperLinkUtil.printDeviceUuid(device));
            return;
        }
        Log.debug(TAG, "Force assigning shared secrets with device: " + device.uuid + ": at auth level :" + authLevel);
        // The new record is marked created locally, holds a fresh random secret, and replaces any
        // existing one through putRecord.
        putRecord(device.uuid, new DeviceAuthenticationRecord(generateRandomSecret(), authLevel, true));
    }

    /**
     * Lists the current highest level of every device we have a record for.
     */
    public Map<String, Integer> getCurrentLevels() {
        // Copies uuid and level pairs into a new map, so later changes to records do not show in
        // the result.
        Map<String, Integer> levels;
        synchronized (this) {
            levels = new HashMap<String, Integer>(records.size());
            for (Map.Entry<String, DeviceAuthenticationRecord> entry : records.entrySet()) {
                levels.put(entry.getKey(), entry.getValue().highestLevel);
            }
        }
        return levels;
    }

    /**
     * Gets a token for communicating to a device (Generates a new record if needed).
     */
    public AuthToken getTokenForDevice(Description description, Device device, boolean needMac2A,
            String packageName) throws TException {
        // Uses the real network exchange when a new or higher record is needed.
        return getToken(description, device, needMac2A, packageName, false);
    }

    /**
     * Internal method for getting a token for communicating to a device from inside the WPT daemon (Generates a new
     * record if needed).
     */
    public AuthToken getTokenForInternalRoute(Description description, String packageName)
            throws TException {
        Log.debug(TAG, "getTokenForInternalRoute:" + description + ":" + packageName);
        // Targets the local device and never asks for manual approval. A missing or too-low record
        // is filled by getDeviceRecordForInternalRoute at level 1337.
        return getToken(description, WhisperLinkUtil.getLocalDevice(false), false, packageName, true);
    }

    /**
     * Remove all authorization history at a certain level and above
     *
     * @param minSecurityLevel
     *            all levels at or above this level will be removed and require re authentication
     * @return number of records removed.
     */
    public int revokeAll(int minSecurityLevel) {
        // Removes each record at or above minSecurityLevel. For example, levels 100, 1000 and 1337
        // with argument 1000 lose two records and return 2. iterator.remove works on the
        // ConcurrentHashMap view, and storage deletes run on worker threads.
        Iterator<Map.Entry<String, DeviceAuthenticationRecord>> iterator = records.entrySet().iterator();
        int removed = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, DeviceAuthenticationRecord> entry = iterator.next();
            if (entry.getValue().highestLevel >= minSecurityLevel) {
                String uuid = entry.getKey();
                removeRecordFromDB(uuid);
                nonceManager.removeNonces(uuid);
                iterator.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Remove the current authorization history with a given device
     *
     * @param deviceName
     *            remove the authorization record for this device.
     *
     * @return true if the record for the device was removed.
     */
    public boolean revokeToken(String deviceName) {
        // Same as removeRecord: returns false when no record existed, yet still clears the
        // device's nonces.
        return removeRecord(deviceName);
    }
}
