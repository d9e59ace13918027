package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift service binding for the single call authDevice: the argument and result envelopes, a
 * blocking client and a server-side dispatcher.
 */
public class AuthDaemonExternal {

    public interface Iface {
        ReturnAuthParameters authDevice(AuthParameters authParameters, Device device) throws TException;
    }

    /**
     * Call envelope: params travels as field 1 and otherDevice as field 2, both struct-typed
     * (Thrift type 12).
     */
    public static final class authDevice_args implements Serializable {
        public AuthParameters params;
        public Device otherDevice;
        private static final TField PARAMS_FIELD_DESC = new TField("params", TType.STRUCT, (short) 1);
        private static final TField OTHER_DEVICE_FIELD_DESC = new TField("otherDevice", TType.STRUCT, (short) 2);

        public authDevice_args() {
        }

        public authDevice_args(AuthParameters authParameters, Device device) {
            this.params = authParameters;
            this.otherDevice = device;
        }

        /**
         * Reads fields until the STOP marker (type 0). An unknown field id, or a known id with a
         * type other than struct, is skipped rather than rejected. Fields missing from the stream
         * stay null.
         */
        public void read(TProtocol tProtocol) throws TException {
            tProtocol.readStructBegin();
            while (true) {
                TField readFieldBegin = tProtocol.readFieldBegin();
                byte b = readFieldBegin.type;
                if (b != TType.STOP) {
                    short s = readFieldBegin.id;
                    if (s != 1) {
                        if (s != 2) {
                            TProtocolUtil.skip(tProtocol, b);
                        } else if (b == TType.STRUCT) {
                            Device device = new Device();
                            this.otherDevice = device;
                            device.read(tProtocol);
                        } else {
                            TProtocolUtil.skip(tProtocol, b);
                        }
                    } else if (b == TType.STRUCT) {
                        AuthParameters authParameters = new AuthParameters();
                        this.params = authParameters;
                        authParameters.read(tProtocol);
                    } else {
                        TProtocolUtil.skip(tProtocol, b);
                    }
                    tProtocol.readFieldEnd();
                } else {
                    tProtocol.readStructEnd();
                    return;
                }
            }
        }

        /**
         * Null members are left off the wire entirely, and the reader then leaves them null.
         */
        public void write(TProtocol tProtocol) throws TException {
            tProtocol.writeStructBegin(new TStruct("authDevice_args"));
            if (this.params != null) {
                tProtocol.writeFieldBegin(PARAMS_FIELD_DESC);
                this.params.write(tProtocol);
                tProtocol.writeFieldEnd();
            }
            if (this.otherDevice != null) {
                tProtocol.writeFieldBegin(OTHER_DEVICE_FIELD_DESC);
                this.otherDevice.write(tProtocol);
                tProtocol.writeFieldEnd();
            }
            tProtocol.writeFieldStop();
            tProtocol.writeStructEnd();
        }
    }

