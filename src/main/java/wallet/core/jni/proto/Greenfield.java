package wallet.core.jni.proto;

public final class Greenfield {
  private Greenfield() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public enum SigningMode
      implements com.google.protobuf.Internal.EnumLite {
    Eip712(0),
    UNRECOGNIZED(-1),
    ;

    public static final int Eip712_VALUE = 0;


    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static SigningMode valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static SigningMode forNumber(int value) {
      switch (value) {
        case 0: return Eip712;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<SigningMode>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        SigningMode> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<SigningMode>() {
            @java.lang.Override
            public SigningMode findValueByNumber(int number) {
              return SigningMode.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return SigningModeVerifier.INSTANCE;
    }

    private static final class SigningModeVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new SigningModeVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return SigningMode.forNumber(number) != null;
            }
          };

    private final int value;

    private SigningMode(int value) {
      this.value = value;
    }
  }

  public interface SigningInputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    int getEncodingModeValue();
    EncodingMode getEncodingMode();

    int getSigningModeValue();
    SigningMode getSigningMode();

    long getAccountNumber();

    String getEthChainId();
    com.google.protobuf.ByteString
        getEthChainIdBytes();

    String getCosmosChainId();
    com.google.protobuf.ByteString
        getCosmosChainIdBytes();

    boolean hasFee();
    Fee getFee();

    String getMemo();
    com.google.protobuf.ByteString
        getMemoBytes();

    long getSequence();

    com.google.protobuf.ByteString getPrivateKey();

    java.util.List<Message> 
        getMessagesList();
    Message getMessages(int index);
    int getMessagesCount();

    int getModeValue();
    BroadcastMode getMode();

    com.google.protobuf.ByteString getPublicKey();
  }
  public  static final class SigningInput extends
      com.google.protobuf.GeneratedMessageLite<
          SigningInput, SigningInput.Builder> implements
      SigningInputOrBuilder {
    private SigningInput() {
      privateKey_ = com.google.protobuf.ByteString.EMPTY;
      messages_ = emptyProtobufList();
      publicKey_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int ENCODING_MODE_FIELD_NUMBER = 1;
    private int encodingMode_;
    @Override
    public int getEncodingModeValue() {
      return encodingMode_;
    }
    @Override
    public EncodingMode getEncodingMode() {
      EncodingMode result = EncodingMode.forNumber(encodingMode_);
      return result == null ? EncodingMode.UNRECOGNIZED : result;
    }
    private void setEncodingModeValue(int value) {
      encodingMode_ = value;
    }
    private void setEncodingMode(EncodingMode value) {
      encodingMode_ = value.getNumber();
      
    }
    private void clearEncodingMode() {
      
      encodingMode_ = 0;
    }

    public static final int SIGNING_MODE_FIELD_NUMBER = 2;
    private int signingMode_;
    @Override
    public int getSigningModeValue() {
      return signingMode_;
    }
    @Override
    public SigningMode getSigningMode() {
      SigningMode result = SigningMode.forNumber(signingMode_);
      return result == null ? SigningMode.UNRECOGNIZED : result;
    }
    private void setSigningModeValue(int value) {
      signingMode_ = value;
    }
    private void setSigningMode(SigningMode value) {
      signingMode_ = value.getNumber();
      
    }
    private void clearSigningMode() {
      
      signingMode_ = 0;
    }

    public static final int ACCOUNT_NUMBER_FIELD_NUMBER = 3;
    private long accountNumber_;
    @Override
    public long getAccountNumber() {
      return accountNumber_;
    }
    private void setAccountNumber(long value) {
      
      accountNumber_ = value;
    }
    private void clearAccountNumber() {

      accountNumber_ = 0L;
    }

    public static final int ETH_CHAIN_ID_FIELD_NUMBER = 4;
    private String ethChainId_ = "";
    @Override
    public String getEthChainId() {
      return ethChainId_;
    }
    @Override
    public com.google.protobuf.ByteString
        getEthChainIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(ethChainId_);
    }
    private void setEthChainId(
        String value) {
      value.getClass();
  
      ethChainId_ = value;
    }
    private void clearEthChainId() {

      ethChainId_ = getDefaultInstance().getEthChainId();
    }
    private void setEthChainIdBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      ethChainId_ = value.toStringUtf8();
      
    }

