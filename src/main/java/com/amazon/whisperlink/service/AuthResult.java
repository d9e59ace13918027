/*
 * Carries the outcome of an authentication, a result code and an integer currentHighLevel, read
 * from and written to a Thrift protocol as i32 fields 1 and 2. The code crosses the wire as its
 * integer value, through getValue on write and findByValue on read. result counts as present when
 * non-null, while currentHighLevel's presence lives in slot 0 of __isset_vector, which compareTo
 * consults but equals, hashCode and write do not.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.HashCodeBuilder;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthResult implements TBase, Serializable {
    public int currentHighLevel;
    public AuthResultCode result;
    private static final TStruct STRUCT_DESC = new TStruct("AuthResult");
    private static final TField RESULT_FIELD_DESC = new TField("result", TType.I32, (short) 1);
    private static final TField CURRENT_HIGH_LEVEL_FIELD_DESC = new TField("currentHighLevel", TType.I32, (short) 2);
    /**
     * Slot 0 marks currentHighLevel as set; result has no slot because null means unset.
     */
    private boolean[] __isset_vector = new boolean[1];

    public AuthResult() {
    }

    /**
     * Sets both fields and marks currentHighLevel present.
     */
    public AuthResult(AuthResultCode result, int currentHighLevel) {
        this();
        this.result = result;
        this.currentHighLevel = currentHighLevel;
        this.__isset_vector[0] = true;
    }

    /**
     * Flags are copied first; result is copied by reference, so both objects share the same
     * AuthResultCode value.
     */
    public AuthResult(AuthResult authResult) {
        System.arraycopy(authResult.__isset_vector, 0, this.__isset_vector, 0, authResult.__isset_vector.length);
        if (authResult.isSetResult()) {
            this.result = authResult.result;
        }
        this.currentHighLevel = authResult.currentHighLevel;
    }

    public AuthResult deepCopy() {
        return new AuthResult(this);
    }

    /**
     * Resets to the constructed state: result null, flag cleared and currentHighLevel 0.
     */
    public void clear() {
        this.result = null;
        setCurrentHighLevelIsSet(false);
        this.currentHighLevel = 0;
    }

    public AuthResultCode getResult() {
        return this.result;
    }

    public void setResult(AuthResultCode result) {
        this.result = result;
    }

    public void unsetResult() {
        this.result = null;
    }

    public boolean isSetResult() {
        return this.result != null;
    }

    /**
     * true does nothing because result becomes set only by assigning a code; false drops it.
     */
    public void setResultIsSet(boolean value) {
        if (value) {
            return;
        }
        this.result = null;
    }

    public int getCurrentHighLevel() {
        return this.currentHighLevel;
    }

    public void setCurrentHighLevel(int currentHighLevel) {
        this.currentHighLevel = currentHighLevel;
        this.__isset_vector[0] = true;
    }

    /**
     * Clears only the flag; the number stays, is still written by write and is still compared by
     * equals.
     */
    public void unsetCurrentHighLevel() {
        this.__isset_vector[0] = false;
    }

    public boolean isSetCurrentHighLevel() {
        return this.__isset_vector[0];
    }

    public void setCurrentHighLevelIsSet(boolean value) {
        this.__isset_vector[0] = value;
    }

    /**
     * Decodes field 1 into result and field 2 into currentHighLevel when their wire type is i32,
     * skipping unknown ids and mismatched types. Absent fields keep their prior values, since
     * nothing is reset before reading.
     */
    @Override // org.apache.thrift.TBase
    public void read(TProtocol tProtocol) throws TProtocolException {
        tProtocol.readStructBegin();
        while (true) {
            TField field = tProtocol.readFieldBegin();
            byte type = field.type;
            if (type != TType.STOP) {
                short id = field.id;
                if (id != 1) {
                    if (id != 2) {
                        TProtocolUtil.skip(tProtocol, type);
                    } else if (type == TType.I32) {
                        this.currentHighLevel = tProtocol.readI32();
                        this.__isset_vector[0] = true;
                    } else {
                        TProtocolUtil.skip(tProtocol, type);
                    }
                } else if (type == TType.I32) {
                    // Whatever findByValue returns for the wire integer is stored, and isSetResult
                    // then reports whether that value is non-null.
                    this.result = AuthResultCode.findByValue(tProtocol.readI32());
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
    public void write(TProtocol tProtocol) throws TProtocolException {
        validate();
        tProtocol.writeStructBegin(STRUCT_DESC);
        if (this.result != null) {
            tProtocol.writeFieldBegin(RESULT_FIELD_DESC);
            tProtocol.writeI32(this.result.getValue());
            tProtocol.writeFieldEnd();
        }
        // currentHighLevel is always written, so the receiving read marks it set even when this
        // side's flag is off.
        tProtocol.writeFieldBegin(CURRENT_HIGH_LEVEL_FIELD_DESC);
        tProtocol.writeI32(this.currentHighLevel);
        tProtocol.writeFieldEnd();
        tProtocol.writeFieldStop();
        tProtocol.writeStructEnd();
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("AuthResult(");
        stringBuffer.append("result:");
        if (this.result == null) {
            stringBuffer.append("null");
        } else {
            stringBuffer.append(this.result);
        }
        stringBuffer.append(", ");
        stringBuffer.append("currentHighLevel:");
        stringBuffer.append(this.currentHighLevel);
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    public void validate() {
    }

    /**
     * Objects of another class are ordered by class name. Otherwise the order is by presence and
     * then value of result, then by currentHighLevel, whose value counts only when its flag is set
     * on both sides.
     */
    @Override // java.lang.Comparable
    public int compareTo(Object obj) {
        if (!getClass().equals(obj.getClass())) {
            return getClass().getName().compareTo(obj.getClass().getName());
        }
        AuthResult authResult = (AuthResult) obj;
        int compareTo = TBaseHelper.compareTo(isSetResult(), authResult.isSetResult());
        if (compareTo != 0) {
            return compareTo;
        }
        if (isSetResult() && (compareTo = TBaseHelper.compareTo(this.result, authResult.result)) != 0) {
            return compareTo;
        }
        // For example, levels 2 and 7 with both flags off compare as 0 when the results match,
        // although equals calls them different.
        int compareTo2 = TBaseHelper.compareTo(this.__isset_vector[0], authResult.__isset_vector[0]);
        return compareTo2 != 0 ? compareTo2 : (!this.__isset_vector[0] || (compareTo2 = TBaseHelper.compareTo(this.currentHighLevel, authResult.currentHighLevel)) == 0) ? 0 : compareTo2;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof AuthResult) {
            return equals((AuthResult) obj);
        }
        return false;
    }

    /**
     * The results must be both null or equal, and currentHighLevel must match by value whatever
     * its flag.
     */
    public boolean equals(AuthResult authResult) {
        if (authResult == null) {
            return false;
        }
        boolean thisHasResult = isSetResult();
        boolean thatHasResult = authResult.isSetResult();
        return (!(thisHasResult || thatHasResult) || (thisHasResult && thatHasResult && this.result.equals(authResult.result))) && this.currentHighLevel == authResult.currentHighLevel;
    }

    @Override
    public int hashCode() {
        // result hashes by its integer value, and the constant true stands in for
        // currentHighLevel's presence, in line with equals ignoring that flag.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        boolean isSetResult = isSetResult();
        hashCodeBuilder.append(isSetResult);
        if (isSetResult) {
            hashCodeBuilder.append(this.result.getValue());
        }
        hashCodeBuilder.append(true);
        hashCodeBuilder.append(this.currentHighLevel);
        return hashCodeBuilder.toHashCode();
    }
}
