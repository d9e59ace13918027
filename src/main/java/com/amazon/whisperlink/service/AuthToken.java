/*
 * Holds an authentication token as a Thrift struct with a hashed secret string, a 64-bit nonce and
 * an optional verified-data string, read and written as fields 1, 2 and 3. The strings count as
 * set when they are non-null, while the primitive nonce records its set state in a one-entry
 * boolean vector. compareTo orders tokens field by field, with a presence check before each value;
 * equals and hashCode treat the strings by presence and the nonce by value alone. read fills
 * fields from a protocol and then calls validate, and write calls validate before emitting the
 * fields.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthToken implements TBase, Serializable {
    /**
     * Index of the nonce's flag inside __isset_vector.
     */
    private static final int __NONCE_ISSET_ID = 0;
    private static final TField HASHED_SECRET_FIELD_DESC = new TField("hashedSecret", TType.STRING, (short) 1);
    private static final TField NONCE_FIELD_DESC = new TField("nonce", TType.I64, (short) 2);
    private static final TField VERIFIED_DATA_FIELD_DESC = new TField("verifiedData", TType.STRING, (short) 3);
    /**
     * A single entry suffices because nonce is the only primitive field; the string fields use
     * null to mean unset.
     */
    private boolean[] __isset_vector = new boolean[1];
    public String hashedSecret;
    public long nonce;
    public String verifiedData;

    public AuthToken() {
    }

    /**
     * Strings are immutable, so sharing their references still yields an independent copy; the
     * flag vector is copied element by element so the two objects never share flags.
     */
    public AuthToken(AuthToken authToken) {
        System.arraycopy(authToken.__isset_vector, 0, __isset_vector, 0, authToken.__isset_vector.length);
        if (authToken.hashedSecret != null) {
            hashedSecret = authToken.hashedSecret;
        }
        nonce = authToken.nonce;
        if (authToken.verifiedData != null) {
            verifiedData = authToken.verifiedData;
        }
    }

    /**
     * Marks the nonce as set even when the value passed is 0.
     */
    public AuthToken(String hashedSecret, long nonce) {
        this();
        this.hashedSecret = hashedSecret;
        this.nonce = nonce;
        setNonceIsSet(true);
    }

    /**
     * Returns the object to the state produced by the no-argument constructor.
     */
    public void clear() {
        hashedSecret = null;
        setNonceIsSet(false);
        nonce = 0L;
        verifiedData = null;
    }

    /**
     * Orders by class name when the classes differ, then for each field in turn: an unset field
     * sorts before a set one (false before true), and only fields set on both sides compare
     * values; for example a token without hashedSecret sorts before any token that has one.
     */
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        AuthToken authToken = (AuthToken) obj;
        int compareTo = TBaseHelper.compareTo(hashedSecret != null, authToken.hashedSecret != null);
        if (compareTo != 0) {
            return compareTo;
        }
        if (hashedSecret != null && (compareTo = TBaseHelper.compareTo(hashedSecret, authToken.hashedSecret)) != 0) {
            return compareTo;
        }
        // Here presence comes from the flag rather than from null, so a set nonce of 0 still sorts
        // after an unset one.
        int compareTo2 = TBaseHelper.compareTo(__isset_vector[__NONCE_ISSET_ID],
                authToken.__isset_vector[__NONCE_ISSET_ID]);
        if (compareTo2 != 0) {
            return compareTo2;
        }
        if (__isset_vector[__NONCE_ISSET_ID] && (compareTo2 = TBaseHelper.compareTo(nonce, authToken.nonce)) != 0) {
            return compareTo2;
        }
        int compareTo3 = TBaseHelper.compareTo(verifiedData != null, authToken.verifiedData != null);
        if (compareTo3 != 0) {
            return compareTo3;
        }
        if (verifiedData != null && (compareTo3 = TBaseHelper.compareTo(verifiedData, authToken.verifiedData)) != 0) {
            return compareTo3;
        }
        return 0;
    }

    public AuthToken deepCopy() {
        return new AuthToken(this);
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof AuthToken) {
            return equals((AuthToken) obj);
        }
        return false;
    }

    public String getHashedSecret() {
        return hashedSecret;
    }

    public long getNonce() {
        return nonce;
    }

    public String getVerifiedData() {
        return verifiedData;
    }

    @Override // java.lang.Object
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        boolean isSetHashedSecret = isSetHashedSecret();
        hashCodeBuilder.append(isSetHashedSecret);
        if (isSetHashedSecret) {
            hashCodeBuilder.append(hashedSecret);
        }
        hashCodeBuilder.append(true);
        hashCodeBuilder.append(nonce);
        boolean isSetVerifiedData = isSetVerifiedData();
        hashCodeBuilder.append(isSetVerifiedData);
        if (isSetVerifiedData) {
            hashCodeBuilder.append(verifiedData);
        }
        return hashCodeBuilder.toHashCode();
    }

    public boolean isSetHashedSecret() {
        return hashedSecret != null;
    }

    public boolean isSetNonce() {
        return __isset_vector[__NONCE_ISSET_ID];
    }

    public boolean isSetVerifiedData() {
        return verifiedData != null;
    }

    @Override // org.apache.thrift.TBase
    public void read(TProtocol tProtocol) throws TException {
        tProtocol.readStructBegin();
        while (true) {
            TField field = tProtocol.readFieldBegin();
            if (field.type != TType.STOP) {
                switch (field.id) {
                    case 1:
                        if (field.type == TType.STRING) {
                            hashedSecret = tProtocol.readString();
                            break;
                        } else {
                            TProtocolUtil.skip(tProtocol, field.type);
                            break;
                        }
                    case 2:
                        if (field.type == TType.I64) {
                            nonce = tProtocol.readI64();
                            setNonceIsSet(true);
                            break;
                        } else {
                            TProtocolUtil.skip(tProtocol, field.type);
                            break;
                        }
                    case 3:
                        if (field.type == TType.STRING) {
                            verifiedData = tProtocol.readString();
                            break;
                        } else {
                            TProtocolUtil.skip(tProtocol, field.type);
                            break;
                        }
                    default:
                        TProtocolUtil.skip(tProtocol, field.type);
                        break;
                }
                tProtocol.readFieldEnd();
            } else {
                tProtocol.readStructEnd();
                validate();
                return;
            }
        }
    }

    public void setHashedSecret(String hashedSecret) {
        this.hashedSecret = hashedSecret;
    }

    /**
     * Passing true does nothing here; only false has an effect, clearing the string.
     */
    public void setHashedSecretIsSet(boolean value) {
        if (!value) {
            hashedSecret = null;
        }
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
        setNonceIsSet(true);
    }

    public void setNonceIsSet(boolean value) {
        __isset_vector[__NONCE_ISSET_ID] = value;
    }

    public void setVerifiedData(String verifiedData) {
        this.verifiedData = verifiedData;
    }

    public void setVerifiedDataIsSet(boolean value) {
        if (!value) {
            verifiedData = null;
        }
    }

    /**
     * hashedSecret is printed as "null" when absent, while verifiedData appears only when it is
     * non-null.
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("AuthToken(");
        stringBuffer.append("hashedSecret:");
        if (hashedSecret == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(hashedSecret);
        }
        stringBuffer.append(", ");
        stringBuffer.append("nonce:");
        stringBuffer.append(nonce);
        if (verifiedData != null) {
            stringBuffer.append(", ");
            stringBuffer.append("verifiedData:");
            if (verifiedData == null) {
                stringBuffer.append("null");
            } else {
                stringBuffer.append(verifiedData);
            }
        }
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    public void unsetHashedSecret() {
        hashedSecret = null;
    }

    public void unsetNonce() {
        __isset_vector[__NONCE_ISSET_ID] = false;
    }

    public void unsetVerifiedData() {
        verifiedData = null;
    }

    public void validate() {
    }

    @Override // org.apache.thrift.TBase
    public void write(TProtocol tProtocol) throws TException {
        validate();
        tProtocol.writeStructBegin(new TStruct("AuthToken"));
        if (hashedSecret != null) {
            tProtocol.writeFieldBegin(HASHED_SECRET_FIELD_DESC);
            tProtocol.writeString(hashedSecret);
            tProtocol.writeFieldEnd();
        }
        tProtocol.writeFieldBegin(NONCE_FIELD_DESC);
        tProtocol.writeI64(nonce);
        tProtocol.writeFieldEnd();
        if (verifiedData != null) {
            tProtocol.writeFieldBegin(VERIFIED_DATA_FIELD_DESC);
            tProtocol.writeString(verifiedData);
            tProtocol.writeFieldEnd();
        }
        tProtocol.writeFieldStop();
        tProtocol.writeStructEnd();
    }

    /**
     * Two strings match when both are null, or when both are non-null and equal; nonces match on
     * value alone, ignoring the set flags.
     */
    public boolean equals(AuthToken authToken) {
        if (authToken == null) {
            return false;
        }
        boolean thisHasHashedSecret = hashedSecret != null;
        boolean thatHasHashedSecret = authToken.hashedSecret != null;
        if ((thisHasHashedSecret || thatHasHashedSecret)
                && (!thisHasHashedSecret || !thatHasHashedSecret || !hashedSecret.equals(authToken.hashedSecret))) {
            return false;
        }
        if (nonce != authToken.nonce) {
            return false;
        }
        boolean thisHasVerifiedData = verifiedData != null;
        boolean thatHasVerifiedData = authToken.verifiedData != null;
        return (thisHasVerifiedData || thatHasVerifiedData)
                ? thisHasVerifiedData && thatHasVerifiedData && verifiedData.equals(authToken.verifiedData) : true;
    }
}