    /**
     * Reply envelope: the return value sits in field 0, the Thrift slot for a successful result.
     */
    public static final class authDevice_result implements Serializable {
        public ReturnAuthParameters success;
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short) 0);

        public authDevice_result() {
        }

        public authDevice_result(ReturnAuthParameters returnAuthParameters) {
            this.success = returnAuthParameters;
        }

        public void read(TProtocol tProtocol) throws TException {
            tProtocol.readStructBegin();
            while (true) {
                TField readFieldBegin = tProtocol.readFieldBegin();
                byte b = readFieldBegin.type;
                if (b != TType.STOP) {
                    if (readFieldBegin.id != 0) {
                        TProtocolUtil.skip(tProtocol, b);
                    } else if (b == TType.STRUCT) {
                        ReturnAuthParameters returnAuthParameters = new ReturnAuthParameters();
                        this.success = returnAuthParameters;
                        returnAuthParameters.read(tProtocol);
                    } else {
                        TProtocolUtil.skip(tProtocol, b);
                    }
                    tProtocol.readFieldEnd();
                } else {
                    tProtocol.readStructEnd();
                    return;
                }
            }
        }

        public void write(TProtocol tProtocol) throws TException {
            tProtocol.writeStructBegin(new TStruct("authDevice_result"));
            if (this.success != null) {
                tProtocol.writeFieldBegin(SUCCESS_FIELD_DESC);
                this.success.write(tProtocol);
                tProtocol.writeFieldEnd();
            }
            tProtocol.writeFieldStop();
            tProtocol.writeStructEnd();
        }
    }

    /**
     * Calls must be serialised by the caller. Each call writes one request and then reads the next
     * message off iprot_ as its reply, and seqid_ is an unguarded counter.
     */
    public static class Client implements TServiceClient, Iface {
        protected TProtocol iprot_;
        protected TProtocol oprot_;
        protected int seqid_;

        public static class Factory implements TServiceClientFactory<Client> {
            @Override // org.apache.thrift.TServiceClientFactory
            public Client getClient(TProtocol tProtocol) {
                return new Client(tProtocol, tProtocol);
            }

            @Override // org.apache.thrift.TServiceClientFactory
            public Client getClient(TProtocol tProtocol, TProtocol tProtocol2) {
                return new Client(tProtocol, tProtocol2);
            }
        }

        public Client(TProtocol tProtocol, TProtocol tProtocol2) {
            this.iprot_ = tProtocol;
            this.oprot_ = tProtocol2;
        }

        @Override // org.apache.thrift.TServiceClient
        public TProtocol getInputProtocol() {
            return this.iprot_;
        }

        @Override // org.apache.thrift.TServiceClient
        public TProtocol getOutputProtocol() {
            return this.oprot_;
        }

        @Override // com.amazon.whisperlink.service.AuthDaemonExternal.Iface
        public ReturnAuthParameters authDevice(AuthParameters authParameters, Device device) {
            try {
                // The sequence number is bumped before sending so the reply can be matched against
                // it.
                this.oprot_.writeMessageBegin(new TMessage("authDevice", TMessageType.CALL, ++this.seqid_));
                new authDevice_args(authParameters, device).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                this.oprot_.getTransport().flush();
                TMessage readMessageBegin = this.iprot_.readMessageBegin();
                // An EXCEPTION reply is decoded and thrown without checking its sequence number.
                if (readMessageBegin.type == TMessageType.EXCEPTION) {
                    TApplicationException read = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw read;
                } else if (readMessageBegin.seqid == this.seqid_) {
                    authDevice_result authdevice_result = new authDevice_result();
                    authdevice_result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    ReturnAuthParameters returnAuthParameters = authdevice_result.success;
                    // A reply with no success field is reported as MISSING_RESULT instead of
                    // returning null.
                    if (returnAuthParameters != null) {
                        return returnAuthParameters;
                    }
                    throw new TApplicationException(TApplicationException.MISSING_RESULT, "authDevice failed: unknown result");
                } else {
                    // The reply belongs to another request, and its body is left unread.
                    throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "authDevice failed: out of sequence response");
                }
            } catch (Throwable thrown) {
                // Every failure is passed through rethrow$ unchanged, including the
                // TApplicationExceptions thrown above and checked TExceptions from the protocol.
                // Callers therefore see the original exception even though this method declares
                // none.
                throw rethrow$(thrown);
            }
        }

        // Rethrows any throwable, checked or not, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Server-side dispatcher: decodes an authDevice call, invokes iface_ and writes the reply on
     * the second protocol.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        @Override // org.apache.thrift.TProcessor
        public boolean process(TProtocol tProtocol, TProtocol tProtocol2) throws TException {
            return process(tProtocol, tProtocol2, null);
        }

        /**
         * tMessage is non-null when the caller has already consumed the message header; otherwise
         * the header is read here.
         */
        public boolean process(TProtocol tProtocol, TProtocol tProtocol2, TMessage tMessage) throws TException {
            if (tMessage == null) {
                tMessage = tProtocol.readMessageBegin();
            }
            int seqid = tMessage.seqid;
            try {
                if (tMessage.name.equals("authDevice")) {
                    authDevice_args authdevice_args = new authDevice_args();
                    authdevice_args.read(tProtocol);
                    tProtocol.readMessageEnd();
                    authDevice_result authdevice_result = new authDevice_result();
                    // Fields the caller omitted arrive here as null. Exceptions from the
                    // implementation other than TProtocolException propagate out of process with
                    // no reply written.
                    authdevice_result.success = this.iface_.authDevice(authdevice_args.params, authdevice_args.otherDevice);
                    tProtocol2.writeMessageBegin(new TMessage("authDevice", TMessageType.REPLY, seqid));
                    authdevice_result.write(tProtocol2);
                    tProtocol2.writeMessageEnd();
                    tProtocol2.getTransport().flush();
                } else {
                    // The unknown call's argument struct is skipped so the input stays aligned for
                    // the next message. UNKNOWN_METHOD is then sent back as an EXCEPTION
                    // reply, and true is still returned.
                    TProtocolUtil.skip(tProtocol, TType.STRUCT);
                    tProtocol.readMessageEnd();
                    TApplicationException tApplicationException = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + tMessage.name + "'");
                    tProtocol2.writeMessageBegin(new TMessage(tMessage.name, TMessageType.EXCEPTION, tMessage.seqid));
                    tApplicationException.write(tProtocol2);
                    tProtocol2.writeMessageEnd();
                    tProtocol2.getTransport().flush();
                }
                return true;
            } catch (TProtocolException e) {
                // A malformed request is answered with PROTOCOL_ERROR and false is returned. true means a reply was sent normally.
                tProtocol.readMessageEnd();
                TApplicationException tApplicationException = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                tProtocol2.writeMessageBegin(new TMessage(tMessage.name, TMessageType.EXCEPTION, seqid));
                tApplicationException.write(tProtocol2);
                tProtocol2.writeMessageEnd();
                tProtocol2.getTransport().flush();
                return false;
            }
        }
    }
}
