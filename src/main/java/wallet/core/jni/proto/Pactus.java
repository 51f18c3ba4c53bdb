package wallet.core.jni.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Pactus {
    private Pactus() {
    }
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite extensionRegistry) {}

    public  interface SigningInputOrBuilder extends com.google.protobuf.MessageLiteOrBuilder{
        com.google.protobuf.ByteString getPrivateKey();

        TransactionMessage getTransaction();

        boolean hasTransaction();
    }

    public  static final class SigningInput extends com.google.protobuf.GeneratedMessageLite<SigningInput, SigningInput.Builder> implements SigningInputOrBuilder {
        private SigningInput() {
            privateKey_ = com.google.protobuf.ByteString.EMPTY;
        }

        public static final int PRIVATE_KEY_FIELD_NUMBER = 1;
        private com.google.protobuf.ByteString privateKey_;


        public com.google.protobuf.ByteString getPrivateKey() {
            return privateKey_;
        }
        private void setPrivateKey(com.google.protobuf.ByteString value) {
            value.getClass();

            privateKey_ = value;
        }
        private void clearPrivateKey() {

            privateKey_ = getDefaultInstance().getPrivateKey();
        }


        public static final int TRANSACTION_FIELD_NUMBER = 2;
        private TransactionMessage transaction_;

        public TransactionMessage getTransaction() {
            return transaction_ == null ? TransactionMessage.getDefaultInstance() : transaction_;
        }

        public boolean hasTransaction() {
            return transaction_ != null;
        }

        private void setTransaction(TransactionMessage value) {
            value.getClass();

            transaction_ = value;
        }

        private void mergeTransaction(TransactionMessage value) {
            value.getClass();
            // Merge into the current value unless it is unset or the default instance
            if (transaction_ != null && transaction_
                    != TransactionMessage.getDefaultInstance()) {
                transaction_ = TransactionMessage.newBuilder(transaction_)
                        .mergeFrom(value).buildPartial();
            } else {
                transaction_ = value;
            }

        }

        private void clearTransaction() {  transaction_ = null;
        }

        public static SigningInput parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SigningInput parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SigningInput parseFrom(
                ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SigningInput parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SigningInput parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SigningInput parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SigningInput parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SigningInput parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SigningInput parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static SigningInput parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SigningInput parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SigningInput parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(SigningInput prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }


        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        SigningInput, Builder>
                implements SigningInputOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }



            public Builder setTransaction(TransactionMessage.Builder builderForValue) {
                copyOnWrite();
                instance.setTransaction(builderForValue.build());
                return this;
            }
            public Builder setTransaction(TransactionMessage value) {
                copyOnWrite();
                instance.setTransaction(value);
                return this;
            }

            public Builder clearPrivateKey() { copyOnWrite();
                instance.clearPrivateKey();
                return this;
            }


            public Builder clearTransaction() { copyOnWrite();
                instance.clearTransaction();
                return this;
            }

            public ByteString getPrivateKey() {
                return instance.getPrivateKey();
            }

            public Builder setPrivateKey(ByteString value) {
                copyOnWrite();
                instance.setPrivateKey(value);
                return this;
            }

            public TransactionMessage getTransaction() {
                return instance.getTransaction();
            }

            public boolean hasTransaction() {
                return instance.hasTransaction();
            }


            public Builder mergeTransaction(TransactionMessage value) {
                copyOnWrite();
                instance.mergeTransaction(value);
                return this;
            }
        }
        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new SigningInput();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "privateKey_",
                            "transaction_",
                    };
                    String info =
                            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\n" +
                                    "\u0002\t";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<SigningInput> parser = PARSER;
                    if (parser == null) {
                        synchronized (SigningInput.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<SigningInput>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final SigningInput DEFAULT_INSTANCE;
        static {
            SigningInput defaultInstance = new SigningInput();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    SigningInput.class, defaultInstance);
        }

        public static SigningInput getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<SigningInput> PARSER;

        public static com.google.protobuf.Parser<SigningInput> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }


    public  interface SigningOutputOrBuilder extends com.google.protobuf.MessageLiteOrBuilder{
        com.google.protobuf.ByteString getTransactionId();

        com.google.protobuf.ByteString getSignedTransactionData();

        com.google.protobuf.ByteString getSignature();

        int getErrorValue();

        Common.SigningError getError();

        String getErrorMessage();

        com.google.protobuf.ByteString
        getErrorMessageBytes();
    }

    public static final class SigningOutput extends
            com.google.protobuf.GeneratedMessageLite<
                    SigningOutput, SigningOutput.Builder> implements
            SigningOutputOrBuilder {
        private SigningOutput() {
            transactionId_ = com.google.protobuf.ByteString.EMPTY;
            signedTransactionData_ = com.google.protobuf.ByteString.EMPTY;
            signature_ = com.google.protobuf.ByteString.EMPTY;
            errorMessage_ = "";
        }
        public static final int TRANSACTION_ID_FIELD_NUMBER = 1;
        private com.google.protobuf.ByteString transactionId_;

        public com.google.protobuf.ByteString getTransactionId() {
            return transactionId_;
        }

        private void setTransactionId(com.google.protobuf.ByteString value) {
            value.getClass();

            transactionId_ = value;
        }

        private void clearTransactionId() {

            transactionId_ = getDefaultInstance().getTransactionId();
        }


        public static final int SIGNED_TRANSACTION_DATA_FIELD_NUMBER = 2;
        private com.google.protobuf.ByteString signedTransactionData_;

        public com.google.protobuf.ByteString getSignedTransactionData() {
            return signedTransactionData_;
        }

        private void setSignedTransactionData(com.google.protobuf.ByteString value) {
            value.getClass();

            signedTransactionData_ = value;
        }

        private void clearSignedTransactionData() {

            signedTransactionData_ = getDefaultInstance().getSignedTransactionData();
        }


        public static final int SIGNATURE_FIELD_NUMBER = 3;
        private com.google.protobuf.ByteString signature_;

        public com.google.protobuf.ByteString getSignature() {
            return signature_;
        }

        private void setSignature(com.google.protobuf.ByteString value) {
            value.getClass();

            signature_ = value;
        }
        private void clearSignature() {

            signature_ = getDefaultInstance().getSignature();
        }


        public static final int ERROR_FIELD_NUMBER = 4;
        private int error_;

        public int getErrorValue() {
            return error_;
        }

        public Common.SigningError getError() {
            Common.SigningError result = Common.SigningError.forNumber(error_);
            return result == null ? Common.SigningError.UNRECOGNIZED : result;
        }
        private void setError(Common.SigningError value) {
            error_ = value.getNumber();

        }
        private void setErrorValue(int value) {
            error_ = value;
        }
        private void clearError() {

            error_ = 0;
        }


        public static final int ERROR_MESSAGE_FIELD_NUMBER = 5;
        private String errorMessage_;

        public String getErrorMessage() {
            return errorMessage_;
        }

        public com.google.protobuf.ByteString
        getErrorMessageBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(errorMessage_);
        }

        private void setErrorMessage(
                String value) {
            value.getClass();

            errorMessage_ = value;
        }

        private void setErrorMessageBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            errorMessage_ = value.toStringUtf8();

        }
        private void clearErrorMessage() {

            errorMessage_ = getDefaultInstance().getErrorMessage();
        }

        public static SigningOutput parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SigningOutput parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SigningOutput parseFrom(
                ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SigningOutput parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SigningOutput parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static SigningOutput parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static SigningOutput parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SigningOutput parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SigningOutput parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static SigningOutput parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static SigningOutput parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static SigningOutput parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(SigningOutput prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }


        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        SigningOutput, Builder>
                implements SigningOutputOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }



            public Builder clearTransactionId() { copyOnWrite();
                instance.clearTransactionId();
                return this;
            }

            public Builder clearSignedTransactionData() { copyOnWrite();
                instance.clearSignedTransactionData();
                return this;
            }

            public Builder clearSignature() { copyOnWrite();
                instance.clearSignature();
                return this;
            }

            public Builder clearError() { copyOnWrite();
                instance.clearError();
                return this;
            }

            public Builder clearErrorMessage() { copyOnWrite();
                instance.clearErrorMessage();
                return this;
            }

            @Override
            public ByteString getTransactionId() {
                return instance.getTransactionId();
            }

            public Builder setTransactionId(ByteString value) {
                copyOnWrite();
                instance.setTransactionId(value);
                return this;
            }

            @Override
            public ByteString getSignedTransactionData() {
                return instance.getSignedTransactionData();
            }

            public Builder setSignedTransactionData(ByteString value) {
                copyOnWrite();
                instance.setSignedTransactionData(value);
                return this;
            }

            @Override
            public ByteString getSignature() {
                return instance.getSignature();
            }

            public Builder setSignature(ByteString value) {
                copyOnWrite();
                instance.setSignature(value);
                return this;
            }

            @Override
            public int getErrorValue() {
                return instance.getErrorValue();
            }

            @Override
            public Common.SigningError getError() {
                return instance.getError();
            }

            public Builder setError(Common.SigningError value) {
                copyOnWrite();
                instance.setError(value);
                return this;
            }

            @Override
            public String getErrorMessage() {
                return instance.getErrorMessage();
            }

            @Override
            public ByteString
            getErrorMessageBytes() {
                return instance.getErrorMessageBytes();
            }


            public Builder setErrorValue(int value) {
                copyOnWrite();
                instance.setErrorValue(value);
                return this;
            }

            public Builder setErrorMessage(
                    String value) {
                copyOnWrite();
                instance.setErrorMessage(value);
                return this;
            }

            public Builder setErrorMessageBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setErrorMessageBytes(value);
                return this;
            }
        }
        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new SigningOutput();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "transactionId_",
                            "signedTransactionData_",
                            "signature_",
                            "error_",
                            "errorMessage_",
                    };
                    String info =
                            "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\n" +
                                    "\u0002\n\u0003\n\u0004\f\u0005\u0208";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<SigningOutput> parser = PARSER;
                    if (parser == null) {
                        synchronized (SigningOutput.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<SigningOutput>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final SigningOutput DEFAULT_INSTANCE;
        static {
            SigningOutput defaultInstance = new SigningOutput();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    SigningOutput.class, defaultInstance);
        }

        public static SigningOutput getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<SigningOutput> PARSER;

        public static com.google.protobuf.Parser<SigningOutput> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public  interface TransferPayloadOrBuilder extends com.google.protobuf.MessageLiteOrBuilder{
        String getSender();

        com.google.protobuf.ByteString getSenderBytes();

        String getReceiver();

        com.google.protobuf.ByteString getReceiverBytes();

        long getAmount();
    }

    public  static final class TransferPayload extends com.google.protobuf.GeneratedMessageLite<TransferPayload, TransferPayload.Builder> implements TransferPayloadOrBuilder{
        private TransferPayload() {
            sender_ = "";
            receiver_ = "";
        }

        public static final int SENDER_FIELD_NUMBER = 1;
        private String sender_;

        public String getSender() {
            return sender_;
        }

        public com.google.protobuf.ByteString getSenderBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(sender_);
        }

        private void setSender(
                String value) {
            value.getClass();

            sender_ = value;
        }

        private void setSenderBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            sender_ = value.toStringUtf8();

        }
        private void clearSender() {

            sender_ = getDefaultInstance().getSender();
        }


        public static final int RECEIVER_FIELD_NUMBER = 2;
        private String receiver_;

        public String getReceiver() {
            return receiver_;
        }

        public com.google.protobuf.ByteString getReceiverBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(receiver_);
        }

        private void setReceiver(
                String value) {
            value.getClass();

            receiver_ = value;
        }

        private void setReceiverBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            receiver_ = value.toStringUtf8();

        }
        private void clearReceiver() {

            receiver_ = getDefaultInstance().getReceiver();
        }


        public static final int AMOUNT_FIELD_NUMBER = 3;
        private long amount_;

        public long getAmount() {
            return amount_;
        }
        private void setAmount(long value) {

            amount_ = value;
        }
        private void clearAmount() {

            amount_ = 0L;
        }

        public static TransferPayload parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransferPayload parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransferPayload parseFrom(
                ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransferPayload parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransferPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransferPayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransferPayload parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static TransferPayload parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static TransferPayload parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static TransferPayload parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static TransferPayload parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static TransferPayload parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(TransferPayload prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }


        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        TransferPayload, Builder>
                implements TransferPayloadOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            public Builder clearSender() { copyOnWrite();
                instance.clearSender();
                return this;
            }

            public Builder clearReceiver() { copyOnWrite();
                instance.clearReceiver();
                return this;
            }

            public Builder clearAmount() { copyOnWrite();
                instance.clearAmount();
                return this;
            }


            @Override
            public String getSender() {
                return instance.getSender();
            }

            @Override
            public ByteString
            getSenderBytes() {
                return instance.getSenderBytes();
            }

            public Builder setSender(
                    String value) {
                copyOnWrite();
                instance.setSender(value);
                return this;
            }

            public Builder setSenderBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setSenderBytes(value);
                return this;
            }

            @Override
            public String getReceiver() {
                return instance.getReceiver();
            }

            @Override
            public ByteString
            getReceiverBytes() {
                return instance.getReceiverBytes();
            }

            public Builder setReceiver(
                    String value) {
                copyOnWrite();
                instance.setReceiver(value);
                return this;
            }

            public Builder setReceiverBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setReceiverBytes(value);
                return this;
            }

            @Override
            public long getAmount() {
                return instance.getAmount();
            }

            public Builder setAmount(long value) {
                copyOnWrite();
                instance.setAmount(value);
                return this;
            }
        }
        @Override
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new TransferPayload();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "sender_",
                            "receiver_",
                            "amount_",
                    };
                    String info =
                            "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0208" +
                                    "\u0002\u0208\u0003\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<TransferPayload> parser = PARSER;
                    if (parser == null) {
                        synchronized (TransferPayload.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<TransferPayload>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final TransferPayload DEFAULT_INSTANCE;
        static {
            TransferPayload defaultInstance = new TransferPayload();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    TransferPayload.class, defaultInstance);
        }

        public static TransferPayload getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<TransferPayload> PARSER;

        public static com.google.protobuf.Parser<TransferPayload> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public  interface BondPayloadOrBuilder extends com.google.protobuf.MessageLiteOrBuilder{

        String getSender();

        com.google.protobuf.ByteString getSenderBytes();

        String getReceiver();

        com.google.protobuf.ByteString getReceiverBytes();


        long getStake();


        String getPublicKey();
        
        com.google.protobuf.ByteString getPublicKeyBytes();
    }

    public  static final class BondPayload extends com.google.protobuf.GeneratedMessageLite<BondPayload, BondPayload.Builder> implements BondPayloadOrBuilder{
        private BondPayload() {
            sender_ = "";
            receiver_ = "";
            publicKey_ = "";
        }

        public static final int SENDER_FIELD_NUMBER = 1;
        private String sender_;

        public String getSender() {
            return sender_;
        }

        public com.google.protobuf.ByteString getSenderBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(sender_);
        }

        private void setSender(
                String value) {
            value.getClass();

            sender_ = value;
        }

        private void setSenderBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            sender_ = value.toStringUtf8();

        }
        private void clearSender() {

            sender_ = getDefaultInstance().getSender();
        }


        public static final int RECEIVER_FIELD_NUMBER = 2;
        private String receiver_;

        public String getReceiver() {
            return receiver_;
        }

        public com.google.protobuf.ByteString getReceiverBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(receiver_);
        }

        private void setReceiver(
                String value) {
            value.getClass();

            receiver_ = value;
        }

        private void setReceiverBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            receiver_ = value.toStringUtf8();

        }

        private void clearReceiver() {
            receiver_ = getDefaultInstance().getReceiver();
        }

        public static final int STAKE_FIELD_NUMBER = 3;
        private long stake_;

        public long getStake() {
            return stake_;
        }

        private void setStake(long value) {
            stake_ = value;
        }

        private void clearStake() {
            stake_ = 0L;
        }

        public static final int PUBLIC_KEY_FIELD_NUMBER = 4;
        private String publicKey_;


        public String getPublicKey() {
            return publicKey_;
        }

        public com.google.protobuf.ByteString getPublicKeyBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(publicKey_);
        }

        private void setPublicKey(
                String value) {
            value.getClass();

            publicKey_ = value;
        }

        private void setPublicKeyBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            publicKey_ = value.toStringUtf8();

        }
        private void clearPublicKey() {

            publicKey_ = getDefaultInstance().getPublicKey();
        }

        public static BondPayload parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static BondPayload parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }


        public static BondPayload parseFrom(
                ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static BondPayload parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static BondPayload parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static BondPayload parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static BondPayload parseFrom(InputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static BondPayload parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static BondPayload parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static BondPayload parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static BondPayload parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static BondPayload parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(BondPayload prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }


        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        BondPayload, BondPayload.Builder>
                implements BondPayloadOrBuilder {
        private Builder() {
        super(DEFAULT_INSTANCE);
        }
                public Builder clearSender() {
                        copyOnWrite();
                        instance.clearSender();
                        return this;
                        }

                @Override
                public ByteString getSenderBytes() {
                        return instance.getSenderBytes();
                        }

                @Override
                public ByteString getReceiverBytes() {
                        return instance.getReceiverBytes();
                        }

                public Builder setSender( String value) {
                        copyOnWrite();
                        instance.setSender(value);
                        return this;
                        }

                @Override
                public ByteString getPublicKeyBytes() {
                        return instance.getPublicKeyBytes();
                        }

                @Override
                public long getStake() {
                        return instance.getStake();
                        }

                public Builder setPublicKey(
                        String value) {
        copyOnWrite();
        instance.setPublicKey(value);
        return this;
        }
        public Builder setSenderBytes(
        com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSenderBytes(value);
        return this;
        }
        public Builder setReceiver(
        String value) {
        copyOnWrite();
        instance.setReceiver(value);
        return this;
        }
        public Builder setReceiverBytes(
        com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setReceiverBytes(value);
        return this;
        }


public Builder setStake(long value) {
        copyOnWrite();
        instance.setStake(value);
        return this;
        }
public Builder setPublicKeyBytes(
        com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setPublicKeyBytes(value);
        return this;
        }

public Builder clearReceiver() {
        copyOnWrite();
        instance.clearReceiver();
        return this;
        }

public Builder clearStake() {
        copyOnWrite();
        instance.clearStake();
        return this;
        }

public Builder clearPublicKey() {
        copyOnWrite();
        instance.clearPublicKey();
        return this;
        }


@Override
public String getSender() {
        return instance.getSender();
        }

@Override
public String getReceiver() {
        return instance.getReceiver();
        }

@Override
public String getPublicKey() {
        return instance.getPublicKey();
        }
        }
@Override
protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
        switch (method) {
        case NEW_MUTABLE_INSTANCE: {
        return new BondPayload();
        }
        case NEW_BUILDER: {
        return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
        Object[] objects = new Object[] {
        "sender_",
        "receiver_",
        "stake_",
        "publicKey_",
        };
        String info =
        "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003" +
        "\u0002\u0004\u0208";
        return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
        com.google.protobuf.Parser<BondPayload> parser = PARSER;
        if (parser == null) {
        synchronized (BondPayload.class) {
        parser = PARSER;
        if (parser == null) {
        parser =
        new DefaultInstanceBasedParser<BondPayload>(
        DEFAULT_INSTANCE);
        PARSER = parser;
        }
        }
        }
        return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
        }
        }
        throw new UnsupportedOperationException();
        }


private static final BondPayload DEFAULT_INSTANCE;
static {
        BondPayload defaultInstance = new BondPayload();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        BondPayload.class, defaultInstance);
        }

