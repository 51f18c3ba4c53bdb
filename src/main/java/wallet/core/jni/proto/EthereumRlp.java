package wallet.core.jni.proto;

public final class EthereumRlp {
  private EthereumRlp() {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface EncodingInputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    boolean hasItem();
    wallet.core.jni.proto.EthereumRlp.RlpItem getItem();

    @java.lang.Override
    boolean isInitialized();
  }
  public  static final class EncodingInput extends
      com.google.protobuf.GeneratedMessageLite<
          EncodingInput, EncodingInput.Builder> implements
      EncodingInputOrBuilder {
    private EncodingInput() {
    }
    public static final int ITEM_FIELD_NUMBER = 1;
    private wallet.core.jni.proto.EthereumRlp.RlpItem item_;
    @java.lang.Override
    public boolean hasItem() {
      return item_ != null;
    }
    @java.lang.Override
    public wallet.core.jni.proto.EthereumRlp.RlpItem getItem() {
      return item_ == null ? wallet.core.jni.proto.EthereumRlp.RlpItem.getDefaultInstance() : item_;
    }
    private void setItem(wallet.core.jni.proto.EthereumRlp.RlpItem value) {
      value.getClass();
  item_ = value;
      
      }
    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeItem(wallet.core.jni.proto.EthereumRlp.RlpItem value) {
      value.getClass();
  if (item_ != null &&
        item_ != wallet.core.jni.proto.EthereumRlp.RlpItem.getDefaultInstance()) {
      item_ =
        wallet.core.jni.proto.EthereumRlp.RlpItem.newBuilder(item_).mergeFrom(value).buildPartial();
    } else {
      item_ = value;
    }

    }
    private void clearItem() {  item_ = null;
      
    }

    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingInput parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.EthereumRlp.EncodingInput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.EthereumRlp.EncodingInput, Builder> implements
        wallet.core.jni.proto.EthereumRlp.EncodingInputOrBuilder {
      // Construct using wallet.core.jni.proto.EthereumRlp.EncodingInput.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      public Builder setItem(wallet.core.jni.proto.EthereumRlp.RlpItem.Builder builderForValue) {
        copyOnWrite();
        instance.setItem(builderForValue.build());
        return this;
      }
      public Builder setItem(wallet.core.jni.proto.EthereumRlp.RlpItem value) {
        copyOnWrite();
        instance.setItem(value);
        return this;
        }
      public Builder clearItem() {
        copyOnWrite();
        instance.clearItem();
        return this;
      }
      @java.lang.Override
      public boolean hasItem() {
        return instance.hasItem();
      }
      @java.lang.Override
      public wallet.core.jni.proto.EthereumRlp.RlpItem getItem() {
        return instance.getItem();
      }
      public Builder mergeItem(wallet.core.jni.proto.EthereumRlp.RlpItem value) {
        copyOnWrite();
        instance.mergeItem(value);
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new wallet.core.jni.proto.EthereumRlp.EncodingInput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "item_",
            };
            java.lang.String info =
                "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.EthereumRlp.EncodingInput> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.EthereumRlp.EncodingInput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.EthereumRlp.EncodingInput>(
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


    private static final wallet.core.jni.proto.EthereumRlp.EncodingInput DEFAULT_INSTANCE;
    static {
      EncodingInput defaultInstance = new EncodingInput();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        EncodingInput.class, defaultInstance);
    }

    public static wallet.core.jni.proto.EthereumRlp.EncodingInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<EncodingInput> PARSER;

    public static com.google.protobuf.Parser<EncodingInput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface EncodingOutputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    com.google.protobuf.ByteString getEncoded();

    int getErrorValue();
    wallet.core.jni.proto.Common.SigningError getError();

    java.lang.String getErrorMessage();
    com.google.protobuf.ByteString
        getErrorMessageBytes();

