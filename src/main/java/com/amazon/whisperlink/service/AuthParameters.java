/*
 * Holds the parameters of an authentication request: a map of string levels, a nonce and an
 * optional manual-approval flag. These travel through a Thrift protocol as fields 1, 2 and 3.
 * Presence is tracked in two ways: levels counts as set when non-null, while nonce and
 * useManualApproval use slots 0 and 1 of __isset_vector. nonce is always written and always
 * compared by equals, whereas compareTo orders it only when its flag is set, so a change to any
 * marker must be checked against read, write, equals, hashCode and compareTo together.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthParameters implements TBase, Serializable {
    public Map<String, String> levels;
    public long nonce;
    public boolean useManualApproval;
    private static final TStruct STRUCT_DESC = new TStruct("AuthParameters");
    private static final TField LEVELS_FIELD_DESC = new TField("levels", TType.MAP, (short) 1);
    private static final TField NONCE_FIELD_DESC = new TField("nonce", TType.I64, (short) 2);
    private static final TField USE_MANUAL_APPROVAL_FIELD_DESC = new TField("useManualApproval", TType.BOOL, (short) 3);
    /**
     * Slot 0 marks nonce as set and slot 1 marks useManualApproval; levels has no slot because
     * null means unset.
     */
    private boolean[] __isset_vector = new boolean[2];

    public AuthParameters() {
    }

    /**
     * Marks nonce as set but leaves useManualApproval unset, so that flag is not written until
     * setUseManualApproval is called.
     */
    public AuthParameters(Map<String, String> levels, long nonce) {
        this();
        this.levels = levels;
        this.nonce = nonce;
        this.__isset_vector[0] = true;
    }

    /**
     * Presence flags are copied first and then the values. levels is rebuilt entry by entry in a
     * new HashMap, so changes to the copy's map do not reach the source's map, though the String
     * keys and values themselves are shared. A null argument throws NullPointerException.
     */
    public AuthParameters(AuthParameters authParameters) {
        System.arraycopy(authParameters.__isset_vector, 0, this.__isset_vector, 0, authParameters.__isset_vector.length);
        if (authParameters.isSetLevels()) {
            HashMap<String, String> levelsCopy = new HashMap<>();
            for (Map.Entry<String, String> entry : authParameters.levels.entrySet()) {
                levelsCopy.put(entry.getKey(), entry.getValue());
            }
            this.levels = levelsCopy;
        }
        this.nonce = authParameters.nonce;
        this.useManualApproval = authParameters.useManualApproval;
    }

    public AuthParameters deepCopy() {
        return new AuthParameters(this);
    }

    /**
     * Returns the object to its freshly constructed state: levels null, both flags cleared, nonce
     * 0 and useManualApproval false.
     */
    public void clear() {
        this.levels = null;
        setNonceIsSet(false);
        this.nonce = 0L;
        setUseManualApprovalIsSet(false);
        this.useManualApproval = false;
    }

    public int getLevelsSize() {
        if (this.levels == null) {
            return 0;
        }
        return this.levels.size();
    }

    /**
     * Creates the map on the first insert; a repeated key replaces its earlier value, as HashMap
     * does.
     */
    public void putToLevels(String key, String value) {
        if (this.levels == null) {
            this.levels = new HashMap<>();
        }
        this.levels.put(key, value);
    }

    public Map<String, String> getLevels() {
        return this.levels;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes made by the caller show up
     * here.
     */
    public void setLevels(Map<String, String> levels) {
        this.levels = levels;
    }

    public void unsetLevels() {
        this.levels = null;
    }

    public boolean isSetLevels() {
        return this.levels != null;
    }

    /**
     * true does nothing, since levels becomes set only by assigning a map; false drops the map.
     */
    public void setLevelsIsSet(boolean value) {
        if (value) {
            return;
        }
        this.levels = null;
    }

    public long getNonce() {
        return this.nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
        this.__isset_vector[0] = true;
    }

    /**
     * Clears only the flag; the nonce value is kept, and write still sends it.
     */
    public void unsetNonce() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetNonce() {
        return this.__isset_vector[0];
    }

    public void setNonceIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    public boolean isUseManualApproval() {
        return this.useManualApproval;
    }

    public void setUseManualApproval(boolean useManualApproval) {
        this.useManualApproval = useManualApproval;
        this.__isset_vector[1] = true;
    }

    public void unsetUseManualApproval() {
        this.__isset_vector[1] = false;
    }

    public boolean isSetUseManualApproval() {
        return this.__isset_vector[1];
    }

    public void setUseManualApprovalIsSet(boolean value) {
        this.__isset_vector[1] = value;
    }

    /**
     * Decodes ids 1 to 3 only when their wire type matches and skips everything else. Fields
     * absent from the message keep whatever value this object already held, because nothing is
     * cleared first, so call clear before reusing an instance.
     */
    @Override // org.apache.thrift.TBase
    public void read(TProtocol tProtocol) throws TException {
        tProtocol.readStructBegin();
        while (true) {
            TField field = tProtocol.readFieldBegin();
            byte type = field.type;
            if (type != TType.STOP) {
                short id = field.id;
                if (id != 1) {
                    if (id != 2) {
                        if (id != 3) {
                            TProtocolUtil.skip(tProtocol, type);
                        } else if (type == TType.BOOL) {
                            this.useManualApproval = tProtocol.readBool();
                            this.__isset_vector[1] = true;
                        } else {
                            TProtocolUtil.skip(tProtocol, type);
                        }
                    } else if (type == TType.I64) {
                        this.nonce = tProtocol.readI64();
                        this.__isset_vector[0] = true;
                    } else {
                        TProtocolUtil.skip(tProtocol, type);
                    }
                } else if (type == TType.MAP) {
                    TMap map = tProtocol.readMapBegin();
                    // Capacity is twice the announced entry count, so a 3-entry map starts with
                    // room for 6. Each entry is read as key and then value, and a duplicate key
                    // keeps the last value read.
                    this.levels = new HashMap<>(map.size * 2);
                    for (int i = 0; i < map.size; i++) {
                        this.levels.put(tProtocol.readString(), tProtocol.readString());
                    }
                    tProtocol.readMapEnd();
                } else {
                    TProtocolUtil.skip(tProtocol, type);
                }
                tProtocol.readFieldEnd();
            } else {
                tProtocol.readStructEnd();
                validate();
                return;
            }
        }
    }

    @Override // org.apache.thrift.TBase
    public void write(TProtocol tProtocol) throws TException {
        validate();
        tProtocol.writeStructBegin(STRUCT_DESC);
        if (this.levels != null) {
            tProtocol.writeFieldBegin(LEVELS_FIELD_DESC);
            tProtocol.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.levels.size()));
            for (Map.Entry<String, String> entry : this.levels.entrySet()) {
                tProtocol.writeString(entry.getKey());
                tProtocol.writeString(entry.getValue());
            }
            tProtocol.writeMapEnd();
            tProtocol.writeFieldEnd();
        }
        // nonce is written even when its flag is cleared, so the receiving read always finds field
        // 2 and marks it set.
        tProtocol.writeFieldBegin(NONCE_FIELD_DESC);
        tProtocol.writeI64(this.nonce);
        tProtocol.writeFieldEnd();
        // useManualApproval is sent only when its flag is set, so an unset flag reaches the reader
        // as absent rather than as false.
        if (this.__isset_vector[1]) {
            tProtocol.writeFieldBegin(USE_MANUAL_APPROVAL_FIELD_DESC);
            tProtocol.writeBool(this.useManualApproval);
            tProtocol.writeFieldEnd();
        }
        tProtocol.writeFieldStop();
        tProtocol.writeStructEnd();
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("AuthParameters(");
        stringBuffer.append("levels:");
        if (this.levels == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(this.levels);
        }
        stringBuffer.append(", ");
        stringBuffer.append("nonce:");
        stringBuffer.append(this.nonce);
        // useManualApproval appears only when set: a fresh object prints as
        // AuthParameters(levels:null, nonce:0).
        if (this.__isset_vector[1]) {
            stringBuffer.append(", ");
            stringBuffer.append("useManualApproval:");
            stringBuffer.append(this.useManualApproval);
        }
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    public void validate() {
    }

    /**
     * Objects of another class are ordered by class name. Otherwise the fields are compared in id
     * order, presence first with unset before set, and then by value only when both are set. A
     * null argument throws NullPointerException at getClass.
     */
    @Override // java.lang.Comparable
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        AuthParameters authParameters = (AuthParameters) obj;
        int compareTo = TBaseHelper.compareTo(isSetLevels(), authParameters.isSetLevels());
        if (compareTo != 0) {
            return compareTo;
        }
        // The maps are compared only when both are present, since differing presence has already
        // returned above.
        if (isSetLevels() && (compareTo = TBaseHelper.compareTo(this.levels, authParameters.levels)) != 0) {
            return compareTo;
        }
        // Unlike in equals, nonce affects ordering only when its flag is set on both objects. For
        // example, nonces 5 and 9 with both flags cleared compare as 0 if the remaining fields
        // match.
        int compareTo2 = TBaseHelper.compareTo(this.__isset_vector[0], authParameters.__isset_vector[0]);
        if (compareTo2 != 0) {
            return compareTo2;
        }
        if (this.__isset_vector[0] && (compareTo2 = TBaseHelper.compareTo(this.nonce, authParameters.nonce)) != 0) {
            return compareTo2;
        }
        int compareTo3 = TBaseHelper.compareTo(this.__isset_vector[1], authParameters.__isset_vector[1]);
        return compareTo3 != 0 ? compareTo3 : (!this.__isset_vector[1] || (compareTo3 = TBaseHelper.compareTo(this.useManualApproval, authParameters.useManualApproval)) == 0) ? 0 : compareTo3;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof AuthParameters) {
            return equals((AuthParameters) obj);
        }
        return false;
    }

    /**
     * levels must be both null or equal maps, and nonce must match by value whatever its flag.
     * useManualApproval matters through its flag and, when both flags are set, through its value.
     */
    public boolean equals(AuthParameters authParameters) {
        if (authParameters == null) {
            return false;
        }
        boolean thisHasLevels = isSetLevels();
        boolean thatHasLevels = authParameters.isSetLevels();
        if ((thisHasLevels || thatHasLevels) && !(thisHasLevels && thatHasLevels && this.levels.equals(authParameters.levels))) {
            return false;
        }
        if (this.nonce != authParameters.nonce) {
            return false;
        }
        boolean thisHasUseManualApproval = this.__isset_vector[1];
        boolean thatHasUseManualApproval = authParameters.__isset_vector[1];
        return !(thisHasUseManualApproval || thatHasUseManualApproval)
                || (thisHasUseManualApproval && thatHasUseManualApproval && this.useManualApproval == authParameters.useManualApproval);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: the constant true stands in for nonce's presence because equals ignores
        // that flag, and useManualApproval adds its flag, plus its value only when set.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        boolean isSetLevels = isSetLevels();
        hashCodeBuilder.append(isSetLevels);
        if (isSetLevels) {
            hashCodeBuilder.append(this.levels);
        }
        hashCodeBuilder.append(true);
        hashCodeBuilder.append(this.nonce);
        boolean isSetUseManualApproval = this.__isset_vector[1];
        hashCodeBuilder.append(isSetUseManualApproval);
        if (isSetUseManualApproval) {
            hashCodeBuilder.append(this.useManualApproval);
        }
        return hashCodeBuilder.toHashCode();
    }
}