public static BondPayload getDefaultInstance() {
        return DEFAULT_INSTANCE;
        }

private static volatile com.google.protobuf.Parser<BondPayload> PARSER;

public static com.google.protobuf.Parser<BondPayload> parser() {
        return DEFAULT_INSTANCE.getParserForType();
        }
        }

public  interface TransactionMessageOrBuilder extends com.google.protobuf.MessageLiteOrBuilder{
        int getLockTime();


        long getFee();


        String getMemo();


        com.google.protobuf.ByteString getMemoBytes();


        boolean hasTransfer();


        TransferPayload getTransfer();


        boolean hasBond();


        BondPayload getBond();


        TransactionMessage.PayloadCase getPayloadCase();
        }

public  static final class TransactionMessage extends com.google.protobuf.GeneratedMessageLite<TransactionMessage, TransactionMessage.Builder> implements TransactionMessageOrBuilder{


    private TransactionMessage() {
        memo_ = "";
    }

    public enum PayloadCase
    {
        TRANSFER(10),
        BOND(11),
        PAYLOAD_NOT_SET(0);

        private PayloadCase(int value) {
            this.value = value;
        }



        @Deprecated
        public static PayloadCase valueOf(int value) {
            return forNumber(value);
        }

        public static PayloadCase forNumber(int value) {
            switch (value) {
                case 10: return TRANSFER;
                case 11: return BOND;
                case 0: return PAYLOAD_NOT_SET;
                default: return null;
            }
        }