    @java.lang.Override
    boolean isInitialized();
  }
  public static final class EncodingOutput extends
      com.google.protobuf.GeneratedMessageLite<
          EncodingOutput, EncodingOutput.Builder> implements
      EncodingOutputOrBuilder {
    private EncodingOutput() {
      encoded_ = com.google.protobuf.ByteString.EMPTY;
      errorMessage_ = "";
    }
    public static final int ENCODED_FIELD_NUMBER = 1;
    private com.google.protobuf.ByteString encoded_;
    @java.lang.Override
    public com.google.protobuf.ByteString getEncoded() {
      return encoded_;
    }
    private void setEncoded(com.google.protobuf.ByteString value) {
      value.getClass();
  encoded_ = value;
      
      }
    private void clearEncoded() {
      
      encoded_ = getDefaultInstance().getEncoded();
    }

    public static final int ERROR_FIELD_NUMBER = 2;
    private int error_;
    @java.lang.Override
    public int getErrorValue() {
      return error_;
    }
    @java.lang.Override
    public wallet.core.jni.proto.Common.SigningError getError() {
      wallet.core.jni.proto.Common.SigningError result = wallet.core.jni.proto.Common.SigningError.forNumber(error_);
      return result == null ? wallet.core.jni.proto.Common.SigningError.UNRECOGNIZED : result;
    }
    private void setErrorValue(int value) {
        error_ = value;
    }
    private void setError(wallet.core.jni.proto.Common.SigningError value) {
      error_ = value.getNumber();
        
    }
    private void clearError() {
      
      error_ = 0;
    }

    public static final int ERROR_MESSAGE_FIELD_NUMBER = 3;
    private java.lang.String errorMessage_;
    @java.lang.Override
    public java.lang.String getErrorMessage() {
      return errorMessage_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getErrorMessageBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(errorMessage_);
    }
    private void setErrorMessage(
        java.lang.String value) {
      value.getClass();
  errorMessage_ = value;
      
      }
    private void clearErrorMessage() {
      
      errorMessage_ = getDefaultInstance().getErrorMessage();
    }
    private void setErrorMessageBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      errorMessage_ = value.toStringUtf8();
      
    }

    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.EthereumRlp.EncodingOutput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.EthereumRlp.EncodingOutput, Builder> implements
        wallet.core.jni.proto.EthereumRlp.EncodingOutputOrBuilder {
      // Construct using wallet.core.jni.proto.EthereumRlp.EncodingOutput.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public com.google.protobuf.ByteString getEncoded() {
        return instance.getEncoded();
      }
      public Builder setEncoded(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setEncoded(value);
        return this;
        }
      public Builder clearEncoded() {
        copyOnWrite();
        instance.clearEncoded();
        return this;
      }

      @java.lang.Override
      public int getErrorValue() {
        return instance.getErrorValue();
      }
      public Builder setErrorValue(int value) {
        copyOnWrite();
        instance.setErrorValue(value);
        return this;
      }
      @java.lang.Override
      public wallet.core.jni.proto.Common.SigningError getError() {
        return instance.getError();
      }
      public Builder setError(wallet.core.jni.proto.Common.SigningError value) {
        copyOnWrite();
        instance.setError(value);
        return this;
      }
      public Builder clearError() {
        copyOnWrite();
        instance.clearError();
        return this;
      }

      @java.lang.Override
      public java.lang.String getErrorMessage() {
        return instance.getErrorMessage();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getErrorMessageBytes() {
        return instance.getErrorMessageBytes();
      }
      public Builder setErrorMessage(
          java.lang.String value) {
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
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new wallet.core.jni.proto.EthereumRlp.EncodingOutput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "encoded_",
              "error_",
              "errorMessage_",
            };
            java.lang.String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\n\u0002\f" +
                "\u0003\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.EthereumRlp.EncodingOutput> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.EthereumRlp.EncodingOutput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.EthereumRlp.EncodingOutput>(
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


    private static final wallet.core.jni.proto.EthereumRlp.EncodingOutput DEFAULT_INSTANCE;
    static {
      EncodingOutput defaultInstance = new EncodingOutput();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        EncodingOutput.class, defaultInstance);
    }

    public static wallet.core.jni.proto.EthereumRlp.EncodingOutput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<EncodingOutput> PARSER;

    public static com.google.protobuf.Parser<EncodingOutput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface RlpItemOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    boolean hasStringItem();
    java.lang.String getStringItem();
    com.google.protobuf.ByteString
        getStringItemBytes();

    boolean hasNumberU64();
    long getNumberU64();

    boolean hasNumberU256();
    com.google.protobuf.ByteString getNumberU256();

    boolean hasAddress();
    java.lang.String getAddress();
    com.google.protobuf.ByteString
        getAddressBytes();

    boolean hasData();
    com.google.protobuf.ByteString getData();

    boolean hasList();
    wallet.core.jni.proto.EthereumRlp.RlpList getList();

    boolean hasRawEncoded();
    com.google.protobuf.ByteString getRawEncoded();

    wallet.core.jni.proto.EthereumRlp.RlpItem.ItemCase getItemCase();

    @java.lang.Override
    boolean isInitialized();
  }
  public static final class RlpItem extends
      com.google.protobuf.GeneratedMessageLite<
          RlpItem, RlpItem.Builder> implements
      RlpItemOrBuilder {
    private RlpItem() {
    }
    private int itemCase_ = 0;
    // Value of the oneof field selected by itemCase_
    private java.lang.Object item_;
    public enum ItemCase {
      STRING_ITEM(1),
      NUMBER_U64(2),
      NUMBER_U256(3),
      ADDRESS(4),
      DATA(5),
      LIST(6),
      RAW_ENCODED(7),
      ITEM_NOT_SET(0);
      private final int value;
      private ItemCase(int value) {
        this.value = value;
      }
      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @java.lang.Deprecated
      public static ItemCase valueOf(int value) {
        return forNumber(value);
      }

      public static ItemCase forNumber(int value) {
        switch (value) {
          case 1: return STRING_ITEM;
          case 2: return NUMBER_U64;
          case 3: return NUMBER_U256;
          case 4: return ADDRESS;
          case 5: return DATA;
          case 6: return LIST;
          case 7: return RAW_ENCODED;
          case 0: return ITEM_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    @java.lang.Override
    public ItemCase
    getItemCase() {
      return ItemCase.forNumber(
          itemCase_);
    }

    private void clearItem() {
      itemCase_ = 0;
      item_ = null;
    }

    public static final int STRING_ITEM_FIELD_NUMBER = 1;
    @java.lang.Override
    public boolean hasStringItem() {
      return itemCase_ == 1;
    }
    @java.lang.Override
    public java.lang.String getStringItem() {
      java.lang.String ref = "";
      if (itemCase_ == 1) {
        ref = (java.lang.String) item_;
      }
      return ref;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getStringItemBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(
          itemCase_ == 1 ? (java.lang.String) item_ : "");
    }
    private void setStringItem(
        java.lang.String value) {
      value.getClass();
  itemCase_ = 1;
      item_ = value;
      
      }
    private void clearStringItem() {
      if (itemCase_ == 1) {
        itemCase_ = 0;
        item_ = null;
      }
    }
    private void setStringItemBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      itemCase_ = 1;
      item_ = value.toStringUtf8();

    }

    public static final int NUMBER_U64_FIELD_NUMBER = 2;
    @java.lang.Override
    public boolean hasNumberU64() {
      return itemCase_ == 2;
    }
    @java.lang.Override
    public long getNumberU64() {
      if (itemCase_ == 2) {
        return (java.lang.Long) item_;
      }  else {
        return  0L ;
      }
    }
    private void setNumberU64(long value) {
      itemCase_ = 2;
      item_ = value;
    }
    private void clearNumberU64() {
      if (itemCase_ == 2) {
        itemCase_ = 0;
        item_ = null;
      }
    }

    public static final int NUMBER_U256_FIELD_NUMBER = 3;
    @java.lang.Override
    public boolean hasNumberU256() {
      return itemCase_ == 3;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString getNumberU256() {
      if (itemCase_ == 3) {
        return (com.google.protobuf.ByteString) item_;
      }  else {
        return com.google.protobuf.ByteString.EMPTY;
      }
    }
    private void setNumberU256(com.google.protobuf.ByteString value) {
      value.getClass();
  itemCase_ = 3;
      item_ = value;
      
      }
    private void clearNumberU256() {
      if (itemCase_ == 3) {
        itemCase_ = 0;
        item_ = null;
      }
    }

    public static final int ADDRESS_FIELD_NUMBER = 4;
    @java.lang.Override
    public boolean hasAddress() {
      return itemCase_ == 4;
    }
    @java.lang.Override
    public java.lang.String getAddress() {
      java.lang.String ref = "";
      if (itemCase_ == 4) {
        ref = (java.lang.String) item_;
      }
      return ref;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getAddressBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(
          itemCase_ == 4 ? (java.lang.String) item_ : "");
    }
    private void setAddress(
        java.lang.String value) {
      value.getClass();
  itemCase_ = 4;
      item_ = value;
      
      }
    private void clearAddress() {
      if (itemCase_ == 4) {
        itemCase_ = 0;
        item_ = null;
      }
    }
    private void setAddressBytes(
        com.google.protobuf.ByteString value) {
      com.google.protobuf.AbstractMessageLite.checkByteStringIsUtf8(value);
      itemCase_ = 4;
      item_ = value.toStringUtf8();

    }

    public static final int DATA_FIELD_NUMBER = 5;
    @java.lang.Override
    public boolean hasData() {
      return itemCase_ == 5;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString getData() {
      if (itemCase_ == 5) {
        return (com.google.protobuf.ByteString) item_;
      }  else {
        return com.google.protobuf.ByteString.EMPTY;
      }
    }
    private void setData(com.google.protobuf.ByteString value) {
      value.getClass();
  itemCase_ = 5;
      item_ = value;
      
      }
    private void clearData() {
      if (itemCase_ == 5) {
        itemCase_ = 0;
        item_ = null;
      }
    }

    public static final int LIST_FIELD_NUMBER = 6;
    @java.lang.Override
    public boolean hasList() {
      return itemCase_ == 6;
    }
    @java.lang.Override
    public wallet.core.jni.proto.EthereumRlp.RlpList getList() {
      if (itemCase_ == 6) {
         return (wallet.core.jni.proto.EthereumRlp.RlpList) item_;
      }
      return wallet.core.jni.proto.EthereumRlp.RlpList.getDefaultInstance();
    }
    private void setList(wallet.core.jni.proto.EthereumRlp.RlpList value) {
      value.getClass();
  item_ = value;
      itemCase_ = 6;
    }
    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeList(wallet.core.jni.proto.EthereumRlp.RlpList value) {
      value.getClass();
  if (itemCase_ == 6 &&
          item_ != wallet.core.jni.proto.EthereumRlp.RlpList.getDefaultInstance()) {
        item_ = wallet.core.jni.proto.EthereumRlp.RlpList.newBuilder((wallet.core.jni.proto.EthereumRlp.RlpList) item_)
            .mergeFrom(value).buildPartial();
      } else {
        item_ = value;
      }
      itemCase_ = 6;
    }
    private void clearList() {
      if (itemCase_ == 6) {
        itemCase_ = 0;
        item_ = null;
      }
    }

    public static final int RAW_ENCODED_FIELD_NUMBER = 7;
    @java.lang.Override
    public boolean hasRawEncoded() {
      return itemCase_ == 7;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString getRawEncoded() {
      if (itemCase_ == 7) {
        return (com.google.protobuf.ByteString) item_;
      }  else {
        return com.google.protobuf.ByteString.EMPTY;
      }
    }
    private void setRawEncoded(com.google.protobuf.ByteString value) {
      value.getClass();
  itemCase_ = 7;
      item_ = value;
      
      }
    private void clearRawEncoded() {
      if (itemCase_ == 7) {
        itemCase_ = 0;
        item_ = null;
      }
    }

    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpItem parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.EthereumRlp.RlpItem prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.EthereumRlp.RlpItem, Builder> implements
        wallet.core.jni.proto.EthereumRlp.RlpItemOrBuilder {
      // Construct using wallet.core.jni.proto.EthereumRlp.RlpItem.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      @Override
      public ItemCase
          getItemCase() {
        return instance.getItemCase();
      }

      public Builder clearItem() {
        copyOnWrite();
        instance.clearItem();
        return this;
      }


      @java.lang.Override
      public boolean hasStringItem() {
        return instance.hasStringItem();
      }
      @java.lang.Override
      public java.lang.String getStringItem() {
        return instance.getStringItem();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getStringItemBytes() {
        return instance.getStringItemBytes();
      }
      public Builder setStringItem(
          java.lang.String value) {
        copyOnWrite();
        instance.setStringItem(value);
        return this;
      }
      public Builder clearStringItem() {
        copyOnWrite();
        instance.clearStringItem();
        return this;
      }
      public Builder setStringItemBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setStringItemBytes(value);
        return this;
      }

      @java.lang.Override
      public boolean hasNumberU64() {
        return instance.hasNumberU64();
      }
      @java.lang.Override
      public long getNumberU64() {
        return instance.getNumberU64();
      }
      public Builder setNumberU64(long value) {
        copyOnWrite();
        instance.setNumberU64(value);
        return this;
      }
      public Builder clearNumberU64() {
        copyOnWrite();
        instance.clearNumberU64();
        return this;
      }

      @java.lang.Override
      public boolean hasNumberU256() {
        return instance.hasNumberU256();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString getNumberU256() {
        return instance.getNumberU256();
      }
      public Builder setNumberU256(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setNumberU256(value);
        return this;
        }
      public Builder clearNumberU256() {
        copyOnWrite();
        instance.clearNumberU256();
        return this;
      }

      @java.lang.Override
      public boolean hasAddress() {
        return instance.hasAddress();
      }
      @java.lang.Override
      public java.lang.String getAddress() {
        return instance.getAddress();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getAddressBytes() {
        return instance.getAddressBytes();
      }
      public Builder setAddress(
          java.lang.String value) {
        copyOnWrite();
        instance.setAddress(value);
        return this;
      }
      public Builder clearAddress() {
        copyOnWrite();
        instance.clearAddress();
        return this;
      }
      public Builder setAddressBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setAddressBytes(value);
        return this;
      }

      @java.lang.Override
      public boolean hasData() {
        return instance.hasData();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString getData() {
        return instance.getData();
      }
      public Builder setData(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setData(value);
        return this;
        }
      public Builder clearData() {
        copyOnWrite();
        instance.clearData();
        return this;
      }

      @java.lang.Override
      public boolean hasList() {
        return instance.hasList();
      }
      @java.lang.Override
      public wallet.core.jni.proto.EthereumRlp.RlpList getList() {
        return instance.getList();
      }
      public Builder setList(wallet.core.jni.proto.EthereumRlp.RlpList value) {
        copyOnWrite();
        instance.setList(value);
        return this;
        }
      public Builder setList(
          wallet.core.jni.proto.EthereumRlp.RlpList.Builder builderForValue) {
        copyOnWrite();
        instance.setList(builderForValue.build());
        return this;
      }
      public Builder mergeList(wallet.core.jni.proto.EthereumRlp.RlpList value) {
        copyOnWrite();
        instance.mergeList(value);
        return this;
      }
      public Builder clearList() {
        copyOnWrite();
        instance.clearList();
        return this;
      }

      @java.lang.Override
      public boolean hasRawEncoded() {
        return instance.hasRawEncoded();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString getRawEncoded() {
        return instance.getRawEncoded();
      }
      public Builder setRawEncoded(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setRawEncoded(value);
        return this;
        }
      public Builder clearRawEncoded() {
        copyOnWrite();
        instance.clearRawEncoded();
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new wallet.core.jni.proto.EthereumRlp.RlpItem();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "item_",
              "itemCase_",
              wallet.core.jni.proto.EthereumRlp.RlpList.class,
            };
            java.lang.String info =
                "\u0000\u0007\u0001\u0000\u0001\u0007\u0007\u0000\u0000\u0000\u0001\u023b\u0000" +
                "\u00026\u0000\u0003=\u0000\u0004\u023b\u0000\u0005=\u0000\u0006<\u0000\u0007=\u0000";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.EthereumRlp.RlpItem> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.EthereumRlp.RlpItem.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.EthereumRlp.RlpItem>(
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


    private static final wallet.core.jni.proto.EthereumRlp.RlpItem DEFAULT_INSTANCE;
    static {
      RlpItem defaultInstance = new RlpItem();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        RlpItem.class, defaultInstance);
    }

    public static wallet.core.jni.proto.EthereumRlp.RlpItem getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<RlpItem> PARSER;

    public static com.google.protobuf.Parser<RlpItem> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface RlpListOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    @java.lang.Override
    com.google.protobuf.MessageLite getDefaultInstanceForType();

    java.util.List<wallet.core.jni.proto.EthereumRlp.RlpItem> 
        getItemsList();
    wallet.core.jni.proto.EthereumRlp.RlpItem getItems(int index);
    int getItemsCount();

    @java.lang.Override
    boolean isInitialized();
  }
  public static final class RlpList extends
      com.google.protobuf.GeneratedMessageLite<
          RlpList, RlpList.Builder> implements
      RlpListOrBuilder {
    private RlpList() {
      items_ = emptyProtobufList();
    }
    public static final int ITEMS_FIELD_NUMBER = 1;
    private com.google.protobuf.Internal.ProtobufList<wallet.core.jni.proto.EthereumRlp.RlpItem> items_;
    @java.lang.Override
    public java.util.List<wallet.core.jni.proto.EthereumRlp.RlpItem> getItemsList() {
      return items_;
    }
    public java.util.List<? extends wallet.core.jni.proto.EthereumRlp.RlpItemOrBuilder> 
        getItemsOrBuilderList() {
      return items_;
    }
    @java.lang.Override
    public int getItemsCount() {
      return items_.size();
    }
    @java.lang.Override
    public wallet.core.jni.proto.EthereumRlp.RlpItem getItems(int index) {
      return items_.get(index);
    }
    public wallet.core.jni.proto.EthereumRlp.RlpItemOrBuilder getItemsOrBuilder(
        int index) {
      return items_.get(index);
    }
    private void ensureItemsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<wallet.core.jni.proto.EthereumRlp.RlpItem> tmp = items_;
      if (!tmp.isModifiable()) {
        items_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    private void setItems(
        int index, wallet.core.jni.proto.EthereumRlp.RlpItem value) {
      value.getClass();
  ensureItemsIsMutable();
      items_.set(index, value);
    }
    private void addItems(wallet.core.jni.proto.EthereumRlp.RlpItem value) {
      value.getClass();
  ensureItemsIsMutable();
      items_.add(value);
    }
    private void addItems(
        int index, wallet.core.jni.proto.EthereumRlp.RlpItem value) {
      value.getClass();
  ensureItemsIsMutable();
      items_.add(index, value);
    }
    private void addAllItems(
        java.lang.Iterable<? extends wallet.core.jni.proto.EthereumRlp.RlpItem> values) {
      ensureItemsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, items_);
    }
    private void clearItems() {
      items_ = emptyProtobufList();
    }
    private void removeItems(int index) {
      ensureItemsIsMutable();
      items_.remove(index);
    }

    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.EthereumRlp.RlpList parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.EthereumRlp.RlpList prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.EthereumRlp.RlpList, Builder> implements
        wallet.core.jni.proto.EthereumRlp.RlpListOrBuilder {
      // Construct using wallet.core.jni.proto.EthereumRlp.RlpList.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public java.util.List<wallet.core.jni.proto.EthereumRlp.RlpItem> getItemsList() {
        return java.util.Collections.unmodifiableList(
            instance.getItemsList());
      }
      @java.lang.Override
      public int getItemsCount() {
        return instance.getItemsCount();
      }
      @java.lang.Override
      public wallet.core.jni.proto.EthereumRlp.RlpItem getItems(int index) {
        return instance.getItems(index);
      }
      public Builder setItems(
          int index, wallet.core.jni.proto.EthereumRlp.RlpItem value) {
        copyOnWrite();
        instance.setItems(index, value);
        return this;
      }
      public Builder setItems(
          int index, wallet.core.jni.proto.EthereumRlp.RlpItem.Builder builderForValue) {
        copyOnWrite();
        instance.setItems(index,
            builderForValue.build());
        return this;
      }
      public Builder addItems(wallet.core.jni.proto.EthereumRlp.RlpItem value) {
        copyOnWrite();
        instance.addItems(value);
        return this;
      }
      public Builder addItems(
          int index, wallet.core.jni.proto.EthereumRlp.RlpItem value) {
        copyOnWrite();
        instance.addItems(index, value);
        return this;
      }
      public Builder addItems(
          wallet.core.jni.proto.EthereumRlp.RlpItem.Builder builderForValue) {
        copyOnWrite();
        instance.addItems(builderForValue.build());
        return this;
      }
      public Builder addItems(
          int index, wallet.core.jni.proto.EthereumRlp.RlpItem.Builder builderForValue) {
        copyOnWrite();
        instance.addItems(index,
            builderForValue.build());
        return this;
      }
      public Builder addAllItems(
          java.lang.Iterable<? extends wallet.core.jni.proto.EthereumRlp.RlpItem> values) {
        copyOnWrite();
        instance.addAllItems(values);
        return this;
      }
      public Builder clearItems() {
        copyOnWrite();
        instance.clearItems();
        return this;
      }
      public Builder removeItems(int index) {
        copyOnWrite();
        instance.removeItems(index);
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new wallet.core.jni.proto.EthereumRlp.RlpList();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "items_",
              wallet.core.jni.proto.EthereumRlp.RlpItem.class,
            };
            java.lang.String info =
                "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.EthereumRlp.RlpList> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.EthereumRlp.RlpList.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.EthereumRlp.RlpList>(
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


    private static final wallet.core.jni.proto.EthereumRlp.RlpList DEFAULT_INSTANCE;
    static {
      RlpList defaultInstance = new RlpList();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        RlpList.class, defaultInstance);
    }

    public static wallet.core.jni.proto.EthereumRlp.RlpList getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<RlpList> PARSER;

    public static com.google.protobuf.Parser<RlpList> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