    public static final int COSMOS_CHAIN_ID_FIELD_NUMBER = 5;
    private String cosmosChainId_ = "";
    @Override
    public String getCosmosChainId() {
      return cosmosChainId_;
    }
    @Override
    public com.google.protobuf.ByteString
        getCosmosChainIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(cosmosChainId_);
    }
    private void setCosmosChainId(
        String value) {
      value.getClass();
  
      cosmosChainId_ = value;
    }
    private void clearCosmosChainId() {

      cosmosChainId_ = getDefaultInstance().getCosmosChainId();
    }
    private void setCosmosChainIdBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      cosmosChainId_ = value.toStringUtf8();
      
    }

    public static final int FEE_FIELD_NUMBER = 6;
    private Fee fee_;
    @Override
    public boolean hasFee() {
      return fee_ != null;
    }
    @Override
    public Fee getFee() {
      return fee_ == null ? Fee.getDefaultInstance() : fee_;
    }
    private void setFee(Fee value) {
      value.getClass();
  fee_ = value;
      
    }
    private void mergeFee(Fee value) {
      value.getClass();
  if (fee_ != null &&
        fee_ != Fee.getDefaultInstance()) {
      fee_ =
        Fee.newBuilder(fee_).mergeFrom(value).buildPartial();
    } else {
      fee_ = value;
    }
      
    }
    private void clearFee() {  fee_ = null;

    }

    public static final int MEMO_FIELD_NUMBER = 7;
    private String memo_ = "";
    @Override
    public String getMemo() {
      return memo_;
    }
    @Override
    public com.google.protobuf.ByteString
        getMemoBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(memo_);
    }
    private void setMemo(
        String value) {
      value.getClass();
  
      memo_ = value;
    }
    private void clearMemo() {

      memo_ = getDefaultInstance().getMemo();
    }
    private void setMemoBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      memo_ = value.toStringUtf8();
      
    }

    public static final int SEQUENCE_FIELD_NUMBER = 8;
    private long sequence_;
    @Override
    public long getSequence() {
      return sequence_;
    }
    private void setSequence(long value) {
      
      sequence_ = value;
    }
    private void clearSequence() {

      sequence_ = 0L;
    }

    public static final int PRIVATE_KEY_FIELD_NUMBER = 9;
    private com.google.protobuf.ByteString privateKey_;
    @Override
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

    public static final int MESSAGES_FIELD_NUMBER = 10;
    private com.google.protobuf.Internal.ProtobufList<Message> messages_;
    @Override
    public java.util.List<Message> getMessagesList() {
      return messages_;
    }
    public java.util.List<? extends MessageOrBuilder> 
        getMessagesOrBuilderList() {
      return messages_;
    }
    @Override
    public int getMessagesCount() {
      return messages_.size();
    }
    @Override
    public Message getMessages(int index) {
      return messages_.get(index);
    }
    public MessageOrBuilder getMessagesOrBuilder(
        int index) {
      return messages_.get(index);
    }
    private void ensureMessagesIsMutable() {
      com.google.protobuf.Internal.ProtobufList<Message> tmp = messages_;
      if (!tmp.isModifiable()) {
        messages_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    private void setMessages(
        int index, Message value) {
      value.getClass();
  ensureMessagesIsMutable();
      messages_.set(index, value);
    }
    private void addMessages(Message value) {
      value.getClass();
  ensureMessagesIsMutable();
      messages_.add(value);
    }
    private void addMessages(
        int index, Message value) {
      value.getClass();
  ensureMessagesIsMutable();
      messages_.add(index, value);
    }

    private void addAllMessages(
            Iterable<? extends Message> values) {
      ensureMessagesIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, messages_);
    }

    private void clearMessages() {
      messages_ = emptyProtobufList();
    }

    private void removeMessages(int index) {
      ensureMessagesIsMutable();
      messages_.remove(index);
    }

    public static final int MODE_FIELD_NUMBER = 11;
    private int mode_;
    @Override
    public int getModeValue() {
      return mode_;
    }
    @Override
    public BroadcastMode getMode() {
      BroadcastMode result = BroadcastMode.forNumber(mode_);
      return result == null ? BroadcastMode.UNRECOGNIZED : result;
    }
    private void setModeValue(int value) {
      mode_ = value;
    }
    private void setMode(BroadcastMode value) {
      mode_ = value.getNumber();
      
    }
    private void clearMode() {
      
      mode_ = 0;
    }

    public static final int PUBLIC_KEY_FIELD_NUMBER = 12;
    private com.google.protobuf.ByteString publicKey_;
    @Override
    public com.google.protobuf.ByteString getPublicKey() {
      return publicKey_;
    }
    private void setPublicKey(com.google.protobuf.ByteString value) {
      value.getClass();
  
      publicKey_ = value;
    }
    private void clearPublicKey() {

      publicKey_ = getDefaultInstance().getPublicKey();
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

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          SigningInput, Builder> implements
        SigningInputOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public int getEncodingModeValue() {
        return instance.getEncodingModeValue();
      }
      public Builder setEncodingModeValue(int value) {
        copyOnWrite();
        instance.setEncodingModeValue(value);
        return this;
      }
      @Override
      public EncodingMode getEncodingMode() {
        return instance.getEncodingMode();
      }
      public Builder setEncodingMode(EncodingMode value) {
        copyOnWrite();
        instance.setEncodingMode(value);
        return this;
      }
      public Builder clearEncodingMode() {
        copyOnWrite();
        instance.clearEncodingMode();
        return this;
      }

      @Override
      public int getSigningModeValue() {
        return instance.getSigningModeValue();
      }
      public Builder setSigningModeValue(int value) {
        copyOnWrite();
        instance.setSigningModeValue(value);
        return this;
      }
      @Override
      public SigningMode getSigningMode() {
        return instance.getSigningMode();
      }
      public Builder setSigningMode(SigningMode value) {
        copyOnWrite();
        instance.setSigningMode(value);
        return this;
      }
      public Builder clearSigningMode() {
        copyOnWrite();
        instance.clearSigningMode();
        return this;
      }

      @Override
      public long getAccountNumber() {
        return instance.getAccountNumber();
      }
      public Builder setAccountNumber(long value) {
        copyOnWrite();
        instance.setAccountNumber(value);
        return this;
      }
      public Builder clearAccountNumber() {
        copyOnWrite();
        instance.clearAccountNumber();
        return this;
      }

      @Override
      public String getEthChainId() {
        return instance.getEthChainId();
      }
      @Override
      public com.google.protobuf.ByteString
          getEthChainIdBytes() {
        return instance.getEthChainIdBytes();
      }
      public Builder setEthChainId(
          String value) {
        copyOnWrite();
        instance.setEthChainId(value);
        return this;
      }
      public Builder clearEthChainId() {
        copyOnWrite();
        instance.clearEthChainId();
        return this;
      }
      public Builder setEthChainIdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setEthChainIdBytes(value);
        return this;
      }

      @Override
      public String getCosmosChainId() {
        return instance.getCosmosChainId();
      }
      @Override
      public com.google.protobuf.ByteString
          getCosmosChainIdBytes() {
        return instance.getCosmosChainIdBytes();
      }
      public Builder setCosmosChainId(
          String value) {
        copyOnWrite();
        instance.setCosmosChainId(value);
        return this;
      }
      public Builder clearCosmosChainId() {
        copyOnWrite();
        instance.clearCosmosChainId();
        return this;
      }
      public Builder setCosmosChainIdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setCosmosChainIdBytes(value);
        return this;
      }

      @Override
      public boolean hasFee() {
        return instance.hasFee();
      }
      @Override
      public Fee getFee() {
        return instance.getFee();
      }
      public Builder setFee(Fee value) {
        copyOnWrite();
        instance.setFee(value);
        return this;
        }
      public Builder setFee(
          Fee.Builder builderForValue) {
        copyOnWrite();
        instance.setFee(builderForValue.build());
        return this;
      }
      public Builder mergeFee(Fee value) {
        copyOnWrite();
        instance.mergeFee(value);
        return this;
      }
      public Builder clearFee() {  copyOnWrite();
        instance.clearFee();
        return this;
      }

      @Override
      public String getMemo() {
        return instance.getMemo();
      }
      @Override
      public com.google.protobuf.ByteString
          getMemoBytes() {
        return instance.getMemoBytes();
      }
      public Builder setMemo(
          String value) {
        copyOnWrite();
        instance.setMemo(value);
        return this;
      }
      public Builder clearMemo() {
        copyOnWrite();
        instance.clearMemo();
        return this;
      }
      public Builder setMemoBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setMemoBytes(value);
        return this;
      }

      @Override
      public long getSequence() {
        return instance.getSequence();
      }
      public Builder setSequence(long value) {
        copyOnWrite();
        instance.setSequence(value);
        return this;
      }
      public Builder clearSequence() {
        copyOnWrite();
        instance.clearSequence();
        return this;
      }

      @Override
      public com.google.protobuf.ByteString getPrivateKey() {
        return instance.getPrivateKey();
      }
      public Builder setPrivateKey(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setPrivateKey(value);
        return this;
      }
      public Builder clearPrivateKey() {
        copyOnWrite();
        instance.clearPrivateKey();
        return this;
      }

      @Override
      public java.util.List<Message> getMessagesList() {
        return java.util.Collections.unmodifiableList(
            instance.getMessagesList());
      }
      @Override
      public int getMessagesCount() {
        return instance.getMessagesCount();
      }
      @Override
      public Message getMessages(int index) {
        return instance.getMessages(index);
      }
      public Builder setMessages(
          int index, Message value) {
        copyOnWrite();
        instance.setMessages(index, value);
        return this;
      }
      public Builder setMessages(
          int index, Message.Builder builderForValue) {
        copyOnWrite();
        instance.setMessages(index,
            builderForValue.build());
        return this;
      }
      public Builder addMessages(Message value) {
        copyOnWrite();
        instance.addMessages(value);
        return this;
      }
      public Builder addMessages(
          int index, Message value) {
        copyOnWrite();
        instance.addMessages(index, value);
        return this;
      }
      public Builder addMessages(
          Message.Builder builderForValue) {
        copyOnWrite();
        instance.addMessages(builderForValue.build());
        return this;
      }

      public Builder addMessages(
          int index, Message.Builder builderForValue) {
        copyOnWrite();
        instance.addMessages(index,
            builderForValue.build());
        return this;
      }

      public Builder addAllMessages(
          Iterable<? extends Message> values) {
        copyOnWrite();
        instance.addAllMessages(values);
        return this;
      }

      public Builder clearMessages() {
        copyOnWrite();
        instance.clearMessages();
        return this;
      }

      public Builder removeMessages(int index) {
        copyOnWrite();
        instance.removeMessages(index);
        return this;
      }

      @Override
      public int getModeValue() {
        return instance.getModeValue();
      }
      public Builder setModeValue(int value) {
        copyOnWrite();
        instance.setModeValue(value);
        return this;
      }
      @Override
      public BroadcastMode getMode() {
        return instance.getMode();
      }
      public Builder setMode(BroadcastMode value) {
        copyOnWrite();
        instance.setMode(value);
        return this;
      }
      public Builder clearMode() {
        copyOnWrite();
        instance.clearMode();
        return this;
      }

      @Override
      public com.google.protobuf.ByteString getPublicKey() {
        return instance.getPublicKey();
      }
      public Builder setPublicKey(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setPublicKey(value);
        return this;
      }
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
          return new SigningInput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names and schema read by the protobuf lite runtime.
            Object[] objects = new Object[] {
              "encodingMode_",
              "signingMode_",
              "accountNumber_",
              "ethChainId_",
              "cosmosChainId_",
              "fee_",
              "memo_",
              "sequence_",
              "privateKey_",
              "messages_",
              Message.class,
              "mode_",
              "publicKey_",
            };
            String info =
                "\u0000\f\u0000\u0000\u0001\f\f\u0000\u0001\u0000\u0001\f\u0002\f\u0003\u0003\u0004\u0208" +
                "\u0005\u0208\u0006\t\u0007\u0208\b\u0003\t\n\n\u001b\u000b\f\f\n";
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

  public interface SigningOutputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    com.google.protobuf.ByteString getSignature();

    String getSerialized();
    com.google.protobuf.ByteString
        getSerializedBytes();

    String getSignatureJson();
    com.google.protobuf.ByteString
        getSignatureJsonBytes();

    String getErrorMessage();
    com.google.protobuf.ByteString
        getErrorMessageBytes();

    int getErrorValue();
    Common.SigningError getError();
  }
  public  static final class SigningOutput extends
      com.google.protobuf.GeneratedMessageLite<
          SigningOutput, SigningOutput.Builder> implements
      SigningOutputOrBuilder {
    private SigningOutput() {
      signature_ = com.google.protobuf.ByteString.EMPTY;
      serialized_ = "";
      signatureJson_ = "";
      errorMessage_ = "";
    }
    public static final int SIGNATURE_FIELD_NUMBER = 1;
    private com.google.protobuf.ByteString signature_;
    @Override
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

    public static final int SERIALIZED_FIELD_NUMBER = 2;
    private String serialized_;
    @Override
    public String getSerialized() {
      return serialized_;
    }
    @Override
    public com.google.protobuf.ByteString
        getSerializedBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(serialized_);
    }
    private void setSerialized(
        String value) {
      value.getClass();
  
      serialized_ = value;
    }
    private void clearSerialized() {

      serialized_ = getDefaultInstance().getSerialized();
    }
    private void setSerializedBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      serialized_ = value.toStringUtf8();
      
    }

    public static final int SIGNATURE_JSON_FIELD_NUMBER = 3;
    private String signatureJson_;
    @Override
    public String getSignatureJson() {
      return signatureJson_;
    }
    @Override
    public com.google.protobuf.ByteString
        getSignatureJsonBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(signatureJson_);
    }
    private void setSignatureJson(
        String value) {
      value.getClass();
  
      signatureJson_ = value;
    }
    private void clearSignatureJson() {

      signatureJson_ = getDefaultInstance().getSignatureJson();
    }
    private void setSignatureJsonBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      signatureJson_ = value.toStringUtf8();
      
    }

    public static final int ERROR_MESSAGE_FIELD_NUMBER = 4;
    private String errorMessage_;
    @Override
    public String getErrorMessage() {
      return errorMessage_;
    }
    @Override
    public com.google.protobuf.ByteString
        getErrorMessageBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(errorMessage_);
    }
    private void setErrorMessage(
        String value) {
      value.getClass();
  
      errorMessage_ = value;
    }
    private void clearErrorMessage() {

      errorMessage_ = getDefaultInstance().getErrorMessage();
    }
    private void setErrorMessageBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      errorMessage_ = value.toStringUtf8();
      
    }

    public static final int ERROR_FIELD_NUMBER = 5;
    private int error_;
    @Override
    public int getErrorValue() {
      return error_;
    }
    @Override
    public Common.SigningError getError() {
      Common.SigningError result = Common.SigningError.forNumber(error_);
      return result == null ? Common.SigningError.UNRECOGNIZED : result;
    }
    private void setErrorValue(int value) {
      error_ = value;
    }
    private void setError(Common.SigningError value) {
      error_ = value.getNumber();
      
    }
    private void clearError() {
      
      error_ = 0;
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

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          SigningOutput, Builder> implements
        SigningOutputOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public com.google.protobuf.ByteString getSignature() {
        return instance.getSignature();
      }
      public Builder setSignature(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSignature(value);
        return this;
      }
      public Builder clearSignature() {
        copyOnWrite();
        instance.clearSignature();
        return this;
      }

      @Override
      public String getSerialized() {
        return instance.getSerialized();
      }
      @Override
      public com.google.protobuf.ByteString
          getSerializedBytes() {
        return instance.getSerializedBytes();
      }
      public Builder setSerialized(
          String value) {
        copyOnWrite();
        instance.setSerialized(value);
        return this;
      }
      public Builder clearSerialized() {
        copyOnWrite();
        instance.clearSerialized();
        return this;
      }
      public Builder setSerializedBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSerializedBytes(value);
        return this;
      }

      @Override
      public String getSignatureJson() {
        return instance.getSignatureJson();
      }
      @Override
      public com.google.protobuf.ByteString
          getSignatureJsonBytes() {
        return instance.getSignatureJsonBytes();
      }
      public Builder setSignatureJson(
          String value) {
        copyOnWrite();
        instance.setSignatureJson(value);
        return this;
      }
      public Builder clearSignatureJson() {
        copyOnWrite();
        instance.clearSignatureJson();
        return this;
      }
      public Builder setSignatureJsonBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSignatureJsonBytes(value);
        return this;
      }

      @Override
      public String getErrorMessage() {
        return instance.getErrorMessage();
      }
      @Override
      public com.google.protobuf.ByteString
          getErrorMessageBytes() {
        return instance.getErrorMessageBytes();
      }
      public Builder setErrorMessage(
          String value) {
        copyOnWrite();
        instance.setErrorMessage(value);
        return this;
      }
      public Builder clearErrorMessage() {
        copyOnWrite();
        instance.clearErrorMessage();
        return this;
      }
      public Builder setErrorMessageBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setErrorMessageBytes(value);
        return this;
      }

      @Override
      public int getErrorValue() {
        return instance.getErrorValue();
      }
      public Builder setErrorValue(int value) {
        copyOnWrite();
        instance.setErrorValue(value);
        return this;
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
      public Builder clearError() {
        copyOnWrite();
        instance.clearError();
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
            // Field names and schema read by the protobuf lite runtime.
            Object[] objects = new Object[] {
              "signature_",
              "serialized_",
              "signatureJson_",
              "errorMessage_",
              "error_",
            };
            String info =
                "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\n\u0002\u0208\u0003\u0208" +
                "\u0004\u0208\u0005\f";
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

  public enum EncodingMode
      implements com.google.protobuf.Internal.EnumLite {
    Protobuf(0),
    UNRECOGNIZED(-1),
    ;

    public static final int Protobuf_VALUE = 0;


    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static EncodingMode valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static EncodingMode forNumber(int value) {
      switch (value) {
        case 0: return Protobuf;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<EncodingMode>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        EncodingMode> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<EncodingMode>() {
            @java.lang.Override
            public EncodingMode findValueByNumber(int number) {
              return EncodingMode.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return EncodingModeVerifier.INSTANCE;
    }

    private static final class EncodingModeVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new EncodingModeVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return EncodingMode.forNumber(number) != null;
            }
          };

    private final int value;

    private EncodingMode(int value) {
      this.value = value;
    }
  }

  public enum BroadcastMode
      implements com.google.protobuf.Internal.EnumLite {
    SYNC(0),
    ASYNC(1),
    UNRECOGNIZED(-1),
    ;

    public static final int SYNC_VALUE = 0;
    public static final int ASYNC_VALUE = 1;


    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static BroadcastMode valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static BroadcastMode forNumber(int value) {
      switch (value) {
        case 0: return SYNC;
        case 1: return ASYNC;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<BroadcastMode>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        BroadcastMode> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<BroadcastMode>() {
            @java.lang.Override
            public BroadcastMode findValueByNumber(int number) {
              return BroadcastMode.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return BroadcastModeVerifier.INSTANCE;
    }

    private static final class BroadcastModeVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new BroadcastModeVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return BroadcastMode.forNumber(number) != null;
            }
          };

    private final int value;

    private BroadcastMode(int value) {
      this.value = value;
    }
  }

  public interface AmountOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    String getDenom();
    com.google.protobuf.ByteString
        getDenomBytes();

    String getAmount();
    com.google.protobuf.ByteString
        getAmountBytes();
  }
  public  static final class Amount extends
      com.google.protobuf.GeneratedMessageLite<
          Amount, Amount.Builder> implements
      AmountOrBuilder {
    private Amount() {
      denom_ = "";
      amount_ = "";
    }
    public static final int DENOM_FIELD_NUMBER = 1;
    private String denom_;
    @Override
    public String getDenom() {
      return denom_;
    }
    @Override
    public com.google.protobuf.ByteString
        getDenomBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(denom_);
    }
    private void setDenom(
        String value) {
      value.getClass();
  
      denom_ = value;
    }
    private void clearDenom() {

      denom_ = getDefaultInstance().getDenom();
    }
    private void setDenomBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      denom_ = value.toStringUtf8();
      
    }

    public static final int AMOUNT_FIELD_NUMBER = 2;
    private String amount_;
    @Override
    public String getAmount() {
      return amount_;
    }
    @Override
    public com.google.protobuf.ByteString
        getAmountBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(amount_);
    }
    private void setAmount(
        String value) {
      value.getClass();
  
      amount_ = value;
    }
    private void clearAmount() {

      amount_ = getDefaultInstance().getAmount();
    }
    private void setAmountBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      amount_ = value.toStringUtf8();
      
    }

    public static Amount parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Amount parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Amount parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Amount parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Amount parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Amount parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Amount parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Amount parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Amount parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Amount parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Amount parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Amount parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Amount prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          Amount, Builder> implements
        AmountOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public String getDenom() {
        return instance.getDenom();
      }
      @Override
      public com.google.protobuf.ByteString
          getDenomBytes() {
        return instance.getDenomBytes();
      }
      public Builder setDenom(
          String value) {
        copyOnWrite();
        instance.setDenom(value);
        return this;
      }
      public Builder clearDenom() {
        copyOnWrite();
        instance.clearDenom();
        return this;
      }
      public Builder setDenomBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setDenomBytes(value);
        return this;
      }

      @Override
      public String getAmount() {
        return instance.getAmount();
      }
      @Override
      public com.google.protobuf.ByteString
          getAmountBytes() {
        return instance.getAmountBytes();
      }
      public Builder setAmount(
          String value) {
        copyOnWrite();
        instance.setAmount(value);
        return this;
      }
      public Builder clearAmount() {
        copyOnWrite();
        instance.clearAmount();
        return this;
      }
      public Builder setAmountBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setAmountBytes(value);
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
          return new Amount();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names and schema read by the protobuf lite runtime.
            Object[] objects = new Object[] {
              "denom_",
              "amount_",
            };
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<Amount> parser = PARSER;
          if (parser == null) {
            synchronized (Amount.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<Amount>(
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


    private static final Amount DEFAULT_INSTANCE;
    static {
      Amount defaultInstance = new Amount();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        Amount.class, defaultInstance);
    }

    public static Amount getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Amount> PARSER;

    public static com.google.protobuf.Parser<Amount> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface FeeOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    java.util.List<Amount> 
        getAmountsList();
    Amount getAmounts(int index);
    int getAmountsCount();

    long getGas();
  }
  public  static final class Fee extends
      com.google.protobuf.GeneratedMessageLite<
          Fee, Fee.Builder> implements
      FeeOrBuilder {
    private Fee() {
      amounts_ = emptyProtobufList();
    }
    public static final int AMOUNTS_FIELD_NUMBER = 1;
    private com.google.protobuf.Internal.ProtobufList<Amount> amounts_;
    @Override
    public java.util.List<Amount> getAmountsList() {
      return amounts_;
    }
    public java.util.List<? extends AmountOrBuilder> 
        getAmountsOrBuilderList() {
      return amounts_;
    }
    @Override
    public int getAmountsCount() {
      return amounts_.size();
    }
    @Override
    public Amount getAmounts(int index) {
      return amounts_.get(index);
    }
    public AmountOrBuilder getAmountsOrBuilder(
        int index) {
      return amounts_.get(index);
    }
    private void ensureAmountsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<Amount> tmp = amounts_;
      if (!tmp.isModifiable()) {
        amounts_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    private void setAmounts(
        int index, Amount value) {
      value.getClass();
  ensureAmountsIsMutable();
      amounts_.set(index, value);
    }
    private void addAmounts(Amount value) {
      value.getClass();
  ensureAmountsIsMutable();
      amounts_.add(value);
    }
    private void addAmounts(
        int index, Amount value) {
      value.getClass();
  ensureAmountsIsMutable();
      amounts_.add(index, value);
    }

    private void addAllAmounts(
            Iterable<? extends Amount> values) {
      ensureAmountsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, amounts_);
    }

    private void clearAmounts() {
      amounts_ = emptyProtobufList();
    }

    private void removeAmounts(int index) {
      ensureAmountsIsMutable();
      amounts_.remove(index);
    }

    public static final int GAS_FIELD_NUMBER = 2;
    private long gas_;
    @Override
    public long getGas() {
      return gas_;
    }
    private void setGas(long value) {
      
      gas_ = value;
    }
    private void clearGas() {

      gas_ = 0L;
    }

    public static Fee parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Fee parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Fee parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Fee parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Fee parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Fee parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Fee parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Fee parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Fee parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Fee parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Fee parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Fee parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Fee prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          Fee, Builder> implements
        FeeOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public java.util.List<Amount> getAmountsList() {
        return java.util.Collections.unmodifiableList(
            instance.getAmountsList());
      }
      @Override
      public int getAmountsCount() {
        return instance.getAmountsCount();
      }
      @Override
      public Amount getAmounts(int index) {
        return instance.getAmounts(index);
      }
      public Builder setAmounts(
          int index, Amount value) {
        copyOnWrite();
        instance.setAmounts(index, value);
        return this;
      }
      public Builder setAmounts(
          int index, Amount.Builder builderForValue) {
        copyOnWrite();
        instance.setAmounts(index,
            builderForValue.build());
        return this;
      }
      public Builder addAmounts(Amount value) {
        copyOnWrite();
        instance.addAmounts(value);
        return this;
      }
      public Builder addAmounts(
          int index, Amount value) {
        copyOnWrite();
        instance.addAmounts(index, value);
        return this;
      }
      public Builder addAmounts(
          Amount.Builder builderForValue) {
        copyOnWrite();
        instance.addAmounts(builderForValue.build());
        return this;
      }

      public Builder addAmounts(
          int index, Amount.Builder builderForValue) {
        copyOnWrite();
        instance.addAmounts(index,
            builderForValue.build());
        return this;
      }

      public Builder addAllAmounts(
          Iterable<? extends Amount> values) {
        copyOnWrite();
        instance.addAllAmounts(values);
        return this;
      }

      public Builder clearAmounts() {
        copyOnWrite();
        instance.clearAmounts();
        return this;
      }

      public Builder removeAmounts(int index) {
        copyOnWrite();
        instance.removeAmounts(index);
        return this;
      }

      @Override
      public long getGas() {
        return instance.getGas();
      }
      public Builder setGas(long value) {
        copyOnWrite();
        instance.setGas(value);
        return this;
      }
      public Builder clearGas() {
        copyOnWrite();
        instance.clearGas();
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
          return new Fee();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names and schema read by the protobuf lite runtime.
            Object[] objects = new Object[] {
              "amounts_",
              Amount.class,
              "gas_",
            };
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u001b\u0002\u0003";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<Fee> parser = PARSER;
          if (parser == null) {
            synchronized (Fee.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<Fee>(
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


    private static final Fee DEFAULT_INSTANCE;
    static {
      Fee defaultInstance = new Fee();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        Fee.class, defaultInstance);
    }

    public static Fee getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Fee> PARSER;

    public static com.google.protobuf.Parser<Fee> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface MessageOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    boolean hasSendCoinsMessage();
    Message.Send getSendCoinsMessage();

    boolean hasBridgeTransferOut();
    Message.BridgeTransferOut getBridgeTransferOut();

    public Message.MessageOneofCase getMessageOneofCase();
  }
  public  static final class Message extends
      com.google.protobuf.GeneratedMessageLite<
          Message, Message.Builder> implements
      MessageOrBuilder {
    private Message() {
    }
    public interface SendOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

      String getFromAddress();
      com.google.protobuf.ByteString
          getFromAddressBytes();

      String getToAddress();
      com.google.protobuf.ByteString
          getToAddressBytes();

      java.util.List<Amount> 
          getAmountsList();
      Amount getAmounts(int index);
      int getAmountsCount();

      String getTypePrefix();
      com.google.protobuf.ByteString
          getTypePrefixBytes();
    }
    public  static final class Send extends
        com.google.protobuf.GeneratedMessageLite<
            Send, Send.Builder> implements
        SendOrBuilder {
      private Send() {
        fromAddress_ = "";
        toAddress_ = "";
        amounts_ = emptyProtobufList();
        typePrefix_ = "";
      }
      public static final int FROM_ADDRESS_FIELD_NUMBER = 1;
      private String fromAddress_;
      @Override
      public String getFromAddress() {
        return fromAddress_;
      }
      @Override
      public com.google.protobuf.ByteString
          getFromAddressBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(fromAddress_);
      }
      private void setFromAddress(
          String value) {
        value.getClass();
  
        fromAddress_ = value;
      }
      private void clearFromAddress() {

        fromAddress_ = getDefaultInstance().getFromAddress();
      }
      private void setFromAddressBytes(
          com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        fromAddress_ = value.toStringUtf8();
        
      }

      public static final int TO_ADDRESS_FIELD_NUMBER = 2;
      private String toAddress_;
      @Override
      public String getToAddress() {
        return toAddress_;
      }
      @Override
      public com.google.protobuf.ByteString
          getToAddressBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(toAddress_);
      }
      private void setToAddress(
          String value) {
        value.getClass();
  
        toAddress_ = value;
      }
      private void clearToAddress() {

        toAddress_ = getDefaultInstance().getToAddress();
      }
      private void setToAddressBytes(
          com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        toAddress_ = value.toStringUtf8();
        
      }

      public static final int AMOUNTS_FIELD_NUMBER = 3;
      private com.google.protobuf.Internal.ProtobufList<Amount> amounts_;
      @Override
      public java.util.List<Amount> getAmountsList() {
        return amounts_;
      }
      public java.util.List<? extends AmountOrBuilder> 
          getAmountsOrBuilderList() {
        return amounts_;
      }
      @Override
      public int getAmountsCount() {
        return amounts_.size();
      }
      @Override
      public Amount getAmounts(int index) {
        return amounts_.get(index);
      }
      public AmountOrBuilder getAmountsOrBuilder(
          int index) {
        return amounts_.get(index);
      }
      private void ensureAmountsIsMutable() {
        com.google.protobuf.Internal.ProtobufList<Amount> tmp = amounts_;
        if (!tmp.isModifiable()) {
          amounts_ =
              com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
         }
      }

      private void setAmounts(
          int index, Amount value) {
        value.getClass();
    ensureAmountsIsMutable();
        amounts_.set(index, value);
      }
      private void addAmounts(Amount value) {
        value.getClass();
    ensureAmountsIsMutable();
        amounts_.add(value);
      }
      private void addAmounts(
          int index, Amount value) {
        value.getClass();
    ensureAmountsIsMutable();
        amounts_.add(index, value);
      }

      private void addAllAmounts(
              Iterable<? extends Amount> values) {
        ensureAmountsIsMutable();
        com.google.protobuf.AbstractMessageLite.addAll(
            values, amounts_);
      }

      private void clearAmounts() {
        amounts_ = emptyProtobufList();
      }

      private void removeAmounts(int index) {
        ensureAmountsIsMutable();
        amounts_.remove(index);
      }

      public static final int TYPE_PREFIX_FIELD_NUMBER = 4;
      private String typePrefix_;
      @Override
      public String getTypePrefix() {
        return typePrefix_;
      }
      @Override
      public com.google.protobuf.ByteString
          getTypePrefixBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(typePrefix_);
      }
      private void setTypePrefix(
          String value) {
        value.getClass();
  
        typePrefix_ = value;
      }
      private void clearTypePrefix() {

        typePrefix_ = getDefaultInstance().getTypePrefix();
      }
      private void setTypePrefixBytes(
          com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        typePrefix_ = value.toStringUtf8();
        
      }

      public static Send parseFrom(
          java.nio.ByteBuffer data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static Send parseFrom(
          java.nio.ByteBuffer data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static Send parseFrom(
          com.google.protobuf.ByteString data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static Send parseFrom(
          com.google.protobuf.ByteString data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static Send parseFrom(byte[] data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static Send parseFrom(
          byte[] data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static Send parseFrom(java.io.InputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input);
      }
      public static Send parseFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static Send parseDelimitedFrom(java.io.InputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }
      public static Send parseDelimitedFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static Send parseFrom(
          com.google.protobuf.CodedInputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input);
      }
      public static Send parseFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
      }
      public static Builder newBuilder(Send prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
      }

      public static final class Builder extends
          com.google.protobuf.GeneratedMessageLite.Builder<
            Send, Builder> implements
          SendOrBuilder {
        private Builder() {
          super(DEFAULT_INSTANCE);
        }


        @Override
        public String getFromAddress() {
          return instance.getFromAddress();
        }
        @Override
        public com.google.protobuf.ByteString
            getFromAddressBytes() {
          return instance.getFromAddressBytes();
        }
        public Builder setFromAddress(
            String value) {
          copyOnWrite();
          instance.setFromAddress(value);
          return this;
        }
        public Builder clearFromAddress() {
          copyOnWrite();
          instance.clearFromAddress();
          return this;
        }
        public Builder setFromAddressBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setFromAddressBytes(value);
          return this;
        }

        @Override
        public String getToAddress() {
          return instance.getToAddress();
        }
        @Override
        public com.google.protobuf.ByteString
            getToAddressBytes() {
          return instance.getToAddressBytes();
        }
        public Builder setToAddress(
            String value) {
          copyOnWrite();
          instance.setToAddress(value);
          return this;
        }
        public Builder clearToAddress() {
          copyOnWrite();
          instance.clearToAddress();
          return this;
        }
        public Builder setToAddressBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setToAddressBytes(value);
          return this;
        }

        @Override
        public java.util.List<Amount> getAmountsList() {
          return java.util.Collections.unmodifiableList(
              instance.getAmountsList());
        }
        @Override
        public int getAmountsCount() {
          return instance.getAmountsCount();
        }
        @Override
        public Amount getAmounts(int index) {
          return instance.getAmounts(index);
        }
        public Builder setAmounts(
            int index, Amount value) {
          copyOnWrite();
          instance.setAmounts(index, value);
          return this;
        }
        public Builder setAmounts(
            int index, Amount.Builder builderForValue) {
          copyOnWrite();
          instance.setAmounts(index,
              builderForValue.build());
          return this;
        }
        public Builder addAmounts(Amount value) {
          copyOnWrite();
          instance.addAmounts(value);
          return this;
        }
        public Builder addAmounts(
            int index, Amount value) {
          copyOnWrite();
          instance.addAmounts(index, value);
          return this;
        }
        public Builder addAmounts(
            Amount.Builder builderForValue) {
          copyOnWrite();
          instance.addAmounts(builderForValue.build());
          return this;
        }

        public Builder addAmounts(
            int index, Amount.Builder builderForValue) {
          copyOnWrite();
          instance.addAmounts(index,
              builderForValue.build());
          return this;
        }

        public Builder addAllAmounts(
            Iterable<? extends Amount> values) {
          copyOnWrite();
          instance.addAllAmounts(values);
          return this;
        }

        public Builder clearAmounts() {
          copyOnWrite();
          instance.clearAmounts();
          return this;
        }

        public Builder removeAmounts(int index) {
          copyOnWrite();
          instance.removeAmounts(index);
          return this;
        }

        @Override
        public String getTypePrefix() {
          return instance.getTypePrefix();
        }
        @Override
        public com.google.protobuf.ByteString
            getTypePrefixBytes() {
          return instance.getTypePrefixBytes();
        }
        public Builder setTypePrefix(
            String value) {
          copyOnWrite();
          instance.setTypePrefix(value);
          return this;
        }
        public Builder clearTypePrefix() {
          copyOnWrite();
          instance.clearTypePrefix();
          return this;
        }
        public Builder setTypePrefixBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setTypePrefixBytes(value);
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
            return new Send();
          }
          case NEW_BUILDER: {
            return new Builder();
          }
          case BUILD_MESSAGE_INFO: {
              // Field names and schema read by the protobuf lite runtime.
              Object[] objects = new Object[] {
                "fromAddress_",
                "toAddress_",
                "amounts_",
                Amount.class,
                "typePrefix_",
              };
              String info =
                  "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0001\u0000\u0001\u0208\u0002\u0208" +
                  "\u0003\u001b\u0004\u0208";
              return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
          case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
          }
          case GET_PARSER: {
            com.google.protobuf.Parser<Send> parser = PARSER;
            if (parser == null) {
              synchronized (Send.class) {
                parser = PARSER;
                if (parser == null) {
                  parser =
                      new DefaultInstanceBasedParser<Send>(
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


      private static final Send DEFAULT_INSTANCE;
      static {
        Send defaultInstance = new Send();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          Send.class, defaultInstance);
      }

      public static Send getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static volatile com.google.protobuf.Parser<Send> PARSER;

      public static com.google.protobuf.Parser<Send> parser() {
        return DEFAULT_INSTANCE.getParserForType();
      }
    }

    public interface BridgeTransferOutOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

      String getFromAddress();
      com.google.protobuf.ByteString
          getFromAddressBytes();

      String getToAddress();
      com.google.protobuf.ByteString
          getToAddressBytes();

      boolean hasAmount();
      Amount getAmount();

      String getTypePrefix();
      com.google.protobuf.ByteString
          getTypePrefixBytes();
    }
    public  static final class BridgeTransferOut extends
        com.google.protobuf.GeneratedMessageLite<
            BridgeTransferOut, BridgeTransferOut.Builder> implements
        BridgeTransferOutOrBuilder {
      private BridgeTransferOut() {
        fromAddress_ = "";
        toAddress_ = "";
        typePrefix_ = "";
      }
      public static final int FROM_ADDRESS_FIELD_NUMBER = 1;
      private String fromAddress_;
      @Override
      public String getFromAddress() {
        return fromAddress_;
      }
      @Override
      public com.google.protobuf.ByteString
          getFromAddressBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(fromAddress_);
      }
      private void setFromAddress(
          String value) {
        value.getClass();
  
        fromAddress_ = value;
      }
      private void clearFromAddress() {

        fromAddress_ = getDefaultInstance().getFromAddress();
      }
      private void setFromAddressBytes(
          com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        fromAddress_ = value.toStringUtf8();
        
      }

      public static final int TO_ADDRESS_FIELD_NUMBER = 2;
      private String toAddress_;
      @Override
      public String getToAddress() {
        return toAddress_;
      }
      @Override
      public com.google.protobuf.ByteString
          getToAddressBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(toAddress_);
      }
      private void setToAddress(
          String value) {
        value.getClass();
  
        toAddress_ = value;
      }
      private void clearToAddress() {

        toAddress_ = getDefaultInstance().getToAddress();
      }
      private void setToAddressBytes(
          com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        toAddress_ = value.toStringUtf8();
        
      }

      public static final int AMOUNT_FIELD_NUMBER = 3;
      private Amount amount_;
      @Override
      public boolean hasAmount() {
        return amount_ != null;
      }
      @Override
      public Amount getAmount() {
        return amount_ == null ? Amount.getDefaultInstance() : amount_;
      }
      private void setAmount(Amount value) {
        value.getClass();
    amount_ = value;
        
      }
      private void mergeAmount(Amount value) {
        value.getClass();
    if (amount_ != null &&
          amount_ != Amount.getDefaultInstance()) {
        amount_ =
          Amount.newBuilder(amount_).mergeFrom(value).buildPartial();
      } else {
        amount_ = value;
      }
        
      }
      private void clearAmount() {  amount_ = null;

      }

      public static final int TYPE_PREFIX_FIELD_NUMBER = 4;
      private String typePrefix_;
      @Override
      public String getTypePrefix() {
        return typePrefix_;
      }
      @Override
      public com.google.protobuf.ByteString
          getTypePrefixBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(typePrefix_);
      }
      private void setTypePrefix(
          String value) {
        value.getClass();
  
        typePrefix_ = value;
      }
      private void clearTypePrefix() {

        typePrefix_ = getDefaultInstance().getTypePrefix();
      }
      private void setTypePrefixBytes(
          com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        typePrefix_ = value.toStringUtf8();
        
      }

      public static BridgeTransferOut parseFrom(
          java.nio.ByteBuffer data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static BridgeTransferOut parseFrom(
          java.nio.ByteBuffer data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static BridgeTransferOut parseFrom(
          com.google.protobuf.ByteString data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static BridgeTransferOut parseFrom(
          com.google.protobuf.ByteString data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static BridgeTransferOut parseFrom(byte[] data)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data);
      }
      public static BridgeTransferOut parseFrom(
          byte[] data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, data, extensionRegistry);
      }
      public static BridgeTransferOut parseFrom(java.io.InputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input);
      }
      public static BridgeTransferOut parseFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static BridgeTransferOut parseDelimitedFrom(java.io.InputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }
      public static BridgeTransferOut parseDelimitedFrom(
          java.io.InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }
      public static BridgeTransferOut parseFrom(
          com.google.protobuf.CodedInputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input);
      }
      public static BridgeTransferOut parseFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
            DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
      }
      public static Builder newBuilder(BridgeTransferOut prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
      }

      public static final class Builder extends
          com.google.protobuf.GeneratedMessageLite.Builder<
            BridgeTransferOut, Builder> implements
          BridgeTransferOutOrBuilder {
        private Builder() {
          super(DEFAULT_INSTANCE);
        }


        @Override
        public String getFromAddress() {
          return instance.getFromAddress();
        }
        @Override
        public com.google.protobuf.ByteString
            getFromAddressBytes() {
          return instance.getFromAddressBytes();
        }
        public Builder setFromAddress(
            String value) {
          copyOnWrite();
          instance.setFromAddress(value);
          return this;
        }
        public Builder clearFromAddress() {
          copyOnWrite();
          instance.clearFromAddress();
          return this;
        }
        public Builder setFromAddressBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setFromAddressBytes(value);
          return this;
        }

        @Override
        public String getToAddress() {
          return instance.getToAddress();
        }
        @Override
        public com.google.protobuf.ByteString
            getToAddressBytes() {
          return instance.getToAddressBytes();
        }
        public Builder setToAddress(
            String value) {
          copyOnWrite();
          instance.setToAddress(value);
          return this;
        }
        public Builder clearToAddress() {
          copyOnWrite();
          instance.clearToAddress();
          return this;
        }
        public Builder setToAddressBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setToAddressBytes(value);
          return this;
        }

        @Override
        public boolean hasAmount() {
          return instance.hasAmount();
        }
        @Override
        public Amount getAmount() {
          return instance.getAmount();
        }
        public Builder setAmount(Amount value) {
          copyOnWrite();
          instance.setAmount(value);
          return this;
          }
        public Builder setAmount(
            Amount.Builder builderForValue) {
          copyOnWrite();
          instance.setAmount(builderForValue.build());
          return this;
        }
        public Builder mergeAmount(Amount value) {
          copyOnWrite();
          instance.mergeAmount(value);
          return this;
        }
        public Builder clearAmount() {  copyOnWrite();
          instance.clearAmount();
          return this;
        }

        @Override
        public String getTypePrefix() {
          return instance.getTypePrefix();
        }
        @Override
        public com.google.protobuf.ByteString
            getTypePrefixBytes() {
          return instance.getTypePrefixBytes();
        }
        public Builder setTypePrefix(
            String value) {
          copyOnWrite();
          instance.setTypePrefix(value);
          return this;
        }
        public Builder clearTypePrefix() {
          copyOnWrite();
          instance.clearTypePrefix();
          return this;
        }
        public Builder setTypePrefixBytes(
            com.google.protobuf.ByteString value) {
          copyOnWrite();
          instance.setTypePrefixBytes(value);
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
            return new BridgeTransferOut();
          }
          case NEW_BUILDER: {
            return new Builder();
          }
          case BUILD_MESSAGE_INFO: {
              // Field names and schema read by the protobuf lite runtime.
              Object[] objects = new Object[] {
                "fromAddress_",
                "toAddress_",
                "amount_",
                "typePrefix_",
              };
              String info =
                  "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0208\u0002\u0208" +
                  "\u0003\t\u0004\u0208";
              return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
          case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
          }
          case GET_PARSER: {
            com.google.protobuf.Parser<BridgeTransferOut> parser = PARSER;
            if (parser == null) {
              synchronized (BridgeTransferOut.class) {
                parser = PARSER;
                if (parser == null) {
                  parser =
                      new DefaultInstanceBasedParser<BridgeTransferOut>(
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


      private static final BridgeTransferOut DEFAULT_INSTANCE;
      static {
        BridgeTransferOut defaultInstance = new BridgeTransferOut();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          BridgeTransferOut.class, defaultInstance);
      }

      public static BridgeTransferOut getDefaultInstance() {
        return DEFAULT_INSTANCE;
      }

      private static volatile com.google.protobuf.Parser<BridgeTransferOut> PARSER;

      public static com.google.protobuf.Parser<BridgeTransferOut> parser() {
        return DEFAULT_INSTANCE.getParserForType();
      }
    }

    private int messageOneofCase_ = 0;
    private Object messageOneof_;
    public enum MessageOneofCase
            {
      SEND_COINS_MESSAGE(1),
      BRIDGE_TRANSFER_OUT(2),
          MESSAGEONEOF_NOT_SET(0);
      private final int value;
      private MessageOneofCase(int value) {
        this.value = value;
      }
      /**
       * @param value The number of the enum to look for.
       * @return The enum associated with the given number.
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @java.lang.Deprecated
      public static MessageOneofCase valueOf(int value) {
        return forNumber(value);
      }

      public static MessageOneofCase forNumber(int value) {
        switch (value) {
          case 1: return SEND_COINS_MESSAGE;
          case 2: return BRIDGE_TRANSFER_OUT;
          case 0: return MESSAGEONEOF_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    public MessageOneofCase
        getMessageOneofCase() {
      return MessageOneofCase.forNumber(
          messageOneofCase_);
    }

    private void clearMessageOneof() {
      messageOneofCase_ = 0;
      messageOneof_ = null;
    }

    public static final int SEND_COINS_MESSAGE_FIELD_NUMBER = 1;
    @Override
    public boolean hasSendCoinsMessage() {
      return messageOneofCase_ == 1;
    }
    @Override
    public Send getSendCoinsMessage() {
      if (messageOneofCase_ == 1) {
         return (Send) messageOneof_;
      }
      return Send.getDefaultInstance();
    }
    private void setSendCoinsMessage(Send value) {
      value.getClass();
  messageOneof_ = value;
      messageOneofCase_ = 1;
    }
    private void mergeSendCoinsMessage(Send value) {
      value.getClass();
  if (messageOneofCase_ == 1 &&
          messageOneof_ != Send.getDefaultInstance()) {
        messageOneof_ = Send.newBuilder((Send) messageOneof_)
            .mergeFrom(value).buildPartial();
      } else {
        messageOneof_ = value;
      }
      messageOneofCase_ = 1;
    }
    private void clearSendCoinsMessage() {
      if (messageOneofCase_ == 1) {
        messageOneofCase_ = 0;
        messageOneof_ = null;
      }
    }

    public static final int BRIDGE_TRANSFER_OUT_FIELD_NUMBER = 2;
    @Override
    public boolean hasBridgeTransferOut() {
      return messageOneofCase_ == 2;
    }
    @Override
    public BridgeTransferOut getBridgeTransferOut() {
      if (messageOneofCase_ == 2) {
         return (BridgeTransferOut) messageOneof_;
      }
      return BridgeTransferOut.getDefaultInstance();
    }
    private void setBridgeTransferOut(BridgeTransferOut value) {
      value.getClass();
  messageOneof_ = value;
      messageOneofCase_ = 2;
    }
    private void mergeBridgeTransferOut(BridgeTransferOut value) {
      value.getClass();
  if (messageOneofCase_ == 2 &&
          messageOneof_ != BridgeTransferOut.getDefaultInstance()) {
        messageOneof_ = BridgeTransferOut.newBuilder((BridgeTransferOut) messageOneof_)
            .mergeFrom(value).buildPartial();
      } else {
        messageOneof_ = value;
      }
      messageOneofCase_ = 2;
    }
    private void clearBridgeTransferOut() {
      if (messageOneofCase_ == 2) {
        messageOneofCase_ = 0;
        messageOneof_ = null;
      }
    }

    public static Message parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Message parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Message parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Message parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Message parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static Message parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Message parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Message parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Message parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Message parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Message parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static Message parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Message prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          Message, Builder> implements
        MessageOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      @Override
      public MessageOneofCase
          getMessageOneofCase() {
        return instance.getMessageOneofCase();
      }

      public Builder clearMessageOneof() {
        copyOnWrite();
        instance.clearMessageOneof();
        return this;
      }


      @Override
      public boolean hasSendCoinsMessage() {
        return instance.hasSendCoinsMessage();
      }
      @Override
      public Send getSendCoinsMessage() {
        return instance.getSendCoinsMessage();
      }
      public Builder setSendCoinsMessage(Send value) {
        copyOnWrite();
        instance.setSendCoinsMessage(value);
        return this;
        }
      public Builder setSendCoinsMessage(
          Send.Builder builderForValue) {
        copyOnWrite();
        instance.setSendCoinsMessage(builderForValue.build());
        return this;
      }
      public Builder mergeSendCoinsMessage(Send value) {
        copyOnWrite();
        instance.mergeSendCoinsMessage(value);
        return this;
      }
      public Builder clearSendCoinsMessage() {
        copyOnWrite();
        instance.clearSendCoinsMessage();
        return this;
      }

      @Override
      public boolean hasBridgeTransferOut() {
        return instance.hasBridgeTransferOut();
      }
      @Override
      public BridgeTransferOut getBridgeTransferOut() {
        return instance.getBridgeTransferOut();
      }
      public Builder setBridgeTransferOut(BridgeTransferOut value) {
        copyOnWrite();
        instance.setBridgeTransferOut(value);
        return this;
        }
      public Builder setBridgeTransferOut(
          BridgeTransferOut.Builder builderForValue) {
        copyOnWrite();
        instance.setBridgeTransferOut(builderForValue.build());
        return this;
      }
      public Builder mergeBridgeTransferOut(BridgeTransferOut value) {
        copyOnWrite();
        instance.mergeBridgeTransferOut(value);
        return this;
      }
      public Builder clearBridgeTransferOut() {
        copyOnWrite();
        instance.clearBridgeTransferOut();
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
          return new Message();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names and schema read by the protobuf lite runtime.
            Object[] objects = new Object[] {
              "messageOneof_",
              "messageOneofCase_",
              Send.class,
              BridgeTransferOut.class,
            };
            String info =
                "\u0000\u0002\u0001\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001<\u0000\u0002<\u0000";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<Message> parser = PARSER;
          if (parser == null) {
            synchronized (Message.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<Message>(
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


    private static final Message DEFAULT_INSTANCE;
    static {
      Message defaultInstance = new Message();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        Message.class, defaultInstance);
    }

    public static Message getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Message> PARSER;

    public static com.google.protobuf.Parser<Message> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
