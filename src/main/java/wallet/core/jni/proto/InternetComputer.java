package wallet.core.jni.proto;

public final class InternetComputer {
    private InternetComputer() {}
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    public interface SigningOutputOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        @Override
        com.google.protobuf.MessageLite getDefaultInstanceForType();

        /**
         * <code>bytes signed_transaction = 1;</code>
         */
        com.google.protobuf.ByteString getSignedTransaction();

        /**
         * <code>SigningError error = 2;</code>
         */
        int getErrorValue();
        /**
         * <code>SigningError error = 2;</code>
         */
        Common.SigningError getError();

        /**
         * <code>string error_message = 3;</code>
         */
        String getErrorMessage();
        /**
         * <code>string error_message = 3;</code>
         */
        com.google.protobuf.ByteString
        getErrorMessageBytes();

        @Override
        boolean isInitialized();
    }
    /**
     * Protobuf type {@code SigningOutput}
     */
    public  static final class SigningOutput extends
            com.google.protobuf.GeneratedMessageLite<
                    SigningOutput, SigningOutput.Builder> implements
            SigningOutputOrBuilder {
        private SigningOutput() {
            signedTransaction_ = com.google.protobuf.ByteString.EMPTY;
            errorMessage_ = "";
        }
        public static final int SIGNED_TRANSACTION_FIELD_NUMBER = 1;
        private com.google.protobuf.ByteString signedTransaction_;
        /**
         * <code>bytes signed_transaction = 1;</code>
         */
        @Override
        public com.google.protobuf.ByteString getSignedTransaction() {
            return signedTransaction_;
        }
        /**
         * <code>bytes signed_transaction = 1;</code>
         */
        private void setSignedTransaction(com.google.protobuf.ByteString value) {
            value.getClass();

            signedTransaction_ = value;
        }
        /**
         * <code>bytes signed_transaction = 1;</code>
         */
        private void clearSignedTransaction() {

            signedTransaction_ = getDefaultInstance().getSignedTransaction();
        }

        public static final int ERROR_FIELD_NUMBER = 2;
        private int error_;
        /**
         * <code>SigningError error = 2;</code>
         */
        @Override
        public int getErrorValue() {
            return error_;
        }
        /**
         * <code>SigningError error = 2;</code>
         */
        @Override
        public Common.SigningError getError() {
            Common.SigningError result = Common.SigningError.forNumber(error_);
            return result == null ? Common.SigningError.UNRECOGNIZED : result;
        }
        /**
         * <code>SigningError error = 2;</code>
         */
        private void setErrorValue(int value) {
            error_ = value;
        }
        /**
         * <code>SigningError error = 2;</code>
         */
        private void setError(Common.SigningError value) {
            error_ = value.getNumber();

        }
        /**
         * <code>SigningError error = 2;</code>
         */
        private void clearError() {

            error_ = 0;
        }

        public static final int ERROR_MESSAGE_FIELD_NUMBER = 3;
        private String errorMessage_;
        /**
         * <code>string error_message = 3;</code>
         */
        @Override
        public String getErrorMessage() {
            return errorMessage_;
        }
        /**
         * <code>string error_message = 3;</code>
         */
        @Override
        public com.google.protobuf.ByteString
        getErrorMessageBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(errorMessage_);
        }
        /**
         * <code>string error_message = 3;</code>
         */
        private void setErrorMessage(
                String value) {
            value.getClass();

            errorMessage_ = value;
        }
        /**
         * <code>string error_message = 3;</code>
         */
        private void clearErrorMessage() {

            errorMessage_ = getDefaultInstance().getErrorMessage();
        }
        /**
         * <code>string error_message = 3;</code>
         */
        private void setErrorMessageBytes(
                com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);

            errorMessage_ = value.toStringUtf8();
        }

        public static SigningOutput parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static SigningOutput parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static SigningOutput parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static SigningOutput parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static SigningOutput parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static SigningOutput parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static SigningOutput parseFrom(java.io.InputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static SigningOutput parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static SigningOutput parseDelimitedFrom(java.io.InputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static SigningOutput parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static SigningOutput parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static SigningOutput parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static Builder newBuilder(SigningOutput prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Protobuf type {@code SigningOutput}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        SigningOutput, Builder> implements
                SigningOutputOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>bytes signed_transaction = 1;</code>
             */
            @Override
            public com.google.protobuf.ByteString getSignedTransaction() {
                return instance.getSignedTransaction();
            }
            /**
             * <code>bytes signed_transaction = 1;</code>
             */
            public Builder setSignedTransaction(com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setSignedTransaction(value);
                return this;
            }
            /**
             * <code>bytes signed_transaction = 1;</code>
             */
            public Builder clearSignedTransaction() {
                copyOnWrite();
                instance.clearSignedTransaction();
                return this;
            }

            /**
             * <code>SigningError error = 2;</code>
             */
            @Override
            public int getErrorValue() {
                return instance.getErrorValue();
            }
            /**
             * <code>SigningError error = 2;</code>
             */
            public Builder setErrorValue(int value) {
                copyOnWrite();
                instance.setErrorValue(value);
                return this;
            }
            /**
             * <code>SigningError error = 2;</code>
             */
            @Override
            public Common.SigningError getError() {
                return instance.getError();
            }
            /**
             * <code>SigningError error = 2;</code>
             */
            public Builder setError(Common.SigningError value) {
                copyOnWrite();
                instance.setError(value);
                return this;
            }
            /**
             * <code>SigningError error = 2;</code>
             */
            public Builder clearError() {
                copyOnWrite();
                instance.clearError();
                return this;
            }

            /**
             * <code>string error_message = 3;</code>
             */
            @Override
            public String getErrorMessage() {
                return instance.getErrorMessage();
            }
            /**
             * <code>string error_message = 3;</code>
             */
            @Override
            public com.google.protobuf.ByteString
            getErrorMessageBytes() {
                return instance.getErrorMessageBytes();
            }
            /**
             * <code>string error_message = 3;</code>
             */
            public Builder setErrorMessage(
                    String value) {
                copyOnWrite();
                instance.setErrorMessage(value);
                return this;
            }
            /**
             * <code>string error_message = 3;</code>
             */
            public Builder clearErrorMessage() {
                copyOnWrite();
                instance.clearErrorMessage();
                return this;
            }
            /**
             * <code>string error_message = 3;</code>
             */
            public Builder setErrorMessageBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setErrorMessageBytes(value);
                return this;
            }
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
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
                    // Field names in the order the encoded schema refers to them
                    Object[] objects = new Object[] {"signedTransaction_", "error_", "errorMessage_"};
                    return com.google.protobuf.GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                            "\0\u0003\0\0\u0001\u0003\u0003\0\0\0\u0001\n\u0002\f\u0003\u0208", objects);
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
                                        new DefaultInstanceBasedParser<SigningOutput>(DEFAULT_INSTANCE);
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
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = new SigningOutput();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    SigningOutput.class, DEFAULT_INSTANCE);
        }

        public static SigningOutput getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<SigningOutput> PARSER;

        public static com.google.protobuf.Parser<SigningOutput> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface SigningInputOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        @Override
        com.google.protobuf.MessageLite getDefaultInstanceForType();

        /**
         * <code>bytes private_key = 1;</code>
         */
        com.google.protobuf.ByteString getPrivateKey();

        /**
         * <pre>
         *Transaction to be signed
         * </pre>
         *
         * <code>Transaction transaction = 2;</code>
         */
        boolean hasTransaction();
        /**
         * <pre>
         *Transaction to be signed
         * </pre>
         *
         * <code>Transaction transaction = 2;</code>
         */
        Transaction getTransaction();

        @Override
        boolean isInitialized();
    }
    /**
     * Protobuf type {@code SigningInput}
     */
    public  static final class SigningInput extends
            com.google.protobuf.GeneratedMessageLite<
                    SigningInput, SigningInput.Builder> implements
            SigningInputOrBuilder {
        private SigningInput() {
            privateKey_ = com.google.protobuf.ByteString.EMPTY;
        }
        public static final int PRIVATE_KEY_FIELD_NUMBER = 1;
        private com.google.protobuf.ByteString privateKey_;
        /**
         * <code>bytes private_key = 1;</code>
         */
        @Override
        public com.google.protobuf.ByteString getPrivateKey() {
            return privateKey_;
        }
        /**
         * <code>bytes private_key = 1;</code>
         */
        private void setPrivateKey(com.google.protobuf.ByteString value) {
            value.getClass();

            privateKey_ = value;
        }
        /**
         * <code>bytes private_key = 1;</code>
         */
        private void clearPrivateKey() {

            privateKey_ = getDefaultInstance().getPrivateKey();
        }

        public static final int TRANSACTION_FIELD_NUMBER = 2;
        private Transaction transaction_;
        /**
         * <pre>
         *Transaction to be signed
         * </pre>
         *
         * <code>Transaction transaction = 2;</code>
         */
        @Override
        public boolean hasTransaction() {
            return transaction_ != null;
        }
        /**
         * <pre>
         *Transaction to be signed
         * </pre>
         *
         * <code>Transaction transaction = 2;</code>
         */
        @Override
        public Transaction getTransaction() {
            return transaction_ == null ? Transaction.getDefaultInstance() : transaction_;
        }
        /**
         * <pre>
         *Transaction to be signed
         * </pre>
         *
         * <code>Transaction transaction = 2;</code>
         */
        private void setTransaction(Transaction value) {
            value.getClass();
            transaction_ = value;

        }
        /**
         * <pre>
         *Transaction to be signed
         * </pre>
         *
         * <code>Transaction transaction = 2;</code>
         */
        @SuppressWarnings("ReferenceEquality")
        private void mergeTransaction(Transaction value) {
            value.getClass();
            if (transaction_ != null &&
                    transaction_ != Transaction.getDefaultInstance()) {
                transaction_ =
                        Transaction.newBuilder(transaction_).mergeFrom(value).buildPartial();
            } else {
                transaction_ = value;
            }

        }
        /**
         * <pre>
         *Transaction to be signed
         * </pre>
         *
         * <code>Transaction transaction = 2;</code>
         */
        private void clearTransaction() { transaction_ = null; }

        public static SigningInput parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static SigningInput parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static SigningInput parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static SigningInput parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static SigningInput parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static SigningInput parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static SigningInput parseFrom(java.io.InputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static SigningInput parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static SigningInput parseDelimitedFrom(java.io.InputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static SigningInput parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static SigningInput parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static SigningInput parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static Builder newBuilder(SigningInput prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Protobuf type {@code SigningInput}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        SigningInput, Builder> implements
                SigningInputOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>bytes private_key = 1;</code>
             */
            @Override
            public com.google.protobuf.ByteString getPrivateKey() {
                return instance.getPrivateKey();
            }
            /**
             * <code>bytes private_key = 1;</code>
             */
            public Builder setPrivateKey(com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setPrivateKey(value);
                return this;
            }
            /**
             * <code>bytes private_key = 1;</code>
             */
            public Builder clearPrivateKey() {
                copyOnWrite();
                instance.clearPrivateKey();
                return this;
            }

            /**
             * <pre>
             *Transaction to be signed
             * </pre>
             *
             * <code>Transaction transaction = 2;</code>
             */
            @Override
            public boolean hasTransaction() {
                return instance.hasTransaction();
            }
            /**
             * <pre>
             *Transaction to be signed
             * </pre>
             *
             * <code>Transaction transaction = 2;</code>
             */
            @Override
            public Transaction getTransaction() {
                return instance.getTransaction();
            }
            /**
             * <pre>
             *Transaction to be signed
             * </pre>
             *
             * <code>Transaction transaction = 2;</code>
             */
            public Builder setTransaction(Transaction value) {
                copyOnWrite();
                instance.setTransaction(value);
                return this;
            }
            /**
             * <pre>
             *Transaction to be signed
             * </pre>
             *
             * <code>Transaction transaction = 2;</code>
             */
            public Builder setTransaction(
                    Transaction.Builder builderForValue) {
                copyOnWrite();
                instance.setTransaction(builderForValue.build());
                return this;
            }
            /**
             * <pre>
             *Transaction to be signed
             * </pre>
             *
             * <code>Transaction transaction = 2;</code>
             */
            public Builder mergeTransaction(Transaction value) {
                copyOnWrite();
                instance.mergeTransaction(value);
                return this;
            }
            /**
             * <pre>
             *Transaction to be signed
             * </pre>
             *
             * <code>Transaction transaction = 2;</code>
             */
            public Builder clearTransaction() {  copyOnWrite();
                instance.clearTransaction();
                return this;
            }
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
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
                    // Field names in the order the encoded schema refers to them
                    Object[] objects = new Object[] {"privateKey_", "transaction_"};
                    return com.google.protobuf.GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                            "\0\u0002\0\0\u0001\u0002\u0002\0\0\0\u0001\n\u0002\t", objects);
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
                                        new DefaultInstanceBasedParser<SigningInput>(DEFAULT_INSTANCE);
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
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = new SigningInput();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    SigningInput.class, DEFAULT_INSTANCE);
        }

        public static SigningInput getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<SigningInput> PARSER;

        public static com.google.protobuf.Parser<SigningInput> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface TransactionOrBuilder extends
            com.google.protobuf.MessageLiteOrBuilder {

        @Override
        com.google.protobuf.MessageLite getDefaultInstanceForType();

        /**
         * <code>Transaction.Transfer transfer = 1;</code>
         */
        boolean hasTransfer();
        /**
         * <code>Transaction.Transfer transfer = 1;</code>
         */
        Transaction.Transfer getTransfer();

        public Transaction.TransactionOneofCase getTransactionOneofCase();

        @Override
        boolean isInitialized();
    }
    /**
     * Protobuf type {@code Transaction}
     */
    public  static final class Transaction extends
            com.google.protobuf.GeneratedMessageLite<
                    Transaction, Transaction.Builder> implements
            TransactionOrBuilder {
        private Transaction() {
        }
        public interface TransferOrBuilder extends
                com.google.protobuf.MessageLiteOrBuilder {

            @Override
            com.google.protobuf.MessageLite getDefaultInstanceForType();

            /**
             * <code>string to_account_identifier = 1;</code>
             */
            String getToAccountIdentifier();
            /**
             * <code>string to_account_identifier = 1;</code>
             */
            com.google.protobuf.ByteString
            getToAccountIdentifierBytes();

            /**
             * <code>uint64 amount = 2;</code>
             */
            long getAmount();

            /**
             * <code>uint64 memo = 3;</code>
             */
            long getMemo();

            /**
             * <code>uint64 current_timestamp_nanos = 4;</code>
             */
            long getCurrentTimestampNanos();

            /**
             * <code>uint64 permitted_drift = 5;</code>
             */
            long getPermittedDrift();

            @Override
            boolean isInitialized();
        }
        /**
         * Protobuf type {@code Transaction.Transfer}
         */
        public static final class Transfer extends
                com.google.protobuf.GeneratedMessageLite<
                        Transfer, Transfer.Builder> implements
                TransferOrBuilder {
            private Transfer() {
                toAccountIdentifier_ = "";
            }
            public static final int TO_ACCOUNT_IDENTIFIER_FIELD_NUMBER = 1;
            private String toAccountIdentifier_;
            /**
             * <code>string to_account_identifier = 1;</code>
             */
            @Override
            public String getToAccountIdentifier() {
                return toAccountIdentifier_;
            }
            /**
             * <code>string to_account_identifier = 1;</code>
             */
            @Override
            public com.google.protobuf.ByteString
            getToAccountIdentifierBytes() {
                return com.google.protobuf.ByteString.copyFromUtf8(toAccountIdentifier_);
            }
            /**
             * <code>string to_account_identifier = 1;</code>
             */
            private void setToAccountIdentifier(
                    String value) {
                value.getClass();

                toAccountIdentifier_ = value;
            }
            /**
             * <code>string to_account_identifier = 1;</code>
             */
            private void clearToAccountIdentifier() {

                toAccountIdentifier_ = getDefaultInstance().getToAccountIdentifier();
            }
            /**
             * <code>string to_account_identifier = 1;</code>
             */
            private void setToAccountIdentifierBytes(
                    com.google.protobuf.ByteString value) {
                checkByteStringIsUtf8(value);

                toAccountIdentifier_ = value.toStringUtf8();
            }

            public static final int AMOUNT_FIELD_NUMBER = 2;
            private long amount_;
            /**
             * <code>uint64 amount = 2;</code>
             */
            @Override
            public long getAmount() {
                return amount_;
            }
            /**
             * <code>uint64 amount = 2;</code>
             */
            private void setAmount(long value) {
                amount_ = value;
            }
            /**
             * <code>uint64 amount = 2;</code>
             */
            private void clearAmount() {

                amount_ = 0L;
            }

            public static final int MEMO_FIELD_NUMBER = 3;
            private long memo_;
            /**
             * <code>uint64 memo = 3;</code>
             */
            @Override
            public long getMemo() {
                return memo_;
            }
            /**
             * <code>uint64 memo = 3;</code>
             */
            private void setMemo(long value) {
                memo_ = value;
            }
            /**
             * <code>uint64 memo = 3;</code>
             */
            private void clearMemo() {

                memo_ = 0L;
            }

            public static final int CURRENT_TIMESTAMP_NANOS_FIELD_NUMBER = 4;
            private long currentTimestampNanos_;
            /**
             * <code>uint64 current_timestamp_nanos = 4;</code>
             */
            @Override
            public long getCurrentTimestampNanos() {
                return currentTimestampNanos_;
            }
            /**
             * <code>uint64 current_timestamp_nanos = 4;</code>
             */
            private void setCurrentTimestampNanos(long value) {
                currentTimestampNanos_ = value;
            }
            /**
             * <code>uint64 current_timestamp_nanos = 4;</code>
             */
            private void clearCurrentTimestampNanos() {

                currentTimestampNanos_ = 0L;
            }

            public static final int PERMITTED_DRIFT_FIELD_NUMBER = 5;
            private long permittedDrift_;
            /**
             * <code>uint64 permitted_drift = 5;</code>
             */
            @Override
            public long getPermittedDrift() {
                return permittedDrift_;
            }
            /**
             * <code>uint64 permitted_drift = 5;</code>
             */
            private void setPermittedDrift(long value) {
                permittedDrift_ = value;
            }
            /**
             * <code>uint64 permitted_drift = 5;</code>
             */
            private void clearPermittedDrift() {

                permittedDrift_ = 0L;
            }

            public static Transfer parseFrom(
                    java.nio.ByteBuffer data)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data);
            }
            public static Transfer parseFrom(
                    java.nio.ByteBuffer data,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data, extensionRegistry);
            }
            public static Transfer parseFrom(
                    com.google.protobuf.ByteString data)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data);
            }
            public static Transfer parseFrom(
                    com.google.protobuf.ByteString data,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data, extensionRegistry);
            }
            public static Transfer parseFrom(byte[] data)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data);
            }
            public static Transfer parseFrom(
                    byte[] data,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, data, extensionRegistry);
            }
            public static Transfer parseFrom(java.io.InputStream input)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, input);
            }
            public static Transfer parseFrom(
                    java.io.InputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, input, extensionRegistry);
            }
            public static Transfer parseDelimitedFrom(java.io.InputStream input)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input);
            }
            public static Transfer parseDelimitedFrom(
                    java.io.InputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
            }
            public static Transfer parseFrom(
                    com.google.protobuf.CodedInputStream input)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, input);
            }
            public static Transfer parseFrom(
                    com.google.protobuf.CodedInputStream input,
                    com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws com.google.protobuf.InvalidProtocolBufferException {
                return com.google.protobuf.GeneratedMessageLite.parseFrom(
                        DEFAULT_INSTANCE, input, extensionRegistry);
            }

            public static Builder newBuilder() {
                return (Builder) DEFAULT_INSTANCE.createBuilder();
            }
            public static Builder newBuilder(Transfer prototype) {
                return DEFAULT_INSTANCE.createBuilder(prototype);
            }

            /**
             * Protobuf type {@code Transaction.Transfer}
             */
            public static final class Builder extends
                    com.google.protobuf.GeneratedMessageLite.Builder<
                            Transfer, Builder> implements
                    TransferOrBuilder {
                private Builder() {
                    super(DEFAULT_INSTANCE);
                }


                /**
                 * <code>string to_account_identifier = 1;</code>
                 */
                @Override
                public String getToAccountIdentifier() {
                    return instance.getToAccountIdentifier();
                }
                /**
                 * <code>string to_account_identifier = 1;</code>
                 */
                @Override
                public com.google.protobuf.ByteString
                getToAccountIdentifierBytes() {
                    return instance.getToAccountIdentifierBytes();
                }
                /**
                 * <code>string to_account_identifier = 1;</code>
                 */
                public Builder setToAccountIdentifier(
                        String value) {
                    copyOnWrite();
                    instance.setToAccountIdentifier(value);
                    return this;
                }
                /**
                 * <code>string to_account_identifier = 1;</code>
                 */
                public Builder clearToAccountIdentifier() {
                    copyOnWrite();
                    instance.clearToAccountIdentifier();
                    return this;
                }
                /**
                 * <code>string to_account_identifier = 1;</code>
                 */
                public Builder setToAccountIdentifierBytes(
                        com.google.protobuf.ByteString value) {
                    copyOnWrite();
                    instance.setToAccountIdentifierBytes(value);
                    return this;
                }

                /**
                 * <code>uint64 amount = 2;</code>
                 */
                @Override
                public long getAmount() {
                    return instance.getAmount();
                }
                /**
                 * <code>uint64 amount = 2;</code>
                 */
                public Builder setAmount(long value) {
                    copyOnWrite();
                    instance.setAmount(value);
                    return this;
                }
                /**
                 * <code>uint64 amount = 2;</code>
                 */
                public Builder clearAmount() {
                    copyOnWrite();
                    instance.clearAmount();
                    return this;
                }

                /**
                 * <code>uint64 memo = 3;</code>
                 */
                @Override
                public long getMemo() {
                    return instance.getMemo();
                }
                /**
                 * <code>uint64 memo = 3;</code>
                 */
                public Builder setMemo(long value) {
                    copyOnWrite();
                    instance.setMemo(value);
                    return this;
                }
                /**
                 * <code>uint64 memo = 3;</code>
                 */
                public Builder clearMemo() {
                    copyOnWrite();
                    instance.clearMemo();
                    return this;
                }

                /**
                 * <code>uint64 current_timestamp_nanos = 4;</code>
                 */
                @Override
                public long getCurrentTimestampNanos() {
                    return instance.getCurrentTimestampNanos();
                }
                /**
                 * <code>uint64 current_timestamp_nanos = 4;</code>
                 */
                public Builder setCurrentTimestampNanos(long value) {
                    copyOnWrite();
                    instance.setCurrentTimestampNanos(value);
                    return this;
                }
                /**
                 * <code>uint64 current_timestamp_nanos = 4;</code>
                 */
                public Builder clearCurrentTimestampNanos() {
                    copyOnWrite();
                    instance.clearCurrentTimestampNanos();
                    return this;
                }

                /**
                 * <code>uint64 permitted_drift = 5;</code>
                 */
                @Override
                public long getPermittedDrift() {
                    return instance.getPermittedDrift();
                }
                /**
                 * <code>uint64 permitted_drift = 5;</code>
                 */
                public Builder setPermittedDrift(long value) {
                    copyOnWrite();
                    instance.setPermittedDrift(value);
                    return this;
                }
                /**
                 * <code>uint64 permitted_drift = 5;</code>
                 */
                public Builder clearPermittedDrift() {
                    copyOnWrite();
                    instance.clearPermittedDrift();
                    return this;
                }
            }
            @Override
            @SuppressWarnings({"unchecked", "fallthrough"})
            protected final Object dynamicMethod(
                    com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                    Object arg0, Object arg1) {
                switch (method) {
                    case NEW_MUTABLE_INSTANCE: {
                        return new Transfer();
                    }
                    case NEW_BUILDER: {
                        return new Builder();
                    }
                    case BUILD_MESSAGE_INFO: {
                        // Field names in the order the encoded schema refers to them
                        Object[] objects = new Object[] {"toAccountIdentifier_", "amount_", "memo_",
                                "currentTimestampNanos_", "permittedDrift_"};
                        return com.google.protobuf.GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                                "\0\u0005\0\0\u0001\u0005\u0005\0\0\0\u0001\u0208\u0002\u0003\u0003\u0003\u0004\u0003\u0005\u0003",
                                objects);
                    }
                    case GET_DEFAULT_INSTANCE: {
                        return DEFAULT_INSTANCE;
                    }
                    case GET_PARSER: {
                        com.google.protobuf.Parser<Transfer> parser = PARSER;
                        if (parser == null) {
                            synchronized (Transfer.class) {
                                parser = PARSER;
                                if (parser == null) {
                                    parser =
                                            new DefaultInstanceBasedParser<Transfer>(DEFAULT_INSTANCE);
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


            private static final Transfer DEFAULT_INSTANCE;
            static {
                // New instances are implicitly immutable so no need to make
                // immutable.
                DEFAULT_INSTANCE = new Transfer();
                com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                        Transfer.class, DEFAULT_INSTANCE);
            }

            public static Transfer getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            private static volatile com.google.protobuf.Parser<Transfer> PARSER;

            public static com.google.protobuf.Parser<Transfer> parser() {
                return DEFAULT_INSTANCE.getParserForType();
            }
        }

        private int transactionOneofCase_ = 0;
        private Object transactionOneof_;
        public enum TransactionOneofCase {
            TRANSFER(1),
            TRANSACTIONONEOF_NOT_SET(0);
            private final int value;
            private TransactionOneofCase(int value) {
                this.value = value;
            }
            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static TransactionOneofCase valueOf(int value) {
                return forNumber(value);
            }

            public static TransactionOneofCase forNumber(int value) {
                switch (value) {
                    case 1: return TRANSFER;
                    case 0: return TRANSACTIONONEOF_NOT_SET;
                    default: return null;
                }
            }
            public int getNumber() {
                return this.value;
            }
        };

        @Override
        public TransactionOneofCase
        getTransactionOneofCase() {
            return TransactionOneofCase.forNumber(
                    transactionOneofCase_);
        }

        private void clearTransactionOneof() {
            transactionOneofCase_ = 0;
            transactionOneof_ = null;
        }

        public static final int TRANSFER_FIELD_NUMBER = 1;
        /**
         * <code>Transaction.Transfer transfer = 1;</code>
         */
        @Override
        public boolean hasTransfer() {
            return transactionOneofCase_ == 1;
        }
        /**
         * <code>Transaction.Transfer transfer = 1;</code>
         */
        @Override
        public Transaction.Transfer getTransfer() {
            if (transactionOneofCase_ == 1) {
                return (Transaction.Transfer) transactionOneof_;
            }
            return Transaction.Transfer.getDefaultInstance();
        }
        /**
         * <code>Transaction.Transfer transfer = 1;</code>
         */
        private void setTransfer(Transaction.Transfer value) {
            value.getClass();
            transactionOneof_ = value;
            transactionOneofCase_ = 1;
        }
        /**
         * <code>Transaction.Transfer transfer = 1;</code>
         */
        @SuppressWarnings("ReferenceEquality")
        private void mergeTransfer(Transaction.Transfer value) {
            value.getClass();
            if (transactionOneofCase_ == 1 &&
                    transactionOneof_ != Transaction.Transfer.getDefaultInstance()) {
                transactionOneof_ = Transaction.Transfer.newBuilder((Transaction.Transfer) transactionOneof_)
                        .mergeFrom(value).buildPartial();
            } else {
                transactionOneof_ = value;
            }
            transactionOneofCase_ = 1;
        }
        /**
         * <code>Transaction.Transfer transfer = 1;</code>
         */
        private void clearTransfer() {
            if (transactionOneofCase_ == 1) {
                transactionOneofCase_ = 0;
                transactionOneof_ = null;
            }
        }

        public static Transaction parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static Transaction parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Transaction parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static Transaction parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Transaction parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static Transaction parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Transaction parseFrom(java.io.InputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static Transaction parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Transaction parseDelimitedFrom(java.io.InputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static Transaction parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Transaction parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static Transaction parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }
        public static Builder newBuilder(Transaction prototype) {
            return DEFAULT_INSTANCE.createBuilder(prototype);
        }

        /**
         * Protobuf type {@code Transaction}
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        Transaction, Builder> implements
                TransactionOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            @Override
            public TransactionOneofCase getTransactionOneofCase() {
                return instance.getTransactionOneofCase();
            }

            public Builder clearTransactionOneof() {
                copyOnWrite();
                instance.clearTransactionOneof();
                return this;
            }


            /**
             * <code>Transaction.Transfer transfer = 1;</code>
             */
            @Override
            public boolean hasTransfer() {
                return instance.hasTransfer();
            }
            /**
             * <code>Transaction.Transfer transfer = 1;</code>
             */
            @Override
            public Transaction.Transfer getTransfer() {
                return instance.getTransfer();
            }
            /**
             * <code>Transaction.Transfer transfer = 1;</code>
             */
            public Builder setTransfer(Transaction.Transfer value) {
                copyOnWrite();
                instance.setTransfer(value);
                return this;
            }
            /**
             * <code>Transaction.Transfer transfer = 1;</code>
             */
            public Builder setTransfer(
                    Transaction.Transfer.Builder builderForValue) {
                copyOnWrite();
                instance.setTransfer(builderForValue.build());
                return this;
            }
            /**
             * <code>Transaction.Transfer transfer = 1;</code>
             */
            public Builder mergeTransfer(Transaction.Transfer value) {
                copyOnWrite();
                instance.mergeTransfer(value);
                return this;
            }
            /**
             * <code>Transaction.Transfer transfer = 1;</code>
             */
            public Builder clearTransfer() {
                copyOnWrite();
                instance.clearTransfer();
                return this;
            }
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Transaction();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    // Oneof value and case fields, then the message class of each oneof member
                    Object[] objects = new Object[] {"transactionOneof_", "transactionOneofCase_", Transfer.class};
                    return com.google.protobuf.GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE,
                            "\0\u0001\u0001\0\u0001\u0001\u0001\0\0\0\u0001<\0", objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<Transaction> parser = PARSER;
                    if (parser == null) {
                        synchronized (Transaction.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<Transaction>(DEFAULT_INSTANCE);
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


        private static final Transaction DEFAULT_INSTANCE;
        static {
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = new Transaction();
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                    Transaction.class, DEFAULT_INSTANCE);
        }

        public static Transaction getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<Transaction> PARSER;

        public static com.google.protobuf.Parser<Transaction> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
