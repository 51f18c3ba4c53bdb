package wallet.core.jni.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class WalletConnect {
  private WalletConnect() {
  }
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface ParseRequestInputOrBuilder extends MessageLiteOrBuilder {
    @Override
    MessageLite getDefaultInstanceForType();
    int getProtocolValue();
    Protocol getProtocol();
    String getPayload();
    ByteString getPayloadBytes();
    int getMethodValue();
    Method getMethod();
    @Override
    boolean isInitialized();
  }
  public enum Protocol implements Internal.EnumLite {
    V2(0),
    UNRECOGNIZED(-1)
    ;
    public static final int V2_VALUE = 0;
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }
    @Deprecated
    public static Protocol valueOf(int value) {
      return forNumber(value);
    }
    public static Protocol forNumber(int value) {
      switch (value) {
        case 0: return V2;
        default: return null;
      }
    }
    public static Internal.EnumLiteMap<Protocol>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        Protocol> internalValueMap =
          new Internal.EnumLiteMap<Protocol>() {
            public Protocol findValueByNumber(int number) {
              return Protocol.forNumber(number);
            }
          };
    public static Internal.EnumVerifier 
        internalGetVerifier() {
      return ProtocolVerifier.INSTANCE;
    }
    private static final class ProtocolVerifier implements 
         Internal.EnumVerifier { 
            static final Internal.EnumVerifier           INSTANCE = new ProtocolVerifier();
            @Override
            public boolean isInRange(int number) {
              return Protocol.forNumber(number) != null;
            }
    };

    private final int value;
    private Protocol(int value) {
      this.value = value;
    }
  }
  public enum Method implements Internal.EnumLite {
    Unknown(0),
    CosmosSignAmino(1),
    SolanaSignTransaction(2),
    UNRECOGNIZED(-1)
    ;
    public static final int Unknown_VALUE = 0;
    public static final int CosmosSignAmino_VALUE = 1;
    public static final int SolanaSignTransaction_VALUE = 2;
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }
    @Deprecated
    public static Method valueOf(int value) {
      return forNumber(value);
    }
    public static Method forNumber(int value) {
      switch (value) {
        case 0: return Unknown;
        case 1: return CosmosSignAmino;
        case 2: return SolanaSignTransaction;
        default: return null;
      }
    }
    public static Internal.EnumLiteMap<Method>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        Method> internalValueMap =
          new Internal.EnumLiteMap<Method>() {
            public Method findValueByNumber(int number) {
              return Method.forNumber(number);
            }
          };
    public static Internal.EnumVerifier 
        internalGetVerifier() {
      return MethodVerifier.INSTANCE;
    }
    private static final class MethodVerifier implements 
         Internal.EnumVerifier { 
            static final Internal.EnumVerifier           INSTANCE = new MethodVerifier();
            @Override
            public boolean isInRange(int number) {
              return Method.forNumber(number) != null;
            }
    };

    private final int value;
    private Method(int value) {
      this.value = value;
    }
  }
  public static final class ParseRequestInput extends
      GeneratedMessageLite<
          ParseRequestInput, ParseRequestInput.Builder> implements
      ParseRequestInputOrBuilder {
    private ParseRequestInput() {
      payload_ = "";
    }
    public static final int PROTOCOL_FIELD_NUMBER = 1;
    private int protocol_;
    @Override
    public int getProtocolValue() {
      return protocol_;
    }
    @Override
    public Protocol getProtocol() {
      Protocol result = Protocol.forNumber(protocol_);
      return result == null ? Protocol.UNRECOGNIZED : result;
    }
    private void setProtocolValue(int value) {
        protocol_ = value;
    }
    private void setProtocol(Protocol value) {
      protocol_ = value.getNumber();
    }
    private void clearProtocol() {
      protocol_ = 0;
    }

    public static final int PAYLOAD_FIELD_NUMBER = 3;
    private String payload_;
    @Override
    public String getPayload() {
      return payload_;
    }
    @Override
    public ByteString
        getPayloadBytes() {
      return ByteString.copyFromUtf8(payload_);
    }
    private void setPayload(
        String value) {
      value.getClass();
      payload_ = value;
    }
    private void clearPayload() {
      payload_ = getDefaultInstance().getPayload();
    }
    private void setPayloadBytes(
        ByteString value) {
      checkByteStringIsUtf8(value);
      payload_ = value.toStringUtf8();
    }

    public static final int METHOD_FIELD_NUMBER = 2;
    private int method_;
    @Override
    public int getMethodValue() {
      return method_;
    }
    @Override
    public Method getMethod() {
      Method result = Method.forNumber(method_);
      return result == null ? Method.UNRECOGNIZED : result;
    }
    private void setMethodValue(int value) {
        method_ = value;
    }
    private void setMethod(Method value) {
      method_ = value.getNumber();
    }
    private void clearMethod() {
      method_ = 0;
    }

    public static ParseRequestInput parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ParseRequestInput parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ParseRequestInput parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ParseRequestInput parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ParseRequestInput parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ParseRequestInput parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ParseRequestInput parseFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static ParseRequestInput parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ParseRequestInput parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static ParseRequestInput parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ParseRequestInput parseFrom(
        CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static ParseRequestInput parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(ParseRequestInput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<
          ParseRequestInput, Builder> implements
        ParseRequestInputOrBuilder {
      // Construct using WalletConnect.ParseRequestInput.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      /**
       *
       * @return The enum numeric value on the wire for protocol.
       */
      @Override
      public int getProtocolValue() {
        return instance.getProtocolValue();
      }
      public Builder setProtocolValue(int value) {
        copyOnWrite();
        instance.setProtocolValue(value);
        return this;
      }
      /**
       *
       * @return The protocol.
       */
      @Override
      public Protocol getProtocol() {
        return instance.getProtocol();
      }
      public Builder setProtocol(Protocol value) {
        copyOnWrite();
        instance.setProtocol(value);
        return this;
      }
      public Builder clearProtocol() {
        copyOnWrite();
        instance.clearProtocol();
        return this;
      }

      /**
       *
       * @return The payload.
       */
      @Override
      public String getPayload() {
        return instance.getPayload();
      }
      /**
       *
       * @return The bytes for payload.
       */
      @Override
      public ByteString
          getPayloadBytes() {
        return instance.getPayloadBytes();
      }
      public Builder setPayload(
          String value) {
        copyOnWrite();
        instance.setPayload(value);
        return this;
      }
      public Builder clearPayload() {
        copyOnWrite();
        instance.clearPayload();
        return this;
      }
      public Builder setPayloadBytes(
          ByteString value) {
        copyOnWrite();
        instance.setPayloadBytes(value);
        return this;
      }

      /**
       *
       * @return The enum numeric value on the wire for method.
       */
      @Override
      public int getMethodValue() {
        return instance.getMethodValue();
      }
      public Builder setMethodValue(int value) {
        copyOnWrite();
        instance.setMethodValue(value);
        return this;
      }
      /**
       *
       * @return The method.
       */
      @Override
      public Method getMethod() {
        return instance.getMethod();
      }
      public Builder setMethod(Method value) {
        copyOnWrite();
        instance.setMethod(value);
        return this;
      }
      public Builder clearMethod() {
        copyOnWrite();
        instance.clearMethod();
        return this;
      }
    }
    @Override
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new ParseRequestInput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "protocol_",
              "method_",
              "payload_",
            };
            String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\f\u0002\f" +
                "\u0003\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<ParseRequestInput> parser = PARSER;
          if (parser == null) {
            synchronized (ParseRequestInput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<ParseRequestInput>(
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


    private static final ParseRequestInput DEFAULT_INSTANCE;
    static {
      ParseRequestInput defaultInstance = new ParseRequestInput();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        ParseRequestInput.class, defaultInstance);
    }

    public static ParseRequestInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<ParseRequestInput> PARSER;

    public static com.google.protobuf.Parser<ParseRequestInput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ParseRequestOutputOrBuilder extends MessageLiteOrBuilder {
    boolean hasBinance();
    Binance.SigningInput getBinance();
    @Override
    MessageLite getDefaultInstanceForType();
    boolean hasSolana();
    Solana.SigningInput getSolana();
    int getErrorValue();
    Common.SigningError getError();
    String getErrorMessage();
    ByteString
        getErrorMessageBytes();
    ParseRequestOutput.SigningInputOneofCase getSigningInputOneofCase();
    @Override
    boolean isInitialized();
  }
  public static final class ParseRequestOutput extends
      GeneratedMessageLite<
          ParseRequestOutput, ParseRequestOutput.Builder> implements
      ParseRequestOutputOrBuilder {
    private ParseRequestOutput() {
      errorMessage_ = "";
    }
    private int signingInputOneofCase_ = 0;
    private Object signingInputOneof_;
    public enum SigningInputOneofCase {
      BINANCE(3),
      SOLANA(4),
      SIGNINGINPUTONEOF_NOT_SET(0);
      private final int value;
      private SigningInputOneofCase(int value) {
        this.value = value;
      }
      @Deprecated
      public static SigningInputOneofCase valueOf(int value) {
        return forNumber(value);
      }

      public static SigningInputOneofCase forNumber(int value) {
        switch (value) {
          case 3: return BINANCE;
          case 4: return SOLANA;
          case 0: return SIGNINGINPUTONEOF_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    @Override
    public SigningInputOneofCase getSigningInputOneofCase() {
      return SigningInputOneofCase.forNumber(
          signingInputOneofCase_);
    }

    private void clearSigningInputOneof() {
      signingInputOneofCase_ = 0;
      signingInputOneof_ = null;
    }

    public static final int BINANCE_FIELD_NUMBER = 3;
    @Override
    public boolean hasBinance() {
      return signingInputOneofCase_ == 3;
    }
    @Override
    public Binance.SigningInput getBinance() {
      if (signingInputOneofCase_ == 3) {
         return (Binance.SigningInput) signingInputOneof_;
      }
      return Binance.SigningInput.getDefaultInstance();
    }
    private void setBinance(Binance.SigningInput value) {
      value.getClass();
  signingInputOneof_ = value;
      signingInputOneofCase_ = 3;
    }

    private void mergeBinance(Binance.SigningInput value) {
      value.getClass();
  if (signingInputOneofCase_ == 3
          && signingInputOneof_ != Binance.SigningInput.getDefaultInstance()) {
        signingInputOneof_ = Binance.SigningInput.newBuilder((Binance.SigningInput) signingInputOneof_)
            .mergeFrom(value).buildPartial();
      } else {
        signingInputOneof_ = value;
      }
      signingInputOneofCase_ = 3;
    }

    private void clearBinance() {
      if (signingInputOneofCase_ == 3) {
        signingInputOneofCase_ = 0;
        signingInputOneof_ = null;
      }
    }

    public static final int SOLANA_FIELD_NUMBER = 4;
    @Override
    public boolean hasSolana() {
      return signingInputOneofCase_ == 4;
    }
    @Override
    public Solana.SigningInput getSolana() {
      if (signingInputOneofCase_ == 4) {
         return (Solana.SigningInput) signingInputOneof_;
      }
      return Solana.SigningInput.getDefaultInstance();
    }
    private void setSolana(Solana.SigningInput value) {
      value.getClass();
  signingInputOneof_ = value;
      signingInputOneofCase_ = 4;
    }

    private void mergeSolana(Solana.SigningInput value) {
      value.getClass();
  if (signingInputOneofCase_ == 4
          && signingInputOneof_ != Solana.SigningInput.getDefaultInstance()) {
        signingInputOneof_ = Solana.SigningInput.newBuilder((Solana.SigningInput) signingInputOneof_)
            .mergeFrom(value).buildPartial();
      } else {
        signingInputOneof_ = value;
      }
      signingInputOneofCase_ = 4;
    }

    private void clearSolana() {
      if (signingInputOneofCase_ == 4) {
        signingInputOneofCase_ = 0;
        signingInputOneof_ = null;
      }
    }

    public static final int ERROR_FIELD_NUMBER = 1;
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

    public static final int ERROR_MESSAGE_FIELD_NUMBER = 2;
    private String errorMessage_;
    @Override
    public String getErrorMessage() {
      return errorMessage_;
    }
    @Override
    public ByteString
        getErrorMessageBytes() {
      return ByteString.copyFromUtf8(errorMessage_);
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
        ByteString value) {
      checkByteStringIsUtf8(value);
      errorMessage_ = value.toStringUtf8();

    }

    public static ParseRequestOutput parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ParseRequestOutput parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ParseRequestOutput parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ParseRequestOutput parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ParseRequestOutput parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ParseRequestOutput parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ParseRequestOutput parseFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static ParseRequestOutput parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ParseRequestOutput parseDelimitedFrom(InputStream input)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static ParseRequestOutput parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return parseDelimitedFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ParseRequestOutput parseFrom(
        CodedInputStream input)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static ParseRequestOutput parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(ParseRequestOutput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<
          ParseRequestOutput, Builder> implements
        ParseRequestOutputOrBuilder {
      // Construct using WalletConnect.ParseRequestOutput.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      @Override
      public boolean hasBinance() {
        return instance.hasBinance();
      }
      @Override
      public Binance.SigningInput getBinance() {
        return instance.getBinance();
      }
      public Builder setBinance(Binance.SigningInput value) {
        copyOnWrite();
        instance.setBinance(value);
        return this;
        }
      public Builder setBinance(
          Binance.SigningInput.Builder builderForValue) {
        copyOnWrite();
        instance.setBinance(builderForValue.build());
        return this;
      }
      public Builder mergeBinance(Binance.SigningInput value) {
        copyOnWrite();
        instance.mergeBinance(value);
        return this;
      }
      public Builder clearBinance() {
        copyOnWrite();
        instance.clearBinance();
        return this;
      }

      @Override
      public boolean hasSolana() {
        return instance.hasSolana();
      }
      @Override
      public Solana.SigningInput getSolana() {
        return instance.getSolana();
      }
      public Builder setSolana(Solana.SigningInput value) {
        copyOnWrite();
        instance.setSolana(value);
        return this;
        }
      public Builder setSolana(
          Solana.SigningInput.Builder builderForValue) {
        copyOnWrite();
        instance.setSolana(builderForValue.build());
        return this;
      }
      public Builder mergeSolana(Solana.SigningInput value) {
        copyOnWrite();
        instance.mergeSolana(value);
        return this;
      }
      public Builder clearSolana() {
        copyOnWrite();
        instance.clearSolana();
        return this;
      }

      /**
       * @return The enum numeric value on the wire for error.
       */
      @Override
      public int getErrorValue() {
        return instance.getErrorValue();
      }
      public Builder setErrorValue(int value) {
        copyOnWrite();
        instance.setErrorValue(value);
        return this;
      }
      /**
       * @return The error.
       */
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

      /**
       * <code>string error_message = 2;</code>
       * @return The errorMessage.
       */
      @Override
      public String getErrorMessage() {
        return instance.getErrorMessage();
      }
      /**
       * <code>string error_message = 2;</code>
       * @return The bytes for errorMessage.
       */
      @Override
      public ByteString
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
          ByteString value) {
        copyOnWrite();
        instance.setErrorMessageBytes(value);
        return this;
      }

      @Override
      public SigningInputOneofCase getSigningInputOneofCase() {
        return instance.getSigningInputOneofCase();
      }

      public Builder clearSigningInputOneof() {
        copyOnWrite();
        instance.clearSigningInputOneof();
        return this;
      }
    }
    @Override
    protected final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new ParseRequestOutput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "signingInputOneof_",
              "signingInputOneofCase_",
              "error_",
              "errorMessage_",
              Binance.SigningInput.class,
              Solana.SigningInput.class,
            };
            String info =
                "\u0000\u0004\u0001\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\f\u0002\u0208" +
                "\u0003<\u0000\u0004<\u0000";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<ParseRequestOutput> parser = PARSER;
          if (parser == null) {
            synchronized (ParseRequestOutput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<ParseRequestOutput>(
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


    private static final ParseRequestOutput DEFAULT_INSTANCE;
    static {
      ParseRequestOutput defaultInstance = new ParseRequestOutput();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(
        ParseRequestOutput.class, defaultInstance);
    }

    public static ParseRequestOutput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<ParseRequestOutput> PARSER;

    public static com.google.protobuf.Parser<ParseRequestOutput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
