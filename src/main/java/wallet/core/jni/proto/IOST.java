package wallet.core.jni.proto;

public final class IOST {
  private IOST() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * Protobuf enum {@code Algorithm}
   */
  public enum Algorithm
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>UNKNOWN = 0;</code>
     */
    UNKNOWN(0),
    /**
     * <code>SECP256K1 = 1;</code>
     */
    SECP256K1(1),
    /**
     * <code>ED25519 = 2;</code>
     */
    ED25519(2),
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>UNKNOWN = 0;</code>
     */
    public static final int UNKNOWN_VALUE = 0;
    /**
     * <code>SECP256K1 = 1;</code>
     */
    public static final int SECP256K1_VALUE = 1;
    /**
     * <code>ED25519 = 2;</code>
     */
    public static final int ED25519_VALUE = 2;


    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static Algorithm valueOf(int value) {
      return forNumber(value);
    }

    public static Algorithm forNumber(int value) {
      switch (value) {
        case 0: return UNKNOWN;
        case 1: return SECP256K1;
        case 2: return ED25519;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<Algorithm>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        Algorithm> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Algorithm>() {
            public Algorithm findValueByNumber(int number) {
              return Algorithm.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return AlgorithmVerifier.INSTANCE;
    }

    private static final class AlgorithmVerifier implements 
         com.google.protobuf.Internal.EnumVerifier {
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new AlgorithmVerifier();
      @java.lang.Override
      public boolean isInRange(int number) {
        return Algorithm.forNumber(number) != null;
      }
    };

    private final int value;

    private Algorithm(int value) {
      this.value = value;
    }

  }

  /**
   * Protobuf type {@code SigningInput}
   */
  public static final class SigningInput extends
      com.google.protobuf.GeneratedMessageLite<
          SigningInput, SigningInput.Builder> implements
      SigningInputOrBuilder {
    private SigningInput() {
      transferDestination_ = "";
      transferAmount_ = "";
      transferMemo_ = "";
    }
    public static final int ACCOUNT_FIELD_NUMBER = 1;
    private AccountInfo account_;
    /**
     * <code>AccountInfo account = 1;</code>
     */
    public boolean hasAccount() {
      return account_ != null;
    }
    /**
     * <code>AccountInfo account = 1;</code>
     */
    public AccountInfo getAccount() {
      return account_ == null ? AccountInfo.getDefaultInstance() : account_;
    }
    /**
     * <code>AccountInfo account = 1;</code>
     */
    private void setAccount(AccountInfo value) {
      value.getClass();
  account_ = value;
      
      }
    /**
     * <code>AccountInfo account = 1;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeAccount(AccountInfo value) {
      value.getClass();
  if (account_ != null &&
          account_ != AccountInfo.getDefaultInstance()) {
        account_ =
          AccountInfo.newBuilder(account_).mergeFrom(value).buildPartial();
      } else {
        account_ = value;
      }
      
    }
    /**
     * <code>AccountInfo account = 1;</code>
     */
    private void clearAccount() {  account_ = null;
      
    }

    public static final int TRANSACTION_TEMPLATE_FIELD_NUMBER = 2;
    private Transaction transactionTemplate_;
    /**
     * <code>Transaction transaction_template = 2;</code>
     */
    public boolean hasTransactionTemplate() {
      return transactionTemplate_ != null;
    }
    /**
     * <code>Transaction transaction_template = 2;</code>
     */
    public Transaction getTransactionTemplate() {
      return transactionTemplate_ == null ? Transaction.getDefaultInstance() : transactionTemplate_;
    }
    /**
     * <code>Transaction transaction_template = 2;</code>
     */
    private void setTransactionTemplate(Transaction value) {
      value.getClass();
  transactionTemplate_ = value;
      
      }
    /**
     * <code>Transaction transaction_template = 2;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeTransactionTemplate(Transaction value) {
      value.getClass();
  if (transactionTemplate_ != null &&
          transactionTemplate_ != Transaction.getDefaultInstance()) {
        transactionTemplate_ =
          Transaction.newBuilder(transactionTemplate_).mergeFrom(value).buildPartial();
      } else {
        transactionTemplate_ = value;
      }
      
    }
    /**
     * <code>Transaction transaction_template = 2;</code>
     */
    private void clearTransactionTemplate() {  transactionTemplate_ = null;
      
    }

    public static final int TRANSFER_DESTINATION_FIELD_NUMBER = 3;
    private String transferDestination_;
    /**
     * <code>string transfer_destination = 3;</code>
     */
    public String getTransferDestination() {
      return transferDestination_;
    }
    /**
     * <code>string transfer_destination = 3;</code>
     */
    public com.google.protobuf.ByteString
        getTransferDestinationBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(transferDestination_);
    }
    /**
     * <code>string transfer_destination = 3;</code>
     */
    private void setTransferDestination(
        String value) {
      value.getClass();
  transferDestination_ = value;
      
      }
    /**
     * <code>string transfer_destination = 3;</code>
     */
    private void clearTransferDestination() {
      
      transferDestination_ = getDefaultInstance().getTransferDestination();
    }
    /**
     * <code>string transfer_destination = 3;</code>
     */
    private void setTransferDestinationBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      transferDestination_ = value.toStringUtf8();
      
    }

    public static final int TRANSFER_AMOUNT_FIELD_NUMBER = 4;
    private String transferAmount_;
    /**
     * <code>string transfer_amount = 4;</code>
     */
    public String getTransferAmount() {
      return transferAmount_;
    }
    /**
     * <code>string transfer_amount = 4;</code>
     */
    public com.google.protobuf.ByteString
        getTransferAmountBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(transferAmount_);
    }
    /**
     * <code>string transfer_amount = 4;</code>
     */
    private void setTransferAmount(
        String value) {
      value.getClass();
  transferAmount_ = value;
      
      }
    /**
     * <code>string transfer_amount = 4;</code>
     */
    private void clearTransferAmount() {
      
      transferAmount_ = getDefaultInstance().getTransferAmount();
    }
    /**
     * <code>string transfer_amount = 4;</code>
     */
    private void setTransferAmountBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      transferAmount_ = value.toStringUtf8();
      
    }

    public static final int TRANSFER_MEMO_FIELD_NUMBER = 5;
    private String transferMemo_;
    /**
     * <code>string transfer_memo = 5;</code>
     */
    public String getTransferMemo() {
      return transferMemo_;
    }
    /**
     * <code>string transfer_memo = 5;</code>
     */
    public com.google.protobuf.ByteString
        getTransferMemoBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(transferMemo_);
    }
    /**
     * <code>string transfer_memo = 5;</code>
     */
    private void setTransferMemo(
        String value) {
      value.getClass();
  transferMemo_ = value;
      
      }
    /**
     * <code>string transfer_memo = 5;</code>
     */
    private void clearTransferMemo() {
      
      transferMemo_ = getDefaultInstance().getTransferMemo();
    }
    /**
     * <code>string transfer_memo = 5;</code>
     */
    private void setTransferMemoBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      transferMemo_ = value.toStringUtf8();
      
    }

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
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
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
       * <code>AccountInfo account = 1;</code>
       */
      public boolean hasAccount() {
        return instance.hasAccount();
      }
      /**
       * <code>AccountInfo account = 1;</code>
       */
      public AccountInfo getAccount() {
        return instance.getAccount();
      }
      /**
       * <code>AccountInfo account = 1;</code>
       */
      public Builder setAccount(AccountInfo value) {
        copyOnWrite();
        instance.setAccount(value);
        return this;
        }
      /**
       * <code>AccountInfo account = 1;</code>
       */
      public Builder setAccount(
          AccountInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setAccount(builderForValue.build());
        return this;
      }
      /**
       * <code>AccountInfo account = 1;</code>
       */
      public Builder mergeAccount(AccountInfo value) {
        copyOnWrite();
        instance.mergeAccount(value);
        return this;
      }
      /**
       * <code>AccountInfo account = 1;</code>
       */
      public Builder clearAccount() { copyOnWrite();
        instance.clearAccount();
        return this;
      }

      /**
       * <code>Transaction transaction_template = 2;</code>
       */
      public boolean hasTransactionTemplate() {
        return instance.hasTransactionTemplate();
      }
      /**
       * <code>Transaction transaction_template = 2;</code>
       */
      public Transaction getTransactionTemplate() {
        return instance.getTransactionTemplate();
      }
      /**
       * <code>Transaction transaction_template = 2;</code>
       */
      public Builder setTransactionTemplate(Transaction value) {
        copyOnWrite();
        instance.setTransactionTemplate(value);
        return this;
        }
      /**
       * <code>Transaction transaction_template = 2;</code>
       */
      public Builder setTransactionTemplate(
          Transaction.Builder builderForValue) {
        copyOnWrite();
        instance.setTransactionTemplate(builderForValue.build());
        return this;
      }
      /**
       * <code>Transaction transaction_template = 2;</code>
       */
      public Builder mergeTransactionTemplate(Transaction value) {
        copyOnWrite();
        instance.mergeTransactionTemplate(value);
        return this;
      }
      /**
       * <code>Transaction transaction_template = 2;</code>
       */
      public Builder clearTransactionTemplate() { copyOnWrite();
        instance.clearTransactionTemplate();
        return this;
      }

      /**
       * <code>string transfer_destination = 3;</code>
       */
      public String getTransferDestination() {
        return instance.getTransferDestination();
      }
      /**
       * <code>string transfer_destination = 3;</code>
       */
      public com.google.protobuf.ByteString
          getTransferDestinationBytes() {
        return instance.getTransferDestinationBytes();
      }
      /**
       * <code>string transfer_destination = 3;</code>
       */
      public Builder setTransferDestination(
          String value) {
        copyOnWrite();
        instance.setTransferDestination(value);
        return this;
      }
      /**
       * <code>string transfer_destination = 3;</code>
       */
      public Builder clearTransferDestination() {
        copyOnWrite();
        instance.clearTransferDestination();
        return this;
      }
      /**
       * <code>string transfer_destination = 3;</code>
       */
      public Builder setTransferDestinationBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setTransferDestinationBytes(value);
        return this;
      }

      /**
       * <code>string transfer_amount = 4;</code>
       */
      public String getTransferAmount() {
        return instance.getTransferAmount();
      }
      /**
       * <code>string transfer_amount = 4;</code>
       */
      public com.google.protobuf.ByteString
          getTransferAmountBytes() {
        return instance.getTransferAmountBytes();
      }
      /**
       * <code>string transfer_amount = 4;</code>
       */
      public Builder setTransferAmount(
          String value) {
        copyOnWrite();
        instance.setTransferAmount(value);
        return this;
      }
      /**
       * <code>string transfer_amount = 4;</code>
       */
      public Builder clearTransferAmount() {
        copyOnWrite();
        instance.clearTransferAmount();
        return this;
      }
      /**
       * <code>string transfer_amount = 4;</code>
       */
      public Builder setTransferAmountBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setTransferAmountBytes(value);
        return this;
      }

      /**
       * <code>string transfer_memo = 5;</code>
       */
      public String getTransferMemo() {
        return instance.getTransferMemo();
      }
      /**
       * <code>string transfer_memo = 5;</code>
       */
      public com.google.protobuf.ByteString
          getTransferMemoBytes() {
        return instance.getTransferMemoBytes();
      }
      /**
       * <code>string transfer_memo = 5;</code>
       */
      public Builder setTransferMemo(
          String value) {
        copyOnWrite();
        instance.setTransferMemo(value);
        return this;
      }
      /**
       * <code>string transfer_memo = 5;</code>
       */
      public Builder clearTransferMemo() {
        copyOnWrite();
        instance.clearTransferMemo();
        return this;
      }
      /**
       * <code>string transfer_memo = 5;</code>
       */
      public Builder setTransferMemoBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setTransferMemoBytes(value);
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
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
              "account_",
              "transactionTemplate_",
              "transferDestination_",
              "transferAmount_",
              "transferMemo_",
            };
            String info =
                "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\t\u0002\t" +
                "\u0003\u0208\u0004\u0208\u0005\u0208";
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
      // New instances are implicitly immutable so no need to make
      // immutable.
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

  public interface SigningInputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>AccountInfo account = 1;</code>
     */
    boolean hasAccount();
    /**
     * <code>AccountInfo account = 1;</code>
     */
    AccountInfo getAccount();

    /**
     * <code>Transaction transaction_template = 2;</code>
     */
    boolean hasTransactionTemplate();
    /**
     * <code>Transaction transaction_template = 2;</code>
     */
    Transaction getTransactionTemplate();

    /**
     * <code>string transfer_destination = 3;</code>
     */
    String getTransferDestination();
    /**
     * <code>string transfer_destination = 3;</code>
     */
    com.google.protobuf.ByteString
        getTransferDestinationBytes();

    /**
     * <code>string transfer_amount = 4;</code>
     */
    String getTransferAmount();
    /**
     * <code>string transfer_amount = 4;</code>
     */
    com.google.protobuf.ByteString
        getTransferAmountBytes();

    /**
     * <code>string transfer_memo = 5;</code>
     */
    String getTransferMemo();
    /**
     * <code>string transfer_memo = 5;</code>
     */
    com.google.protobuf.ByteString
        getTransferMemoBytes();

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    @java.lang.Override
    boolean isInitialized();
  }
  /**
   * Protobuf type {@code SigningOutput}
   */
  public static final class SigningOutput extends
      com.google.protobuf.GeneratedMessageLite<
          SigningOutput, SigningOutput.Builder> implements
      SigningOutputOrBuilder {
    private SigningOutput() {
      encoded_ = com.google.protobuf.ByteString.EMPTY;
      errorMessage_ = "";
    }
    public static final int TRANSACTION_FIELD_NUMBER = 1;
    private Transaction transaction_;
    /**
     * <code>Transaction transaction = 1;</code>
     */
    public boolean hasTransaction() {
      return transaction_ != null;
    }
    /**
     * <code>Transaction transaction = 1;</code>
     */
    public Transaction getTransaction() {
      return transaction_ == null ? Transaction.getDefaultInstance() : transaction_;
    }
    /**
     * <code>Transaction transaction = 1;</code>
     */
    private void setTransaction(Transaction value) {
      value.getClass();
  transaction_ = value;
      
      }
    /**
     * <code>Transaction transaction = 1;</code>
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
     * <code>Transaction transaction = 1;</code>
     */
    private void clearTransaction() {  transaction_ = null;
      
    }

    public static final int ENCODED_FIELD_NUMBER = 2;
    private com.google.protobuf.ByteString encoded_;
    /**
     * <code>bytes encoded = 2;</code>
     */
    public com.google.protobuf.ByteString getEncoded() {
      return encoded_;
    }
    /**
     * <code>bytes encoded = 2;</code>
     */
    private void setEncoded(com.google.protobuf.ByteString value) {
      value.getClass();
  encoded_ = value;
      
      }
    /**
     * <code>bytes encoded = 2;</code>
     */
    private void clearEncoded() {
      
      encoded_ = getDefaultInstance().getEncoded();
    }

    public static final int ERROR_FIELD_NUMBER = 3;
    private int error_;
    /**
     * <code>Common.SigningError error = 3;</code>
     */
    public int getErrorValue() {
      return error_;
    }
    /**
     * <code>Common.SigningError error = 3;</code>
     */
    public Common.SigningError getError() {
      Common.SigningError result = Common.SigningError.forNumber(error_);
      return result == null ? Common.SigningError.UNRECOGNIZED : result;
    }
    /**
     * <code>Common.SigningError error = 3;</code>
     */
    private void setErrorValue(int value) {
        error_ = value;
    }
    /**
     * <code>Common.SigningError error = 3;</code>
     */
    private void setError(Common.SigningError value) {
      error_ = value.getNumber();
      
    }
    /**
     * <code>Common.SigningError error = 3;</code>
     */
    private void clearError() {
      
      error_ = 0;
    }

    public static final int ERROR_MESSAGE_FIELD_NUMBER = 4;
    private String errorMessage_;
    /**
     * <code>string error_message = 4;</code>
     */
    public String getErrorMessage() {
      return errorMessage_;
    }
    /**
     * <code>string error_message = 4;</code>
     */
    public com.google.protobuf.ByteString
        getErrorMessageBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(errorMessage_);
    }
    /**
     * <code>string error_message = 4;</code>
     */
    private void setErrorMessage(
        String value) {
      value.getClass();
  errorMessage_ = value;
      
      }
    /**
     * <code>string error_message = 4;</code>
     */
    private void clearErrorMessage() {
      
      errorMessage_ = getDefaultInstance().getErrorMessage();
    }
    /**
     * <code>string error_message = 4;</code>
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
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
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
       * <code>Transaction transaction = 1;</code>
       */
      public boolean hasTransaction() {
        return instance.hasTransaction();
      }
      /**
       * <code>Transaction transaction = 1;</code>
       */
      public Transaction getTransaction() {
        return instance.getTransaction();
      }
      /**
       * <code>Transaction transaction = 1;</code>
       */
      public Builder setTransaction(Transaction value) {
        copyOnWrite();
        instance.setTransaction(value);
        return this;
        }
      /**
       * <code>Transaction transaction = 1;</code>
       */
      public Builder setTransaction(
          Transaction.Builder builderForValue) {
        copyOnWrite();
        instance.setTransaction(builderForValue.build());
        return this;
      }
      /**
       * <code>Transaction transaction = 1;</code>
       */
      public Builder mergeTransaction(Transaction value) {
        copyOnWrite();
        instance.mergeTransaction(value);
        return this;
      }
      /**
       * <code>Transaction transaction = 1;</code>
       */
      public Builder clearTransaction() { copyOnWrite();
        instance.clearTransaction();
        return this;
      }

      /**
       * <code>bytes encoded = 2;</code>
       */
      public com.google.protobuf.ByteString getEncoded() {
        return instance.getEncoded();
      }
      /**
       * <code>bytes encoded = 2;</code>
       */
      public Builder setEncoded(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setEncoded(value);
        return this;
      }
      /**
       * <code>bytes encoded = 2;</code>
       */
      public Builder clearEncoded() {
        copyOnWrite();
        instance.clearEncoded();
        return this;
      }

      /**
       * <code>Common.SigningError error = 3;</code>
       */
      public int getErrorValue() {
        return instance.getErrorValue();
      }
      /**
       * <code>Common.SigningError error = 3;</code>
       */
      public Builder setErrorValue(int value) {
        copyOnWrite();
        instance.setErrorValue(value);
        return this;
      }
      /**
       * <code>Common.SigningError error = 3;</code>
       */
      public Common.SigningError getError() {
        return instance.getError();
      }
      /**
       * <code>Common.SigningError error = 3;</code>
       */
      public Builder setError(Common.SigningError value) {
        copyOnWrite();
        instance.setError(value);
        return this;
      }
      /**
       * <code>Common.SigningError error = 3;</code>
       */
      public Builder clearError() {
        copyOnWrite();
        instance.clearError();
        return this;
      }

      /**
       * <code>string error_message = 4;</code>
       */
      public String getErrorMessage() {
        return instance.getErrorMessage();
      }
      /**
       * <code>string error_message = 4;</code>
       */
      public com.google.protobuf.ByteString
          getErrorMessageBytes() {
        return instance.getErrorMessageBytes();
      }
      /**
       * <code>string error_message = 4;</code>
       */
      public Builder setErrorMessage(
          String value) {
        copyOnWrite();
        instance.setErrorMessage(value);
        return this;
      }
      /**
       * <code>string error_message = 4;</code>
       */
      public Builder clearErrorMessage() {
        copyOnWrite();
        instance.clearErrorMessage();
        return this;
      }
      /**
       * <code>string error_message = 4;</code>
       */
      public Builder setErrorMessageBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setErrorMessageBytes(value);
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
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
              "transaction_",
              "encoded_",
              "error_",
              "errorMessage_",
            };
            String info =
                "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\t\u0002\n" +
                "\u0003\f\u0004\u0208";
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
      // New instances are implicitly immutable so no need to make
      // immutable.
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

  public interface SigningOutputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>Transaction transaction = 1;</code>
     */
    boolean hasTransaction();
    /**
     * <code>Transaction transaction = 1;</code>
     */
    Transaction getTransaction();

    /**
     * <code>bytes encoded = 2;</code>
     */
    com.google.protobuf.ByteString getEncoded();

    /**
     * <code>Common.SigningError error = 3;</code>
     */
    int getErrorValue();
    /**
     * <code>Common.SigningError error = 3;</code>
     */
    Common.SigningError getError();

    /**
     * <code>string error_message = 4;</code>
     */
    String getErrorMessage();
    /**
     * <code>string error_message = 4;</code>
     */
    com.google.protobuf.ByteString
        getErrorMessageBytes();

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    @java.lang.Override
    boolean isInitialized();
  }
  /**
   * Protobuf type {@code AccountInfo}
   */
  public static final class AccountInfo extends
      com.google.protobuf.GeneratedMessageLite<
          AccountInfo, AccountInfo.Builder> implements
      AccountInfoOrBuilder {
    private AccountInfo() {
      name_ = "";
      activeKey_ = com.google.protobuf.ByteString.EMPTY;
      ownerKey_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int NAME_FIELD_NUMBER = 1;
    private String name_;
    /**
     * <code>string name = 1;</code>
     */
    public String getName() {
      return name_;
    }
    /**
     * <code>string name = 1;</code>
     */
    public com.google.protobuf.ByteString
        getNameBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(name_);
    }
    /**
     * <code>string name = 1;</code>
     */
    private void setName(
        String value) {
      value.getClass();
  name_ = value;
      
      }
    /**
     * <code>string name = 1;</code>
     */
    private void clearName() {
      
      name_ = getDefaultInstance().getName();
    }
    /**
     * <code>string name = 1;</code>
     */
    private void setNameBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      name_ = value.toStringUtf8();
      
    }

    public static final int ACTIVE_KEY_FIELD_NUMBER = 2;
    private com.google.protobuf.ByteString activeKey_;
    /**
     * <code>bytes active_key = 2;</code>
     */
    public com.google.protobuf.ByteString getActiveKey() {
      return activeKey_;
    }
    /**
     * <code>bytes active_key = 2;</code>
     */
    private void setActiveKey(com.google.protobuf.ByteString value) {
      value.getClass();
  activeKey_ = value;
      
      }
    /**
     * <code>bytes active_key = 2;</code>
     */
    private void clearActiveKey() {
      
      activeKey_ = getDefaultInstance().getActiveKey();
    }

    public static final int OWNER_KEY_FIELD_NUMBER = 3;
    private com.google.protobuf.ByteString ownerKey_;
    /**
     * <code>bytes owner_key = 3;</code>
     */
    public com.google.protobuf.ByteString getOwnerKey() {
      return ownerKey_;
    }
    /**
     * <code>bytes owner_key = 3;</code>
     */
    private void setOwnerKey(com.google.protobuf.ByteString value) {
      value.getClass();
  ownerKey_ = value;
      
      }
    /**
     * <code>bytes owner_key = 3;</code>
     */
    private void clearOwnerKey() {
      
      ownerKey_ = getDefaultInstance().getOwnerKey();
    }

    public static AccountInfo parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static AccountInfo parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AccountInfo parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static AccountInfo parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AccountInfo parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static AccountInfo parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AccountInfo parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static AccountInfo parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AccountInfo parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static AccountInfo parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AccountInfo parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static AccountInfo parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(AccountInfo prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code AccountInfo}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          AccountInfo, Builder> implements
        AccountInfoOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>string name = 1;</code>
       */
      public String getName() {
        return instance.getName();
      }
      /**
       * <code>string name = 1;</code>
       */
      public com.google.protobuf.ByteString
          getNameBytes() {
        return instance.getNameBytes();
      }
      /**
       * <code>string name = 1;</code>
       */
      public Builder setName(
          String value) {
        copyOnWrite();
        instance.setName(value);
        return this;
      }
      /**
       * <code>string name = 1;</code>
       */
      public Builder clearName() {
        copyOnWrite();
        instance.clearName();
        return this;
      }
      /**
       * <code>string name = 1;</code>
       */
      public Builder setNameBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setNameBytes(value);
        return this;
      }

      /**
       * <code>bytes active_key = 2;</code>
       */
      public com.google.protobuf.ByteString getActiveKey() {
        return instance.getActiveKey();
      }
      /**
       * <code>bytes active_key = 2;</code>
       */
      public Builder setActiveKey(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setActiveKey(value);
        return this;
      }
      /**
       * <code>bytes active_key = 2;</code>
       */
      public Builder clearActiveKey() {
        copyOnWrite();
        instance.clearActiveKey();
        return this;
      }

      /**
       * <code>bytes owner_key = 3;</code>
       */
      public com.google.protobuf.ByteString getOwnerKey() {
        return instance.getOwnerKey();
      }
      /**
       * <code>bytes owner_key = 3;</code>
       */
      public Builder setOwnerKey(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setOwnerKey(value);
        return this;
      }
      /**
       * <code>bytes owner_key = 3;</code>
       */
      public Builder clearOwnerKey() {
        copyOnWrite();
        instance.clearOwnerKey();
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new AccountInfo();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "name_",
              "activeKey_",
              "ownerKey_",
            };
            String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0208\u0002" +
                "\n\u0003\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<AccountInfo> parser = PARSER;
          if (parser == null) {
            synchronized (AccountInfo.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<AccountInfo>(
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


    private static final AccountInfo DEFAULT_INSTANCE;
    static {
      AccountInfo defaultInstance = new AccountInfo();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        AccountInfo.class, defaultInstance);
    }

    public static AccountInfo getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<AccountInfo> PARSER;

    public static com.google.protobuf.Parser<AccountInfo> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface AccountInfoOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string name = 1;</code>
     */
    String getName();
    /**
     * <code>string name = 1;</code>
     */
    com.google.protobuf.ByteString
        getNameBytes();

    /**
     * <code>bytes active_key = 2;</code>
     */
    com.google.protobuf.ByteString getActiveKey();

    /**
     * <code>bytes owner_key = 3;</code>
     */
    com.google.protobuf.ByteString getOwnerKey();

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    @java.lang.Override
    boolean isInitialized();
  }
  /**
   * Protobuf type {@code Transaction}
   */
  public static final class Transaction extends
      com.google.protobuf.GeneratedMessageLite<
          Transaction, Transaction.Builder> implements
      TransactionOrBuilder {
    private Transaction() {
      actions_ = emptyProtobufList();
      amountLimit_ = emptyProtobufList();
      signers_ = emptyProtobufList();
      signatures_ = emptyProtobufList();
      publisher_ = "";
      publisherSigs_ = emptyProtobufList();
    }
    public static final int TIME_FIELD_NUMBER = 1;
    private long time_;
    /**
     * <code>int64 time = 1;</code>
     */
    public long getTime() {
      return time_;
    }
    /**
     * <code>int64 time = 1;</code>
     */
    private void setTime(long value) {
      
      time_ = value;
    }
    /**
     * <code>int64 time = 1;</code>
     */
    private void clearTime() {
      
      time_ = 0L;
    }

    public static final int EXPIRATION_FIELD_NUMBER = 2;
    private long expiration_;
    /**
     * <code>int64 expiration = 2;</code>
     */
    public long getExpiration() {
      return expiration_;
    }
    /**
     * <code>int64 expiration = 2;</code>
     */
    private void setExpiration(long value) {
      
      expiration_ = value;
    }
    /**
     * <code>int64 expiration = 2;</code>
     */
    private void clearExpiration() {
      
      expiration_ = 0L;
    }

    public static final int GAS_RATIO_FIELD_NUMBER = 3;
    private double gasRatio_;
    /**
     * <code>double gas_ratio = 3;</code>
     */
    public double getGasRatio() {
      return gasRatio_;
    }
    /**
     * <code>double gas_ratio = 3;</code>
     */
    private void setGasRatio(double value) {
      
      gasRatio_ = value;
    }
    /**
     * <code>double gas_ratio = 3;</code>
     */
    private void clearGasRatio() {
      
      gasRatio_ = 0D;
    }

    public static final int GAS_LIMIT_FIELD_NUMBER = 4;
    private double gasLimit_;
    /**
     * <code>double gas_limit = 4;</code>
     */
    public double getGasLimit() {
      return gasLimit_;
    }
    /**
     * <code>double gas_limit = 4;</code>
     */
    private void setGasLimit(double value) {
      
      gasLimit_ = value;
    }
    /**
     * <code>double gas_limit = 4;</code>
     */
    private void clearGasLimit() {
      
      gasLimit_ = 0D;
    }

    public static final int DELAY_FIELD_NUMBER = 5;
    private long delay_;
    /**
     * <code>int64 delay = 5;</code>
     */
    public long getDelay() {
      return delay_;
    }
    /**
     * <code>int64 delay = 5;</code>
     */
    private void setDelay(long value) {
      
      delay_ = value;
    }
    /**
     * <code>int64 delay = 5;</code>
     */
    private void clearDelay() {
      
      delay_ = 0L;
    }

    public static final int CHAIN_ID_FIELD_NUMBER = 6;
    private int chainId_;
    /**
     * <code>uint32 chain_id = 6;</code>
     */
    public int getChainId() {
      return chainId_;
    }
    /**
     * <code>uint32 chain_id = 6;</code>
     */
    private void setChainId(int value) {
      
      chainId_ = value;
    }
    /**
     * <code>uint32 chain_id = 6;</code>
     */
    private void clearChainId() {
      
      chainId_ = 0;
    }

    public static final int ACTIONS_FIELD_NUMBER = 7;
    private com.google.protobuf.Internal.ProtobufList<Action> actions_;
    /**
     * <code>repeated Action actions = 7;</code>
     */
    public java.util.List<Action> getActionsList() {
      return actions_;
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    public java.util.List<? extends ActionOrBuilder>
        getActionsOrBuilderList() {
      return actions_;
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    public int getActionsCount() {
      return actions_.size();
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    public Action getActions(int index) {
      return actions_.get(index);
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    public ActionOrBuilder getActionsOrBuilder(
        int index) {
      return actions_.get(index);
    }
    private void ensureActionsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<Action> tmp = actions_;
      if (!tmp.isModifiable()) {
        actions_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <code>repeated Action actions = 7;</code>
     */
    private void setActions(
        int index, Action value) {
      value.getClass();
  ensureActionsIsMutable();
      actions_.set(index, value);
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    private void addActions(Action value) {
      value.getClass();
  ensureActionsIsMutable();
      actions_.add(value);
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    private void addActions(
        int index, Action value) {
      value.getClass();
  ensureActionsIsMutable();
      actions_.add(index, value);
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    private void addAllActions(
        Iterable<? extends Action> values) {
      ensureActionsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, actions_);
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    private void clearActions() {
      actions_ = emptyProtobufList();
    }
    /**
     * <code>repeated Action actions = 7;</code>
     */
    private void removeActions(int index) {
      ensureActionsIsMutable();
      actions_.remove(index);
    }

    public static final int AMOUNT_LIMIT_FIELD_NUMBER = 8;
    private com.google.protobuf.Internal.ProtobufList<AmountLimit> amountLimit_;
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    public java.util.List<AmountLimit> getAmountLimitList() {
      return amountLimit_;
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    public java.util.List<? extends AmountLimitOrBuilder>
        getAmountLimitOrBuilderList() {
      return amountLimit_;
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    public int getAmountLimitCount() {
      return amountLimit_.size();
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    public AmountLimit getAmountLimit(int index) {
      return amountLimit_.get(index);
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    public AmountLimitOrBuilder getAmountLimitOrBuilder(
        int index) {
      return amountLimit_.get(index);
    }
    private void ensureAmountLimitIsMutable() {
      com.google.protobuf.Internal.ProtobufList<AmountLimit> tmp = amountLimit_;
      if (!tmp.isModifiable()) {
        amountLimit_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    private void setAmountLimit(
        int index, AmountLimit value) {
      value.getClass();
  ensureAmountLimitIsMutable();
      amountLimit_.set(index, value);
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    private void addAmountLimit(AmountLimit value) {
      value.getClass();
  ensureAmountLimitIsMutable();
      amountLimit_.add(value);
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    private void addAmountLimit(
        int index, AmountLimit value) {
      value.getClass();
  ensureAmountLimitIsMutable();
      amountLimit_.add(index, value);
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    private void addAllAmountLimit(
        Iterable<? extends AmountLimit> values) {
      ensureAmountLimitIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, amountLimit_);
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    private void clearAmountLimit() {
      amountLimit_ = emptyProtobufList();
    }
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    private void removeAmountLimit(int index) {
      ensureAmountLimitIsMutable();
      amountLimit_.remove(index);
    }

    public static final int SIGNERS_FIELD_NUMBER = 9;
    private com.google.protobuf.Internal.ProtobufList<String> signers_;
    /**
     * <code>repeated string signers = 9;</code>
     */
    public java.util.List<String>
        getSignersList() {
      return signers_;
    }
    /**
     * <code>repeated string signers = 9;</code>
     */
    public int getSignersCount() {
      return signers_.size();
    }
    /**
     * <code>repeated string signers = 9;</code>
     */
    public String getSigners(int index) {
      return signers_.get(index);
    }
    /**
     * <code>repeated string signers = 9;</code>
     */
    public com.google.protobuf.ByteString
        getSignersBytes(int index) {
      return com.google.protobuf.ByteString.copyFromUtf8(
          signers_.get(index));
    }
    private void ensureSignersIsMutable() {
      com.google.protobuf.Internal.ProtobufList<String> tmp = signers_;
      if (!tmp.isModifiable()) {
        signers_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <code>repeated string signers = 9;</code>
     */
    private void setSigners(
        int index, String value) {
      value.getClass();
  ensureSignersIsMutable();
      signers_.set(index, value);
    }
    /**
     * <code>repeated string signers = 9;</code>
     */
    private void addSigners(
        String value) {
      value.getClass();
  ensureSignersIsMutable();
      signers_.add(value);
    }
    /**
     * <code>repeated string signers = 9;</code>
     */
    private void addAllSigners(
        Iterable<String> values) {
      ensureSignersIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, signers_);
    }
    /**
     * <code>repeated string signers = 9;</code>
     */
    private void clearSigners() {
      signers_ = emptyProtobufList();
    }
    /**
     * <code>repeated string signers = 9;</code>
     */
    private void addSignersBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      ensureSignersIsMutable();
      signers_.add(value.toStringUtf8());
    }

    public static final int SIGNATURES_FIELD_NUMBER = 10;
    private com.google.protobuf.Internal.ProtobufList<Signature> signatures_;
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    public java.util.List<Signature> getSignaturesList() {
      return signatures_;
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    public java.util.List<? extends SignatureOrBuilder>
        getSignaturesOrBuilderList() {
      return signatures_;
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    public int getSignaturesCount() {
      return signatures_.size();
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    public Signature getSignatures(int index) {
      return signatures_.get(index);
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    public SignatureOrBuilder getSignaturesOrBuilder(
        int index) {
      return signatures_.get(index);
    }
    private void ensureSignaturesIsMutable() {
      com.google.protobuf.Internal.ProtobufList<Signature> tmp = signatures_;
      if (!tmp.isModifiable()) {
        signatures_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    private void setSignatures(
        int index, Signature value) {
      value.getClass();
  ensureSignaturesIsMutable();
      signatures_.set(index, value);
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    private void addSignatures(Signature value) {
      value.getClass();
  ensureSignaturesIsMutable();
      signatures_.add(value);
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    private void addSignatures(
        int index, Signature value) {
      value.getClass();
  ensureSignaturesIsMutable();
      signatures_.add(index, value);
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    private void addAllSignatures(
        Iterable<? extends Signature> values) {
      ensureSignaturesIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, signatures_);
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    private void clearSignatures() {
      signatures_ = emptyProtobufList();
    }
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    private void removeSignatures(int index) {
      ensureSignaturesIsMutable();
      signatures_.remove(index);
    }

    public static final int PUBLISHER_FIELD_NUMBER = 11;
    private String publisher_;
    /**
     * <code>string publisher = 11;</code>
     */
    public String getPublisher() {
      return publisher_;
    }
    /**
     * <code>string publisher = 11;</code>
     */
    public com.google.protobuf.ByteString
        getPublisherBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(publisher_);
    }
    /**
     * <code>string publisher = 11;</code>
     */
    private void setPublisher(
        String value) {
      value.getClass();
  publisher_ = value;
      
      }
    /**
     * <code>string publisher = 11;</code>
     */
    private void clearPublisher() {
      
      publisher_ = getDefaultInstance().getPublisher();
    }
    /**
     * <code>string publisher = 11;</code>
     */
    private void setPublisherBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      publisher_ = value.toStringUtf8();
      
    }

    public static final int PUBLISHER_SIGS_FIELD_NUMBER = 12;
    private com.google.protobuf.Internal.ProtobufList<Signature> publisherSigs_;
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    public java.util.List<Signature> getPublisherSigsList() {
      return publisherSigs_;
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    public java.util.List<? extends SignatureOrBuilder>
        getPublisherSigsOrBuilderList() {
      return publisherSigs_;
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    public int getPublisherSigsCount() {
      return publisherSigs_.size();
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    public Signature getPublisherSigs(int index) {
      return publisherSigs_.get(index);
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    public SignatureOrBuilder getPublisherSigsOrBuilder(
        int index) {
      return publisherSigs_.get(index);
    }
    private void ensurePublisherSigsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<Signature> tmp = publisherSigs_;
      if (!tmp.isModifiable()) {
        publisherSigs_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    private void setPublisherSigs(
        int index, Signature value) {
      value.getClass();
  ensurePublisherSigsIsMutable();
      publisherSigs_.set(index, value);
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    private void addPublisherSigs(Signature value) {
      value.getClass();
  ensurePublisherSigsIsMutable();
      publisherSigs_.add(value);
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    private void addPublisherSigs(
        int index, Signature value) {
      value.getClass();
  ensurePublisherSigsIsMutable();
      publisherSigs_.add(index, value);
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    private void addAllPublisherSigs(
        Iterable<? extends Signature> values) {
      ensurePublisherSigsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, publisherSigs_);
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    private void clearPublisherSigs() {
      publisherSigs_ = emptyProtobufList();
    }
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    private void removePublisherSigs(int index) {
      ensurePublisherSigsIsMutable();
      publisherSigs_.remove(index);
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
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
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


      /**
       * <code>int64 time = 1;</code>
       */
      public long getTime() {
        return instance.getTime();
      }
      /**
       * <code>int64 time = 1;</code>
       */
      public Builder setTime(long value) {
        copyOnWrite();
        instance.setTime(value);
        return this;
      }
      /**
       * <code>int64 time = 1;</code>
       */
      public Builder clearTime() {
        copyOnWrite();
        instance.clearTime();
        return this;
      }

      /**
       * <code>int64 expiration = 2;</code>
       */
      public long getExpiration() {
        return instance.getExpiration();
      }
      /**
       * <code>int64 expiration = 2;</code>
       */
      public Builder setExpiration(long value) {
        copyOnWrite();
        instance.setExpiration(value);
        return this;
      }
      /**
       * <code>int64 expiration = 2;</code>
       */
      public Builder clearExpiration() {
        copyOnWrite();
        instance.clearExpiration();
        return this;
      }

      /**
       * <code>double gas_ratio = 3;</code>
       */
      public double getGasRatio() {
        return instance.getGasRatio();
      }
      /**
       * <code>double gas_ratio = 3;</code>
       */
      public Builder setGasRatio(double value) {
        copyOnWrite();
        instance.setGasRatio(value);
        return this;
      }
      /**
       * <code>double gas_ratio = 3;</code>
       */
      public Builder clearGasRatio() {
        copyOnWrite();
        instance.clearGasRatio();
        return this;
      }

      /**
       * <code>double gas_limit = 4;</code>
       */
      public double getGasLimit() {
        return instance.getGasLimit();
      }
      /**
       * <code>double gas_limit = 4;</code>
       */
      public Builder setGasLimit(double value) {
        copyOnWrite();
        instance.setGasLimit(value);
        return this;
      }
      /**
       * <code>double gas_limit = 4;</code>
       */
      public Builder clearGasLimit() {
        copyOnWrite();
        instance.clearGasLimit();
        return this;
      }

      /**
       * <code>int64 delay = 5;</code>
       */
      public long getDelay() {
        return instance.getDelay();
      }
      /**
       * <code>int64 delay = 5;</code>
       */
      public Builder setDelay(long value) {
        copyOnWrite();
        instance.setDelay(value);
        return this;
      }
      /**
       * <code>int64 delay = 5;</code>
       */
      public Builder clearDelay() {
        copyOnWrite();
        instance.clearDelay();
        return this;
      }

      /**
       * <code>uint32 chain_id = 6;</code>
       */
      public int getChainId() {
        return instance.getChainId();
      }
      /**
       * <code>uint32 chain_id = 6;</code>
       */
      public Builder setChainId(int value) {
        copyOnWrite();
        instance.setChainId(value);
        return this;
      }
      /**
       * <code>uint32 chain_id = 6;</code>
       */
      public Builder clearChainId() {
        copyOnWrite();
        instance.clearChainId();
        return this;
      }

      /**
       * <code>repeated Action actions = 7;</code>
       */
      public java.util.List<Action> getActionsList() {
        return java.util.Collections.unmodifiableList(
            instance.getActionsList());
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public int getActionsCount() {
        return instance.getActionsCount();
      }/**
       * <code>repeated Action actions = 7;</code>
       */
      public Action getActions(int index) {
        return instance.getActions(index);
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder setActions(
          int index, Action value) {
        copyOnWrite();
        instance.setActions(index, value);
        return this;
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder setActions(
          int index, Action.Builder builderForValue) {
        copyOnWrite();
        instance.setActions(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder addActions(Action value) {
        copyOnWrite();
        instance.addActions(value);
        return this;
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder addActions(
          int index, Action value) {
        copyOnWrite();
        instance.addActions(index, value);
        return this;
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder addActions(
          Action.Builder builderForValue) {
        copyOnWrite();
        instance.addActions(builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder addActions(
          int index, Action.Builder builderForValue) {
        copyOnWrite();
        instance.addActions(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder addAllActions(
          Iterable<? extends Action> values) {
        copyOnWrite();
        instance.addAllActions(values);
        return this;
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder clearActions() {
        copyOnWrite();
        instance.clearActions();
        return this;
      }
      /**
       * <code>repeated Action actions = 7;</code>
       */
      public Builder removeActions(int index) {
        copyOnWrite();
        instance.removeActions(index);
        return this;
      }

      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public java.util.List<AmountLimit> getAmountLimitList() {
        return java.util.Collections.unmodifiableList(
            instance.getAmountLimitList());
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public int getAmountLimitCount() {
        return instance.getAmountLimitCount();
      }/**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public AmountLimit getAmountLimit(int index) {
        return instance.getAmountLimit(index);
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder setAmountLimit(
          int index, AmountLimit value) {
        copyOnWrite();
        instance.setAmountLimit(index, value);
        return this;
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder setAmountLimit(
          int index, AmountLimit.Builder builderForValue) {
        copyOnWrite();
        instance.setAmountLimit(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder addAmountLimit(AmountLimit value) {
        copyOnWrite();
        instance.addAmountLimit(value);
        return this;
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder addAmountLimit(
          int index, AmountLimit value) {
        copyOnWrite();
        instance.addAmountLimit(index, value);
        return this;
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder addAmountLimit(
          AmountLimit.Builder builderForValue) {
        copyOnWrite();
        instance.addAmountLimit(builderForValue.build());
        return this;
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder addAmountLimit(
          int index, AmountLimit.Builder builderForValue) {
        copyOnWrite();
        instance.addAmountLimit(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder addAllAmountLimit(
          Iterable<? extends AmountLimit> values) {
        copyOnWrite();
        instance.addAllAmountLimit(values);
        return this;
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder clearAmountLimit() {
        copyOnWrite();
        instance.clearAmountLimit();
        return this;
      }
      /**
       * <code>repeated AmountLimit amount_limit = 8;</code>
       */
      public Builder removeAmountLimit(int index) {
        copyOnWrite();
        instance.removeAmountLimit(index);
        return this;
      }

      /**
       * <code>repeated string signers = 9;</code>
       */
      public java.util.List<String>
          getSignersList() {
        return java.util.Collections.unmodifiableList(
            instance.getSignersList());
      }
      /**
       * <code>repeated string signers = 9;</code>
       */
      public int getSignersCount() {
        return instance.getSignersCount();
      }
      /**
       * <code>repeated string signers = 9;</code>
       */
      public String getSigners(int index) {
        return instance.getSigners(index);
      }
      /**
       * <code>repeated string signers = 9;</code>
       */
      public com.google.protobuf.ByteString
          getSignersBytes(int index) {
        return instance.getSignersBytes(index);
      }
      /**
       * <code>repeated string signers = 9;</code>
       */
      public Builder setSigners(
          int index, String value) {
        copyOnWrite();
        instance.setSigners(index, value);
        return this;
      }
      /**
       * <code>repeated string signers = 9;</code>
       */
      public Builder addSigners(
          String value) {
        copyOnWrite();
        instance.addSigners(value);
        return this;
      }
      /**
       * <code>repeated string signers = 9;</code>
       */
      public Builder addAllSigners(
          Iterable<String> values) {
        copyOnWrite();
        instance.addAllSigners(values);
        return this;
      }
      /**
       * <code>repeated string signers = 9;</code>
       */
      public Builder clearSigners() {
        copyOnWrite();
        instance.clearSigners();
        return this;
      }
      /**
       * <code>repeated string signers = 9;</code>
       */
      public Builder addSignersBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.addSignersBytes(value);
        return this;
      }

      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public java.util.List<Signature> getSignaturesList() {
        return java.util.Collections.unmodifiableList(
            instance.getSignaturesList());
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public int getSignaturesCount() {
        return instance.getSignaturesCount();
      }/**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Signature getSignatures(int index) {
        return instance.getSignatures(index);
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder setSignatures(
          int index, Signature value) {
        copyOnWrite();
        instance.setSignatures(index, value);
        return this;
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder setSignatures(
          int index, Signature.Builder builderForValue) {
        copyOnWrite();
        instance.setSignatures(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder addSignatures(Signature value) {
        copyOnWrite();
        instance.addSignatures(value);
        return this;
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder addSignatures(
          int index, Signature value) {
        copyOnWrite();
        instance.addSignatures(index, value);
        return this;
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder addSignatures(
          Signature.Builder builderForValue) {
        copyOnWrite();
        instance.addSignatures(builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder addSignatures(
          int index, Signature.Builder builderForValue) {
        copyOnWrite();
        instance.addSignatures(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder addAllSignatures(
          Iterable<? extends Signature> values) {
        copyOnWrite();
        instance.addAllSignatures(values);
        return this;
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder clearSignatures() {
        copyOnWrite();
        instance.clearSignatures();
        return this;
      }
      /**
       * <code>repeated Signature signatures = 10;</code>
       */
      public Builder removeSignatures(int index) {
        copyOnWrite();
        instance.removeSignatures(index);
        return this;
      }

      /**
       * <code>string publisher = 11;</code>
       */
      public String getPublisher() {
        return instance.getPublisher();
      }
      /**
       * <code>string publisher = 11;</code>
       */
      public com.google.protobuf.ByteString
          getPublisherBytes() {
        return instance.getPublisherBytes();
      }
      /**
       * <code>string publisher = 11;</code>
       */
      public Builder setPublisher(
          String value) {
        copyOnWrite();
        instance.setPublisher(value);
        return this;
      }
      /**
       * <code>string publisher = 11;</code>
       */
      public Builder clearPublisher() {
        copyOnWrite();
        instance.clearPublisher();
        return this;
      }
      /**
       * <code>string publisher = 11;</code>
       */
      public Builder setPublisherBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setPublisherBytes(value);
        return this;
      }

      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public java.util.List<Signature> getPublisherSigsList() {
        return java.util.Collections.unmodifiableList(
            instance.getPublisherSigsList());
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public int getPublisherSigsCount() {
        return instance.getPublisherSigsCount();
      }/**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Signature getPublisherSigs(int index) {
        return instance.getPublisherSigs(index);
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder setPublisherSigs(
          int index, Signature value) {
        copyOnWrite();
        instance.setPublisherSigs(index, value);
        return this;
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder setPublisherSigs(
          int index, Signature.Builder builderForValue) {
        copyOnWrite();
        instance.setPublisherSigs(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder addPublisherSigs(Signature value) {
        copyOnWrite();
        instance.addPublisherSigs(value);
        return this;
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder addPublisherSigs(
          int index, Signature value) {
        copyOnWrite();
        instance.addPublisherSigs(index, value);
        return this;
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder addPublisherSigs(
          Signature.Builder builderForValue) {
        copyOnWrite();
        instance.addPublisherSigs(builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder addPublisherSigs(
          int index, Signature.Builder builderForValue) {
        copyOnWrite();
        instance.addPublisherSigs(index, builderForValue.build());
        return this;
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder addAllPublisherSigs(
          Iterable<? extends Signature> values) {
        copyOnWrite();
        instance.addAllPublisherSigs(values);
        return this;
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder clearPublisherSigs() {
        copyOnWrite();
        instance.clearPublisherSigs();
        return this;
      }
      /**
       * <code>repeated Signature publisher_sigs = 12;</code>
       */
      public Builder removePublisherSigs(int index) {
        copyOnWrite();
        instance.removePublisherSigs(index);
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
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
            Object[] objects = new Object[] {
              "time_",
              "expiration_",
              "gasRatio_",
              "gasLimit_",
              "delay_",
              "chainId_",
              "actions_",
              Action.class,
              "amountLimit_",
              AmountLimit.class,
              "signers_",
              "signatures_",
              Signature.class,
              "publisher_",
              "publisherSigs_",
              Signature.class,
            };
            String info =
                "\u0000\f\u0000\u0000\u0001\f\f\u0000\u0005\u0000\u0001\u0002\u0002\u0002\u0003" +
                "\u0000\u0004\u0000\u0005\u0002\u0006\u000b\u0007\u001b\b\u001b\t\u021a\n" +
                "\u001b\u000b\u0208\f\u001b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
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
                    new DefaultInstanceBasedParser<Transaction>(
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


    private static final Transaction DEFAULT_INSTANCE;
    static {
      Transaction defaultInstance = new Transaction();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        Transaction.class, defaultInstance);
    }

    public static Transaction getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Transaction> PARSER;

    public static com.google.protobuf.Parser<Transaction> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface TransactionOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>int64 time = 1;</code>
     */
    long getTime();

    /**
     * <code>int64 expiration = 2;</code>
     */
    long getExpiration();

    /**
     * <code>double gas_ratio = 3;</code>
     */
    double getGasRatio();

    /**
     * <code>double gas_limit = 4;</code>
     */
    double getGasLimit();

    /**
     * <code>int64 delay = 5;</code>
     */
    long getDelay();

    /**
     * <code>uint32 chain_id = 6;</code>
     */
    int getChainId();

    /**
     * <code>repeated Action actions = 7;</code>
     */
    java.util.List<Action> 
        getActionsList();
    /**
     * <code>repeated Action actions = 7;</code>
     */
    Action getActions(int index);
    /**
     * <code>repeated Action actions = 7;</code>
     */
    int getActionsCount();

    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    java.util.List<AmountLimit> 
        getAmountLimitList();
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    AmountLimit getAmountLimit(int index);
    /**
     * <code>repeated AmountLimit amount_limit = 8;</code>
     */
    int getAmountLimitCount();

    /**
     * <code>repeated string signers = 9;</code>
     */
    java.util.List<String>
        getSignersList();
    /**
     * <code>repeated string signers = 9;</code>
     */
    int getSignersCount();
    /**
     * <code>repeated string signers = 9;</code>
     */
    String getSigners(int index);
    /**
     * <code>repeated string signers = 9;</code>
     */
    com.google.protobuf.ByteString
        getSignersBytes(int index);

    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    java.util.List<Signature> 
        getSignaturesList();
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    Signature getSignatures(int index);
    /**
     * <code>repeated Signature signatures = 10;</code>
     */
    int getSignaturesCount();

    /**
     * <code>string publisher = 11;</code>
     */
    String getPublisher();
    /**
     * <code>string publisher = 11;</code>
     */
    com.google.protobuf.ByteString
        getPublisherBytes();

    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    java.util.List<Signature> 
        getPublisherSigsList();
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    Signature getPublisherSigs(int index);
    /**
     * <code>repeated Signature publisher_sigs = 12;</code>
     */
    int getPublisherSigsCount();

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    @java.lang.Override
    boolean isInitialized();
  }
  /**
   * Protobuf type {@code Action}
   */
  public static final class Action extends
      com.google.protobuf.GeneratedMessageLite<
          Action, Action.Builder> implements
      ActionOrBuilder {
    private Action() {
      contract_ = "";
      actionName_ = "";
      data_ = "";
    }
    public static final int CONTRACT_FIELD_NUMBER = 1;
    private String contract_;
    /**
     * <code>string contract = 1;</code>
     */
    public String getContract() {
      return contract_;
    }
    /**
     * <code>string contract = 1;</code>
     */
    public com.google.protobuf.ByteString
        getContractBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(contract_);
    }
    /**
     * <code>string contract = 1;</code>
     */
    private void setContract(
        String value) {
      value.getClass();
  contract_ = value;
      
      }
    /**
     * <code>string contract = 1;</code>
     */
    private void clearContract() {
      
      contract_ = getDefaultInstance().getContract();
    }
    /**
     * <code>string contract = 1;</code>
     */
    private void setContractBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      contract_ = value.toStringUtf8();
      
    }

    public static final int ACTION_NAME_FIELD_NUMBER = 2;
    private String actionName_;
    /**
     * <code>string action_name = 2;</code>
     */
    public String getActionName() {
      return actionName_;
    }
    /**
     * <code>string action_name = 2;</code>
     */
    public com.google.protobuf.ByteString
        getActionNameBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(actionName_);
    }
    /**
     * <code>string action_name = 2;</code>
     */
    private void setActionName(
        String value) {
      value.getClass();
  actionName_ = value;
      
      }
    /**
     * <code>string action_name = 2;</code>
     */
    private void clearActionName() {
      
      actionName_ = getDefaultInstance().getActionName();
    }
    /**
     * <code>string action_name = 2;</code>
     */
    private void setActionNameBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      actionName_ = value.toStringUtf8();
      
    }

    public static final int DATA_FIELD_NUMBER = 3;
    private String data_;
    /**
     * <code>string data = 3;</code>
     */
    public String getData() {
      return data_;
    }
    /**
     * <code>string data = 3;</code>
     */
    public com.google.protobuf.ByteString
        getDataBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(data_);
    }
    /**
     * <code>string data = 3;</code>
     */
    private void setData(
        String value) {
      value.getClass();
  data_ = value;
      
      }
    /**
     * <code>string data = 3;</code>
     */
    private void clearData() {
      
      data_ = getDefaultInstance().getData();
    }
    /**
     * <code>string data = 3;</code>
     */
    private void setDataBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      data_ = value.toStringUtf8();
      
    }

    public static Action parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Action parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Action parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Action parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Action parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Action parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Action parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Action parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Action parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Action parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Action parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Action parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Action prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code Action}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          Action, Builder> implements
        ActionOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>string contract = 1;</code>
       */
      public String getContract() {
        return instance.getContract();
      }
      /**
       * <code>string contract = 1;</code>
       */
      public com.google.protobuf.ByteString
          getContractBytes() {
        return instance.getContractBytes();
      }
      /**
       * <code>string contract = 1;</code>
       */
      public Builder setContract(
          String value) {
        copyOnWrite();
        instance.setContract(value);
        return this;
      }
      /**
       * <code>string contract = 1;</code>
       */
      public Builder clearContract() {
        copyOnWrite();
        instance.clearContract();
        return this;
      }
      /**
       * <code>string contract = 1;</code>
       */
      public Builder setContractBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setContractBytes(value);
        return this;
      }

      /**
       * <code>string action_name = 2;</code>
       */
      public String getActionName() {
        return instance.getActionName();
      }
      /**
       * <code>string action_name = 2;</code>
       */
      public com.google.protobuf.ByteString
          getActionNameBytes() {
        return instance.getActionNameBytes();
      }
      /**
       * <code>string action_name = 2;</code>
       */
      public Builder setActionName(
          String value) {
        copyOnWrite();
        instance.setActionName(value);
        return this;
      }
      /**
       * <code>string action_name = 2;</code>
       */
      public Builder clearActionName() {
        copyOnWrite();
        instance.clearActionName();
        return this;
      }
      /**
       * <code>string action_name = 2;</code>
       */
      public Builder setActionNameBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setActionNameBytes(value);
        return this;
      }

      /**
       * <code>string data = 3;</code>
       */
      public String getData() {
        return instance.getData();
      }
      /**
       * <code>string data = 3;</code>
       */
      public com.google.protobuf.ByteString
          getDataBytes() {
        return instance.getDataBytes();
      }
      /**
       * <code>string data = 3;</code>
       */
      public Builder setData(
          String value) {
        copyOnWrite();
        instance.setData(value);
        return this;
      }
      /**
       * <code>string data = 3;</code>
       */
      public Builder clearData() {
        copyOnWrite();
        instance.clearData();
        return this;
      }
      /**
       * <code>string data = 3;</code>
       */
      public Builder setDataBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setDataBytes(value);
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new Action();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "contract_",
              "actionName_",
              "data_",
            };
            String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0208\u0002" +
                "\u0208\u0003\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<Action> parser = PARSER;
          if (parser == null) {
            synchronized (Action.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<Action>(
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


    private static final Action DEFAULT_INSTANCE;
    static {
      Action defaultInstance = new Action();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        Action.class, defaultInstance);
    }

    public static Action getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Action> PARSER;

    public static com.google.protobuf.Parser<Action> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ActionOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string contract = 1;</code>
     */
    String getContract();
    /**
     * <code>string contract = 1;</code>
     */
    com.google.protobuf.ByteString
        getContractBytes();

    /**
     * <code>string action_name = 2;</code>
     */
    String getActionName();
    /**
     * <code>string action_name = 2;</code>
     */
    com.google.protobuf.ByteString
        getActionNameBytes();

    /**
     * <code>string data = 3;</code>
     */
    String getData();
    /**
     * <code>string data = 3;</code>
     */
    com.google.protobuf.ByteString
        getDataBytes();

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    @java.lang.Override
    boolean isInitialized();
  }
  /**
   * Protobuf type {@code AmountLimit}
   */
  public static final class AmountLimit extends
      com.google.protobuf.GeneratedMessageLite<
          AmountLimit, AmountLimit.Builder> implements
      AmountLimitOrBuilder {
    private AmountLimit() {
      token_ = "";
      value_ = "";
    }
    public static final int TOKEN_FIELD_NUMBER = 1;
    private String token_;
    /**
     * <code>string token = 1;</code>
     */
    public String getToken() {
      return token_;
    }
    /**
     * <code>string token = 1;</code>
     */
    public com.google.protobuf.ByteString
        getTokenBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(token_);
    }
    /**
     * <code>string token = 1;</code>
     */
    private void setToken(
        String value) {
      value.getClass();
  token_ = value;
      
      }
    /**
     * <code>string token = 1;</code>
     */
    private void clearToken() {
      
      token_ = getDefaultInstance().getToken();
    }
    /**
     * <code>string token = 1;</code>
     */
    private void setTokenBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      token_ = value.toStringUtf8();
      
    }

    public static final int VALUE_FIELD_NUMBER = 2;
    private String value_;
    /**
     * <code>string value = 2;</code>
     */
    public String getValue() {
      return value_;
    }
    /**
     * <code>string value = 2;</code>
     */
    public com.google.protobuf.ByteString
        getValueBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(value_);
    }
    /**
     * <code>string value = 2;</code>
     */
    private void setValue(
        String value) {
      value.getClass();
  value_ = value;
      
      }
    /**
     * <code>string value = 2;</code>
     */
    private void clearValue() {
      
      value_ = getDefaultInstance().getValue();
    }
    /**
     * <code>string value = 2;</code>
     */
    private void setValueBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      value_ = value.toStringUtf8();
      
    }

    public static AmountLimit parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static AmountLimit parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AmountLimit parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static AmountLimit parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AmountLimit parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static AmountLimit parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static AmountLimit parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static AmountLimit parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AmountLimit parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static AmountLimit parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static AmountLimit parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static AmountLimit parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(AmountLimit prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code AmountLimit}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          AmountLimit, Builder> implements
        AmountLimitOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>string token = 1;</code>
       */
      public String getToken() {
        return instance.getToken();
      }
      /**
       * <code>string token = 1;</code>
       */
      public com.google.protobuf.ByteString
          getTokenBytes() {
        return instance.getTokenBytes();
      }
      /**
       * <code>string token = 1;</code>
       */
      public Builder setToken(
          String value) {
        copyOnWrite();
        instance.setToken(value);
        return this;
      }
      /**
       * <code>string token = 1;</code>
       */
      public Builder clearToken() {
        copyOnWrite();
        instance.clearToken();
        return this;
      }
      /**
       * <code>string token = 1;</code>
       */
      public Builder setTokenBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setTokenBytes(value);
        return this;
      }

      /**
       * <code>string value = 2;</code>
       */
      public String getValue() {
        return instance.getValue();
      }
      /**
       * <code>string value = 2;</code>
       */
      public com.google.protobuf.ByteString
          getValueBytes() {
        return instance.getValueBytes();
      }
      /**
       * <code>string value = 2;</code>
       */
      public Builder setValue(
          String value) {
        copyOnWrite();
        instance.setValue(value);
        return this;
      }
      /**
       * <code>string value = 2;</code>
       */
      public Builder clearValue() {
        copyOnWrite();
        instance.clearValue();
        return this;
      }
      /**
       * <code>string value = 2;</code>
       */
      public Builder setValueBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setValueBytes(value);
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new AmountLimit();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "token_",
              "value_",
            };
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002" +
                "\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<AmountLimit> parser = PARSER;
          if (parser == null) {
            synchronized (AmountLimit.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<AmountLimit>(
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


    private static final AmountLimit DEFAULT_INSTANCE;
    static {
      AmountLimit defaultInstance = new AmountLimit();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        AmountLimit.class, defaultInstance);
    }

    public static AmountLimit getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<AmountLimit> PARSER;

    public static com.google.protobuf.Parser<AmountLimit> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface AmountLimitOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string token = 1;</code>
     */
    String getToken();
    /**
     * <code>string token = 1;</code>
     */
    com.google.protobuf.ByteString
        getTokenBytes();

    /**
     * <code>string value = 2;</code>
     */
    String getValue();
    /**
     * <code>string value = 2;</code>
     */
    com.google.protobuf.ByteString
        getValueBytes();

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    @java.lang.Override
    boolean isInitialized();
  }
  /**
   * Protobuf type {@code Signature}
   */
  public static final class Signature extends
      com.google.protobuf.GeneratedMessageLite<
          Signature, Signature.Builder> implements
      SignatureOrBuilder {
    private Signature() {
      signature_ = com.google.protobuf.ByteString.EMPTY;
      publicKey_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int ALGORITHM_FIELD_NUMBER = 1;
    private int algorithm_;
    /**
     * <code>Algorithm algorithm = 1;</code>
     */
    public int getAlgorithmValue() {
      return algorithm_;
    }
    /**
     * <code>Algorithm algorithm = 1;</code>
     */
    public Algorithm getAlgorithm() {
      Algorithm result = Algorithm.forNumber(algorithm_);
      return result == null ? Algorithm.UNRECOGNIZED : result;
    }
    /**
     * <code>Algorithm algorithm = 1;</code>
     */
    private void setAlgorithmValue(int value) {
        algorithm_ = value;
    }
    /**
     * <code>Algorithm algorithm = 1;</code>
     */
    private void setAlgorithm(Algorithm value) {
      algorithm_ = value.getNumber();
      
    }
    /**
     * <code>Algorithm algorithm = 1;</code>
     */
    private void clearAlgorithm() {
      
      algorithm_ = 0;
    }

    public static final int SIGNATURE_FIELD_NUMBER = 2;
    private com.google.protobuf.ByteString signature_;
    /**
     * <code>bytes signature = 2;</code>
     */
    public com.google.protobuf.ByteString getSignature() {
      return signature_;
    }
    /**
     * <code>bytes signature = 2;</code>
     */
    private void setSignature(com.google.protobuf.ByteString value) {
      value.getClass();
  signature_ = value;
      
      }
    /**
     * <code>bytes signature = 2;</code>
     */
    private void clearSignature() {
      
      signature_ = getDefaultInstance().getSignature();
    }

    public static final int PUBLIC_KEY_FIELD_NUMBER = 3;
    private com.google.protobuf.ByteString publicKey_;
    /**
     * <code>bytes public_key = 3;</code>
     */
    public com.google.protobuf.ByteString getPublicKey() {
      return publicKey_;
    }
    /**
     * <code>bytes public_key = 3;</code>
     */
    private void setPublicKey(com.google.protobuf.ByteString value) {
      value.getClass();
  publicKey_ = value;
      
      }
    /**
     * <code>bytes public_key = 3;</code>
     */
    private void clearPublicKey() {
      
      publicKey_ = getDefaultInstance().getPublicKey();
    }

    public static Signature parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Signature parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Signature parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Signature parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Signature parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Signature parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Signature parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Signature parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Signature parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Signature parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Signature parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Signature parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Signature prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code Signature}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          Signature, Builder> implements
        SignatureOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>Algorithm algorithm = 1;</code>
       */
      public int getAlgorithmValue() {
        return instance.getAlgorithmValue();
      }
      /**
       * <code>Algorithm algorithm = 1;</code>
       */
      public Builder setAlgorithmValue(int value) {
        copyOnWrite();
        instance.setAlgorithmValue(value);
        return this;
      }
      /**
       * <code>Algorithm algorithm = 1;</code>
       */
      public Algorithm getAlgorithm() {
        return instance.getAlgorithm();
      }
      /**
       * <code>Algorithm algorithm = 1;</code>
       */
      public Builder setAlgorithm(Algorithm value) {
        copyOnWrite();
        instance.setAlgorithm(value);
        return this;
      }
      /**
       * <code>Algorithm algorithm = 1;</code>
       */
      public Builder clearAlgorithm() {
        copyOnWrite();
        instance.clearAlgorithm();
        return this;
      }

      /**
       * <code>bytes signature = 2;</code>
       */
      public com.google.protobuf.ByteString getSignature() {
        return instance.getSignature();
      }
      /**
       * <code>bytes signature = 2;</code>
       */
      public Builder setSignature(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSignature(value);
        return this;
      }
      /**
       * <code>bytes signature = 2;</code>
       */
      public Builder clearSignature() {
        copyOnWrite();
        instance.clearSignature();
        return this;
      }

      /**
       * <code>bytes public_key = 3;</code>
       */
      public com.google.protobuf.ByteString getPublicKey() {
        return instance.getPublicKey();
      }
      /**
       * <code>bytes public_key = 3;</code>
       */
      public Builder setPublicKey(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setPublicKey(value);
        return this;
      }
      /**
       * <code>bytes public_key = 3;</code>
       */
      public Builder clearPublicKey() {
        copyOnWrite();
        instance.clearPublicKey();
        return this;
      }

    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new Signature();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "algorithm_",
              "signature_",
              "publicKey_",
            };
            String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\f\u0002\n" +
                "\u0003\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<Signature> parser = PARSER;
          if (parser == null) {
            synchronized (Signature.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<Signature>(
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


    private static final Signature DEFAULT_INSTANCE;
    static {
      Signature defaultInstance = new Signature();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        Signature.class, defaultInstance);
    }

    public static Signature getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Signature> PARSER;

    public static com.google.protobuf.Parser<Signature> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface SignatureOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>Algorithm algorithm = 1;</code>
     */
    int getAlgorithmValue();
    /**
     * <code>Algorithm algorithm = 1;</code>
     */
    Algorithm getAlgorithm();

    /**
     * <code>bytes signature = 2;</code>
     */
    com.google.protobuf.ByteString getSignature();

    /**
     * <code>bytes public_key = 3;</code>
     */
    com.google.protobuf.ByteString getPublicKey();

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    @java.lang.Override
    boolean isInitialized();
  }
}
