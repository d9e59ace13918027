/*
 * Carries a single remote call, authorize, over Apache Thrift, from a client stub to a server-side
 * dispatcher. Client wraps a Device and a Description in authorize_args, sends them as a CALL
 * message, then blocks until the reply arrives and decodes authorize_result into an AuthResult.
 * Processor does the reverse: it reads one message, decodes the arguments, calls the Iface
 * implementation it was given, and writes a REPLY carrying the caller's sequence id. Each Client
 * holds a mutable sequence counter and a pair of protocols, so every call on it must finish its
 * write and its read before the next call begins.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TType;

public class AuthService {
    /**
     * The one operation that both Client and any server-side implementation handed to Processor
     * provide; from identifies the calling device and to describes the target.
     */
    public interface Iface {
        AuthResult authorize(Device device, Description description);
    }

    /**
     * Synchronous stub: each call writes the whole request and flushes it before blocking on a
     * reply read from iprot_.
     */
    public static class Client implements org.apache.thrift.TServiceClient, Iface {

        public static class Factory implements org.apache.thrift.TServiceClientFactory<Client> {
            @Override
            public Client getClient(org.apache.thrift.protocol.TProtocol protocol) {
                // The single-protocol form uses one protocol for both directions, as on a duplex
                // transport.
                return new Client(protocol, protocol);
            }

            @Override
            public Client getClient(org.apache.thrift.protocol.TProtocol iprot,
                                    org.apache.thrift.protocol.TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        protected org.apache.thrift.protocol.TProtocol iprot_;

        protected org.apache.thrift.protocol.TProtocol oprot_;

        /**
         * Incremented before each request, so the first call sends 1; as a Java int it wraps to
         * Integer.MIN_VALUE after Integer.MAX_VALUE calls.
         */
        protected int seqid_;

        public Client(org.apache.thrift.protocol.TProtocol iprot,
                      org.apache.thrift.protocol.TProtocol oprot) {
            iprot_ = iprot;
            oprot_ = oprot;
        }

        @Override // com.amazon.whisperlink.service.AuthService.Iface
        public AuthResult authorize(Device from, Description to) {
            try {
                // The prefix increment means seqid_ already holds this call's id when the reply's
                // seqid is compared below.
                oprot_.writeMessageBegin(new org.apache.thrift.protocol.TMessage("authorize", TMessageType.CALL, ++seqid_));
                new authorize_args(from, to).write(oprot_);
                oprot_.writeMessageEnd();
                // The flush pushes buffered request bytes onto the transport before the blocking
                // read, which would otherwise wait on a request the server never received.
                oprot_.getTransport().flush();
                org.apache.thrift.protocol.TMessage msg = iprot_.readMessageBegin();
                // The message end is consumed before throwing, so the next read starts at a
                // message boundary.
                if (msg.type == TMessageType.EXCEPTION) {
                    org.apache.thrift.TApplicationException x = org.apache.thrift.TApplicationException.read(iprot_);
                    iprot_.readMessageEnd();
                    throw x;
                } else if (msg.seqid != seqid_) {
                    // The reply belongs to a different call.
                    throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.BAD_SEQUENCE_ID, "authorize failed: out of sequence response");
                } else {
                    authorize_result result = new authorize_result();
                    // The read stops at the STOP field and skips unknown field ids, so extra
                    // fields sent by the server are ignored.
                    result.read(iprot_);
                    iprot_.readMessageEnd();
                    // A null success means the reply carried no field 0.
                    if (result.success != null) {
                        return result.success;
                    }
                    throw new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.MISSING_RESULT, "authorize failed: unknown result");
                }
            } catch (Throwable undeclared) {
                // Checked TExceptions from the protocol calls and the TApplicationExceptions
                // thrown above all leave through rethrow unchanged and unwrapped, because
                // Iface.authorize declares no checked exceptions.
                throw rethrow(undeclared);
            }
        }

        @Override // org.apache.thrift.TServiceClient
        public org.apache.thrift.protocol.TProtocol getInputProtocol() {
            return iprot_;
        }

        @Override // org.apache.thrift.TServiceClient
        public org.apache.thrift.protocol.TProtocol getOutputProtocol() {
            return oprot_;
        }

        // Rethrows checked exceptions that Iface.authorize does not declare
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased at run time, so the original throwable is thrown as-is; the
            // RuntimeException return type only lets callers write throw rethrow(...).
            throw (T) thrown;
        }
    }

    /**
     * Server side: one process call handles exactly one incoming message and writes exactly one
     * reply or exception message for it.
     */
    public static class Processor<I extends Iface> implements org.apache.thrift.TProcessor {
        private Iface iface_;

        public Processor(Iface iface) {
            iface_ = iface;
        }

        @Override // org.apache.thrift.TProcessor
        public boolean process(org.apache.thrift.protocol.TProtocol iprot, org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
            return process(iprot, oprot, null);
        }

        /**
         * A caller that has already read the message header passes it as msg; null means the
         * header is read here.
         */
        public boolean process(org.apache.thrift.protocol.TProtocol iprot, org.apache.thrift.protocol.TProtocol oprot,
                               org.apache.thrift.protocol.TMessage msg) throws org.apache.thrift.TException {
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // Captured before the try so the catch block can answer with the same id.
            int seqid = msg.seqid;
            try {
                if (msg.name.equals("authorize")) {
                    authorize_args args = new authorize_args();
                    args.read(iprot);
                    iprot.readMessageEnd();
                    authorize_result result = new authorize_result();
                    // If the implementation returns null, result.write emits no field 0 and the
                    // client reports MISSING_RESULT. A non-protocol exception from the
                    // implementation escapes process with no reply written.
                    result.success = iface_.authorize(args.from, args.to);
                    // Echoing the caller's seqid lets the client's sequence check pass.
                    oprot.writeMessageBegin(new org.apache.thrift.protocol.TMessage("authorize", TMessageType.REPLY, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                } else {
                    // The unknown call's arguments are skipped so the input stays aligned for the
                    // next message. The error goes back as an EXCEPTION with UNKNOWN_METHOD.
                    org.apache.thrift.protocol.TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    org.apache.thrift.TApplicationException x = new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    oprot.writeMessageBegin(new org.apache.thrift.protocol.TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                // True means a reply was written and the input is positioned at the start of the
                // next message.
                return true;
            } catch (org.apache.thrift.protocol.TProtocolException e) {
                // The argument read may fail partway through the struct; readMessageEnd is still
                // called before the PROTOCOL_ERROR reply is sent back under the same name and
                // seqid.
                iprot.readMessageEnd();
                // Returning false tells the caller this message failed.
                org.apache.thrift.TApplicationException x2 = new org.apache.thrift.TApplicationException(org.apache.thrift.TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new org.apache.thrift.protocol.TMessage(msg.name, TMessageType.EXCEPTION, seqid));
                x2.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return false;
            }
        }
    }

    /**
     * Wire form of the call's arguments: from is field 1 and to is field 2, both encoded as
     * structs.
     */
    public static final class authorize_args implements Serializable {
        private static final org.apache.thrift.protocol.TField FROM_FIELD_DESC = new org.apache.thrift.protocol.TField("from", TType.STRUCT, (short) 1);
        private static final org.apache.thrift.protocol.TField TO_FIELD_DESC = new org.apache.thrift.protocol.TField("to", TType.STRUCT, (short) 2);
        public Device from;
        public Description to;

        public authorize_args() {
        }

        public authorize_args(Device from, Description to) {
            this.from = from;
            this.to = to;
        }

        /**
         * Loops until the STOP field. A known id arriving with a non-struct type is skipped and
         * leaves that member unchanged, and unknown ids are skipped too, so a message with extra
         * fields still decodes.
         */
        public void read(org.apache.thrift.protocol.TProtocol protocol) throws org.apache.thrift.TException {
            protocol.readStructBegin();
            while (true) {
                org.apache.thrift.protocol.TField tField = protocol.readFieldBegin();
                if (tField.type != TType.STOP) {
                    switch (tField.id) {
                        case 1:
                            if (tField.type == TType.STRUCT) {
                                from = new Device();
                                from.read(protocol);
                                break;
                            } else {
                                org.apache.thrift.protocol.TProtocolUtil.skip(protocol, tField.type);
                                break;
                            }
                        case 2:
                            if (tField.type == TType.STRUCT) {
                                to = new Description();
                                to.read(protocol);
                                break;
                            } else {
                                org.apache.thrift.protocol.TProtocolUtil.skip(protocol, tField.type);
                                break;
                            }
                        default:
                            org.apache.thrift.protocol.TProtocolUtil.skip(protocol, tField.type);
                            break;
                    }
                    protocol.readFieldEnd();
                } else {
                    protocol.readStructEnd();
                    return;
                }
            }
        }

        /**
         * Null members are omitted entirely, so the reader leaves them null; for example
         * authorize(null, desc) sends only field 2, and the server sees from == null.
         */
        public void write(org.apache.thrift.protocol.TProtocol protocol) throws org.apache.thrift.TException {
            protocol.writeStructBegin(new org.apache.thrift.protocol.TStruct("authorize_args"));
            if (from != null) {
                protocol.writeFieldBegin(FROM_FIELD_DESC);
                from.write(protocol);
                protocol.writeFieldEnd();
            }
            if (to != null) {
                protocol.writeFieldBegin(TO_FIELD_DESC);
                to.write(protocol);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }

    /**
     * The return value travels as field id 0, the Thrift convention for a method's result.
     */
    public static final class authorize_result implements Serializable {
        private static final org.apache.thrift.protocol.TField SUCCESS_FIELD_DESC = new org.apache.thrift.protocol.TField("success", TType.STRUCT, (short) 0);
        public AuthResult success;

        public authorize_result() {
        }

        public authorize_result(AuthResult success) {
            this.success = success;
        }

        /**
         * Only field 0 of struct type fills success; any other field is skipped, so a reply
         * carrying no field 0 leaves success null.
         */
        public void read(org.apache.thrift.protocol.TProtocol protocol) throws org.apache.thrift.TException {
            protocol.readStructBegin();
            while (true) {
                org.apache.thrift.protocol.TField tField = protocol.readFieldBegin();
                if (tField.type == TType.STOP) {
                    protocol.readStructEnd();
                    return;
                }
                switch (tField.id) {
                    case 0:
                        if (tField.type == TType.STRUCT) {
                            success = new AuthResult();
                            success.read(protocol);
                            break;
                        } else {
                            org.apache.thrift.protocol.TProtocolUtil.skip(protocol, tField.type);
                            break;
                        }
                    default:
                        org.apache.thrift.protocol.TProtocolUtil.skip(protocol, tField.type);
                        break;
                }
                protocol.readFieldEnd();
            }
        }

        /**
         * A null success yields a struct holding only STOP, which the client turns into
         * MISSING_RESULT.
         */
        public void write(org.apache.thrift.protocol.TProtocol protocol) throws org.apache.thrift.TException {
            protocol.writeStructBegin(new org.apache.thrift.protocol.TStruct("authorize_result"));
            if (success != null) {
                protocol.writeFieldBegin(SUCCESS_FIELD_DESC);
                success.write(protocol);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }
    }
}
