/*
 * Defines the Thrift plumbing for a single remote call, authDevice, which takes an AuthParameters
 * and a Device and returns a ReturnAuthParameters. On the calling side, Client wraps the two
 * arguments in authDevice_args and writes them as a CALL message, then blocks while it reads the
 * reply and unpacks it from authDevice_result. On the serving side, Processor reads the CALL,
 * decodes authDevice_args, invokes its Iface implementation and writes authDevice_result back as a
 * REPLY with the request's sequence number. Both sides rely on the same field ids: 1 and 2 for the
 * arguments and 0 for the result.
 */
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

public class AuthDaemonExternal {

    /**
     * Contract shared by Client, which fulfils it by sending the call over the wire, and by the
     * object Processor dispatches incoming calls to.
     */
    public interface Iface {
        ReturnAuthParameters authDevice(AuthParameters authParameters, Device device) throws TException;
    }

    /**
     * Argument envelope for one authDevice call, with params sent as struct field 1 and
     * otherDevice as struct field 2.
     */
    public static final class authDevice_args implements Serializable {
        public AuthParameters params;
        public Device otherDevice;
        private static final TField PARAMS_FIELD_DESC = new TField("params", TType.STRUCT, (short) 1);
        private static final TField OTHER_DEVICE_FIELD_DESC = new TField("otherDevice", TType.STRUCT, (short) 2);

        public authDevice_args() {
        }

        public authDevice_args(AuthParameters params, Device otherDevice) {
            this.params = params;
            this.otherDevice = otherDevice;
        }

        /**
         * Reads fields until the STOP marker. A field with an unknown id or the wrong wire type is
         * skipped rather than rejected, so a field missing from the message leaves its member
         * null, or at its earlier value if this object is reused.
         */
        public void read(TProtocol tProtocol) throws TException {
            tProtocol.readStructBegin();
            while (true) {
                TField field = tProtocol.readFieldBegin();
                byte type = field.type;
                if (type != TType.STOP) {
                    short id = field.id;
                    // Dispatch is by field id first and then by wire type: only a struct under id
                    // 1 becomes params, and only a struct under id 2 becomes otherDevice.
                    if (id != 1) {
                        if (id != 2) {
                            TProtocolUtil.skip(tProtocol, type);
                        } else if (type == TType.STRUCT) {
                            this.otherDevice = new Device();
                            this.otherDevice.read(tProtocol);
                        } else {
                            TProtocolUtil.skip(tProtocol, type);
                        }
                    } else if (type == TType.STRUCT) {
                        this.params = new AuthParameters();
                        this.params.read(tProtocol);
                    } else {
                        TProtocolUtil.skip(tProtocol, type);
                    }
                    // readFieldEnd follows every non-STOP field, whether it was decoded or
                    // skipped.
                    tProtocol.readFieldEnd();
                } else {
                    tProtocol.readStructEnd();
                    return;
                }
            }
        }

        /**
         * Null members are left out of the message entirely, so the receiving read keeps them
         * null. The STOP marker must come last because read loops until it sees one.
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
     * Return envelope whose single value travels as field 0, the id Thrift uses for a method's
     * return value.
     */
    public static final class authDevice_result implements Serializable {
        public ReturnAuthParameters success;
        private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short) 0);

        public authDevice_result() {
        }

        public authDevice_result(ReturnAuthParameters success) {
            this.success = success;
        }

        /**
         * Only a struct under field 0 is decoded and everything else is skipped, so a reply
         * without it leaves success null, which Client reports as MISSING_RESULT.
         */
        public void read(TProtocol tProtocol) throws TException {
            tProtocol.readStructBegin();
            while (true) {
                TField field = tProtocol.readFieldBegin();
                byte type = field.type;
                if (type != TType.STOP) {
                    if (field.id != 0) {
                        TProtocolUtil.skip(tProtocol, type);
                    } else if (type == TType.STRUCT) {
                        this.success = new ReturnAuthParameters();
                        this.success.read(tProtocol);
                    } else {
                        TProtocolUtil.skip(tProtocol, type);
                    }
                    tProtocol.readFieldEnd();
                } else {
                    tProtocol.readStructEnd();
                    return;
                }
            }
        }