        public int getNumber() {
            return value;
        }
        private final int value;
    }



    public static final int LOCK_TIME_FIELD_NUMBER = 1;
    private int lockTime_;

    public int getLockTime() {
        return lockTime_;
    }

    private void setLockTime(int value) {

        lockTime_ = value;
    }
    private void clearLockTime() {

        lockTime_ = 0;
    }


    public static final int FEE_FIELD_NUMBER = 2;
    private long fee_;

    public long getFee() {
        return fee_;
    }
    private void setFee(long value) {

        fee_ = value;
    }
    private void clearFee() {

        fee_ = 0L;
    }


    public static final int MEMO_FIELD_NUMBER = 3;
    private String memo_;

    public String getMemo() {
        return memo_;
    }

    public com.google.protobuf.ByteString getMemoBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(memo_);
    }

    private void setMemo(
            String value) {
        value.getClass();

        memo_ = value;
    }

    private void setMemoBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        memo_ = value.toStringUtf8();

    }
    private void clearMemo() {

        memo_ = getDefaultInstance().getMemo();
    }


    public static final int TRANSFER_FIELD_NUMBER = 10;

    @Override
    public boolean hasTransfer() {
        return payloadCase_ == TRANSFER_FIELD_NUMBER;
    }

    @Override
    public TransferPayload getTransfer() {
        if (payloadCase_ == TRANSFER_FIELD_NUMBER) {
            return (TransferPayload) payload_;
        }
        return TransferPayload.getDefaultInstance();
    }

    private void setTransfer(TransferPayload value) {
        value.getClass();

        payload_ = value;
        payloadCase_ = 10;
    }
    private void mergeTransfer(TransferPayload value) {
        value.getClass();
        if (payloadCase_ == 10
                && payload_ != TransferPayload.getDefaultInstance()) {
            payload_ = TransferPayload.newBuilder((TransferPayload) payload_)
                    .mergeFrom(value).buildPartial();
        } else {
            payload_ = value;
        }
        payloadCase_ = 10;
    }

    private void clearTransfer() {
        if (payloadCase_ == 10) {
            payloadCase_ = 0;
            payload_ = null;
        }
    }

    public static final int BOND_FIELD_NUMBER = 11;


    @Override
    public boolean hasBond() {
        return payloadCase_ == BOND_FIELD_NUMBER;
    }

    @Override
    public BondPayload getBond() {
        if (payloadCase_ == BOND_FIELD_NUMBER) {
            return (BondPayload) payload_;
        }
        return BondPayload.getDefaultInstance();
    }

    private void setBond(BondPayload value) {
        value.getClass();

        payload_ = value;
        payloadCase_ = 11;
    }

    private void mergeBond(BondPayload value) {
        value.getClass();
        if (payloadCase_ == 11
                && payload_ != BondPayload.getDefaultInstance()) {
            payload_ = BondPayload.newBuilder((BondPayload) payload_)
                    .mergeFrom(value).buildPartial();
        } else {
            payload_ = value;
        }
        payloadCase_ = 11;
    }
    private void clearBond() {
        if (payloadCase_ == 11) {
            payloadCase_ = 0;
            payload_ = null;
        }
    }

    // Field number of the payload case that is set, or 0 when none is
    private int payloadCase_ = 0;
    private Object payload_;
    private void clearPayload() {
        payloadCase_ = 0;
        payload_ = null;
    }

    public PayloadCase
    getPayloadCase() {
        return PayloadCase.forNumber(payloadCase_);
    }


    public static TransactionMessage parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TransactionMessage parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }


    public static TransactionMessage parseFrom(
            ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TransactionMessage parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TransactionMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TransactionMessage parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TransactionMessage parseFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TransactionMessage parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TransactionMessage parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static TransactionMessage parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TransactionMessage parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TransactionMessage parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(TransactionMessage prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }


    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    TransactionMessage, Builder>
            implements TransactionMessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setTransfer(TransferPayload.Builder builderForValue) {
            copyOnWrite();
            instance.setTransfer(builderForValue.build());
            return this;
        }
        public Builder setTransfer(TransferPayload value) {
            copyOnWrite();
            instance.setTransfer(value);
            return this;
        }
        public Builder setBond(BondPayload.Builder builderForValue) {
            copyOnWrite();
            instance.setBond(builderForValue.build());
            return this;
        }
        public Builder setBond(BondPayload value) {
            copyOnWrite();
            instance.setBond(value);
            return this;
        }
        public Builder clearLockTime() { copyOnWrite();
            instance.clearLockTime();
            return this;
        }

        public Builder clearFee() { copyOnWrite();
            instance.clearFee();
            return this;
        }

        public Builder clearMemo() { copyOnWrite();
            instance.clearMemo();
            return this;
        }

        public Builder clearPayload() { copyOnWrite();
            instance.clearPayload();
            return this;
        }

        public Builder clearTransfer() { copyOnWrite();
            instance.clearTransfer();
            return this;
        }


        public Builder clearBond() {
            copyOnWrite();
            instance.clearBond();
            return this;
        }


        @Override
        public int getLockTime() {
            return instance.getLockTime();
        }

        public Builder setLockTime(int value) {
            copyOnWrite();
            instance.setLockTime(value);
            return this;
        }


        @Override
        public long getFee() {
            return instance.getFee();
        }

        public Builder setFee(long value) {
            copyOnWrite();
            instance.setFee(value);
            return this;
        }

        @Override
        public String getMemo() {
            return instance.getMemo();
        }

        @Override
        public ByteString
        getMemoBytes() {
            return instance.getMemoBytes();
        }

        public Builder setMemo(
                String value) {
            copyOnWrite();
            instance.setMemo(value);
            return this;
        }

        public Builder setMemoBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setMemoBytes(value);
            return this;
        }

        @Override
        public boolean hasTransfer() {
            return instance.hasTransfer();
        }

        @Override
        public TransferPayload getTransfer() {
            return instance.getTransfer();
        }



        public Builder mergeTransfer(TransferPayload value) {
            copyOnWrite();
            instance.mergeTransfer(value);
            return this;
        }

        @Override
        public boolean hasBond() {
            return instance.hasBond();
        }

        @Override
        public BondPayload getBond() {
            return instance.getBond();
        }

        public Builder mergeBond(BondPayload value) {
            copyOnWrite();
            instance.mergeBond(value);
            return this;
        }

        @Override
        public PayloadCase
        getPayloadCase() {
            return instance.getPayloadCase();
        }

    }
    @Override
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new TransactionMessage();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "payload_",
                        "payloadCase_",
                        "lockTime_",
                        "fee_",
                        "memo_",
                        TransferPayload.class,
                        BondPayload.class,
                };
                String info =
                        "\u0000\u0005\u0001\u0000\u0001\u000b\u0005\u0000\u0000\u0000\u0001\u000b" +
                                "\u0002\u0002\u0003\u0208\n<\u0000\u000b<\u0000";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<TransactionMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (TransactionMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<TransactionMessage>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final TransactionMessage DEFAULT_INSTANCE;
    static {
        TransactionMessage defaultInstance = new TransactionMessage();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                TransactionMessage.class, defaultInstance);
    }

    public static TransactionMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<TransactionMessage> PARSER;

    public static com.google.protobuf.Parser<TransactionMessage> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
}