        /**
         * success is written only when non-null, so an empty result is just a STOP marker inside
         * the struct.
         */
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
     * Synchronous client: each authDevice call writes a whole request and then reads its reply, so
     * only one call is in flight per instance. seqid_ starts at 0, so the first call goes out with
     * sequence number 1.
     */
    public static class Client implements TServiceClient, Iface {
        protected TProtocol iprot_;
        protected TProtocol oprot_;
        /**
         * Incremented once per call. As an int, it wraps from 2147483647 to -2147483648, and
         * matching still works because the sent and the expected value both come from this field.
         */
        protected int seqid_;

        public static class Factory implements TServiceClientFactory<Client> {
            @Override // org.apache.thrift.TServiceClientFactory
            public Client getClient(TProtocol protocol) {
                // One protocol serves both directions, so requests and replies share one
                // transport.
                return new Client(protocol, protocol);
            }

            @Override // org.apache.thrift.TServiceClientFactory
            public Client getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        public Client(TProtocol iprot, TProtocol oprot) {
            this.iprot_ = iprot;
            this.oprot_ = oprot;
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
                // The arguments go out in a fresh envelope, and a null argument is simply omitted
                // from the message.
                new authDevice_args(authParameters, device).write(this.oprot_);
                this.oprot_.writeMessageEnd();
                // Flushing pushes the buffered request out before the blocking read below; without
                // it, the read could wait on a request that was never sent.
                this.oprot_.getTransport().flush();
                TMessage msg = this.iprot_.readMessageBegin();
                // An EXCEPTION reply is decoded and thrown without checking its sequence number.
                if (msg.type == TMessageType.EXCEPTION) {
                    TApplicationException x = TApplicationException.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid == this.seqid_) {
                    authDevice_result result = new authDevice_result();
                    result.read(this.iprot_);
                    this.iprot_.readMessageEnd();
                    // A reply with no success field is reported as MISSING_RESULT instead of
                    // returning null.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new TApplicationException(TApplicationException.MISSING_RESULT, "authDevice failed: unknown result");
                } else {
                    // The reply belongs to another request, and its body is left unread.
                    throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "authDevice failed: out of sequence response");
                }
            } catch (Throwable thrown) {
                // Every failure is passed through rethrow unchanged, including the
                // TApplicationExceptions thrown above and checked TExceptions from the protocol.
                // Callers therefore see the original exception even though this method declares
                // none.
                throw rethrow(thrown);
            }
        }

        // Rethrows any throwable, checked or not, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Server-side dispatcher that recognises exactly one method name, authDevice, and hands the
     * decoded arguments to iface_.
     */
    public static class Processor<I extends Iface> implements TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            this.iface_ = iface;
        }

        @Override // org.apache.thrift.TProcessor
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            // Passing null makes the three-argument overload read the message header itself.
            return process(iprot, oprot, null);
        }

        /**
         * msg is non-null when the caller has already consumed the message header; otherwise
         * the header is read here.
         */
        public boolean process(TProtocol iprot, TProtocol oprot, TMessage msg) throws TException {
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // The sequence number is captured before the try block so that the error reply in the
            // catch can echo it.
            int seqid = msg.seqid;
            try {
                if (msg.name.equals("authDevice")) {
                    authDevice_args args = new authDevice_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    authDevice_result result = new authDevice_result();
                    // Whatever the implementation returns, including null, is placed in success,
                    // and a null success is sent without field 0, which Client reports as
                    // MISSING_RESULT. Exceptions from the implementation other than
                    // TProtocolException leave this method before any reply is written.
                    result.success = this.iface_.authDevice(args.params, args.otherDevice);
                    // The reply reuses the request's seqid, which is the value Client compares
                    // against its own counter.
                    oprot.writeMessageBegin(new TMessage("authDevice", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // The unknown call's argument struct is skipped so the input stays aligned for
                    // the next message. UNKNOWN_METHOD is then sent back as an EXCEPTION
                    // reply, and true is still returned.
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    // The request's name and seqid are echoed in the EXCEPTION header, so a Client
                    // reading this reply throws it as a TApplicationException.
                    TApplicationException tApplicationException = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    tApplicationException.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                return true;
            } catch (TProtocolException e) {
                // A malformed request is answered with PROTOCOL_ERROR and false is returned. true
                // means a reply was sent normally.
                iprot.readMessageEnd();
                TApplicationException tApplicationException = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                tApplicationException.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return false;
            }
        }
    }
}
