package wallet.core.jni.proto;

public final class Barz {
  private Barz() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public enum FacetCutAction
      implements com.google.protobuf.Internal.EnumLite {
    ADD(0),
    REPLACE(1),
    REMOVE(2),
    UNRECOGNIZED(-1),
    ;

    public static final int ADD_VALUE = 0;
    public static final int REPLACE_VALUE = 1;
    public static final int REMOVE_VALUE = 2;

    @java.lang.Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    @java.lang.Deprecated
    public static FacetCutAction valueOf(int value) {
      return forNumber(value);
    }

    public static FacetCutAction forNumber(int value) {
      switch (value) {
        case 0: return ADD;
        case 1: return REPLACE;
        case 2: return REMOVE;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<FacetCutAction>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        FacetCutAction> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<FacetCutAction>() {
            public FacetCutAction findValueByNumber(int number) {
              return FacetCutAction.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return FacetCutActionVerifier.INSTANCE;
    }

    private static final class FacetCutActionVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new FacetCutActionVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return FacetCutAction.forNumber(number) != null;
            }
          };

    private final int value;

    private FacetCutAction(int value) {
      this.value = value;
    }
  }

  public  static final class FacetCut extends
      com.google.protobuf.GeneratedMessageLite<
          FacetCut, FacetCut.Builder> implements
      FacetCutOrBuilder {
    private FacetCut() {
      facetAddress_ = "";
      functionSelectors_ = emptyProtobufList();
    }
    public static final int FACET_ADDRESS_FIELD_NUMBER = 1;
    private java.lang.String facetAddress_;
    @java.lang.Override
    public java.lang.String getFacetAddress() {
      return facetAddress_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getFacetAddressBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(facetAddress_);
    }
    private void setFacetAddress(
        java.lang.String value) {
      value.getClass();
  
      facetAddress_ = value;
    }
    private void clearFacetAddress() {
      
      facetAddress_ = getDefaultInstance().getFacetAddress();
    }
    private void setFacetAddressBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      facetAddress_ = value.toStringUtf8();
    }

    public static final int ACTION_FIELD_NUMBER = 2;
    private int action_;
    @java.lang.Override public int getActionValue() {
      return action_;
    }
    @java.lang.Override public wallet.core.jni.proto.Barz.FacetCutAction getAction() {
      wallet.core.jni.proto.Barz.FacetCutAction result = wallet.core.jni.proto.Barz.FacetCutAction.forNumber(action_);
      return result == null ? wallet.core.jni.proto.Barz.FacetCutAction.UNRECOGNIZED : result;
    }
    private void setActionValue(int value) {
        action_ = value;
    }
    private void setAction(wallet.core.jni.proto.Barz.FacetCutAction value) {
      action_ = value.getNumber();
      
    }
    private void clearAction() {
      
      action_ = 0;
    }

    public static final int FUNCTION_SELECTORS_FIELD_NUMBER = 3;
    private com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> functionSelectors_;
    @java.lang.Override
    public java.util.List<com.google.protobuf.ByteString>
        getFunctionSelectorsList() {
      return functionSelectors_;
    }
    @java.lang.Override
    public int getFunctionSelectorsCount() {
      return functionSelectors_.size();
    }
    @java.lang.Override
    public com.google.protobuf.ByteString getFunctionSelectors(int index) {
      return functionSelectors_.get(index);
    }
    private void ensureFunctionSelectorsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> tmp =
          functionSelectors_;
      if (!tmp.isModifiable()) {
        functionSelectors_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
      }
    }
    private void setFunctionSelectors(
        int index, com.google.protobuf.ByteString value) {
      value.getClass();
      ensureFunctionSelectorsIsMutable();
      functionSelectors_.set(index, value);
    }
    private void addFunctionSelectors(com.google.protobuf.ByteString value) {
      value.getClass();
      ensureFunctionSelectorsIsMutable();
      functionSelectors_.add(value);
    }
    private void addAllFunctionSelectors(
        java.lang.Iterable<? extends com.google.protobuf.ByteString> values) {
      ensureFunctionSelectorsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, functionSelectors_);
    }
    private void clearFunctionSelectors() {
      functionSelectors_ = emptyProtobufList();
    }

    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.FacetCut parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.Barz.FacetCut prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.Barz.FacetCut, Builder> implements
        wallet.core.jni.proto.Barz.FacetCutOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      @java.lang.Override
      public java.lang.String getFacetAddress() {
        return instance.getFacetAddress();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getFacetAddressBytes() {
        return instance.getFacetAddressBytes();
      }
      public Builder setFacetAddress(
          java.lang.String value) {
        copyOnWrite();
        instance.setFacetAddress(value);
        return this;
      }
      public Builder clearFacetAddress() {
        copyOnWrite();
        instance.clearFacetAddress();
        return this;
      }
      public Builder setFacetAddressBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setFacetAddressBytes(value);
        return this;
      }

      @java.lang.Override
      public int getActionValue() {
        return instance.getActionValue();
      }
      public Builder setActionValue(int value) {
        copyOnWrite();
        instance.setActionValue(value);
        return this;
      }
      @java.lang.Override
      public wallet.core.jni.proto.Barz.FacetCutAction getAction() {
        return instance.getAction();
      }
      public Builder setAction(wallet.core.jni.proto.Barz.FacetCutAction value) {
        copyOnWrite();
        instance.setAction(value);
        return this;
      }
      public Builder clearAction() {
        copyOnWrite();
        instance.clearAction();
        return this;
      }

      @java.lang.Override
      public java.util.List<com.google.protobuf.ByteString>
          getFunctionSelectorsList() {
        return java.util.Collections.unmodifiableList(
            instance.getFunctionSelectorsList());
      }
      @java.lang.Override
      public int getFunctionSelectorsCount() {
        return instance.getFunctionSelectorsCount();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString getFunctionSelectors(int index) {
        return instance.getFunctionSelectors(index);
      }
      public Builder setFunctionSelectors(
          int index, com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setFunctionSelectors(index, value);
        return this;
      }
      public Builder addFunctionSelectors(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.addFunctionSelectors(value);
        return this;
      }
      public Builder addAllFunctionSelectors(
          java.lang.Iterable<? extends com.google.protobuf.ByteString> values) {
        copyOnWrite();
        instance.addAllFunctionSelectors(values);
        return this;
      }
      public Builder clearFunctionSelectors() {
        copyOnWrite();
        instance.clearFunctionSelectors();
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
          return new wallet.core.jni.proto.Barz.FacetCut();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "facetAddress_",
              "action_",
              "functionSelectors_",
            };
            java.lang.String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0001\u0000\u0001\u0208\u0002\f" +
                "\u0003\u001c";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.Barz.FacetCut> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.Barz.FacetCut.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.Barz.FacetCut>(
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


    private static final wallet.core.jni.proto.Barz.FacetCut DEFAULT_INSTANCE;
    static {
      FacetCut defaultInstance = new FacetCut();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        FacetCut.class, defaultInstance);
    }

    public static wallet.core.jni.proto.Barz.FacetCut getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<FacetCut> PARSER;

    public static com.google.protobuf.Parser<FacetCut> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface FacetCutOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    java.lang.String getFacetAddress();
    com.google.protobuf.ByteString
        getFacetAddressBytes();

    int getActionValue();
    wallet.core.jni.proto.Barz.FacetCutAction getAction();

    java.util.List<com.google.protobuf.ByteString> getFunctionSelectorsList();
    int getFunctionSelectorsCount();
    com.google.protobuf.ByteString getFunctionSelectors(int index);
  }
  public  static final class DiamondCutInput extends
      com.google.protobuf.GeneratedMessageLite<
          DiamondCutInput, DiamondCutInput.Builder> implements
      DiamondCutInputOrBuilder {
    private DiamondCutInput() {
      facetCuts_ = emptyProtobufList();
      initAddress_ = "";
      initData_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int FACET_CUTS_FIELD_NUMBER = 1;
    private com.google.protobuf.Internal.ProtobufList<wallet.core.jni.proto.Barz.FacetCut> facetCuts_;
    @java.lang.Override
    public java.util.List<wallet.core.jni.proto.Barz.FacetCut> getFacetCutsList() {
      return facetCuts_;
    }
    public java.util.List<? extends wallet.core.jni.proto.Barz.FacetCutOrBuilder> 
        getFacetCutsOrBuilderList() {
      return facetCuts_;
    }
    @java.lang.Override
    public int getFacetCutsCount() {
      return facetCuts_.size();
    }
    @java.lang.Override
    public wallet.core.jni.proto.Barz.FacetCut getFacetCuts(int index) {
      return facetCuts_.get(index);
    }
    public wallet.core.jni.proto.Barz.FacetCutOrBuilder getFacetCutsOrBuilder(
        int index) {
      return facetCuts_.get(index);
    }
    private void ensureFacetCutsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<wallet.core.jni.proto.Barz.FacetCut> tmp =
          facetCuts_;
      if (!tmp.isModifiable()) {
        facetCuts_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
      }
    }
    private void setFacetCuts(
        int index, wallet.core.jni.proto.Barz.FacetCut value) {
      value.getClass();
  ensureFacetCutsIsMutable();
      facetCuts_.set(index, value);
    }
    private void addFacetCuts(wallet.core.jni.proto.Barz.FacetCut value) {
      value.getClass();
  ensureFacetCutsIsMutable();
      facetCuts_.add(value);
    }
    private void addFacetCuts(
        int index, wallet.core.jni.proto.Barz.FacetCut value) {
      value.getClass();
  ensureFacetCutsIsMutable();
      facetCuts_.add(index, value);
    }
    private void addAllFacetCuts(
        java.lang.Iterable<? extends wallet.core.jni.proto.Barz.FacetCut> values) {
      ensureFacetCutsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, facetCuts_);
    }
    private void clearFacetCuts() {
      facetCuts_ = emptyProtobufList();
    }
    private void removeFacetCuts(int index) {
      ensureFacetCutsIsMutable();
      facetCuts_.remove(index);
    }

    public static final int INIT_ADDRESS_FIELD_NUMBER = 2;
    private java.lang.String initAddress_;
    @java.lang.Override
    public java.lang.String getInitAddress() {
      return initAddress_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getInitAddressBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(initAddress_);
    }
    private void setInitAddress(
        java.lang.String value) {
      value.getClass();
  
      initAddress_ = value;
    }
    private void clearInitAddress() {
      
      initAddress_ = getDefaultInstance().getInitAddress();
    }
    private void setInitAddressBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      initAddress_ = value.toStringUtf8();
    }

    public static final int INIT_DATA_FIELD_NUMBER = 3;
    private com.google.protobuf.ByteString initData_;
    @java.lang.Override
    public com.google.protobuf.ByteString getInitData() {
      return initData_;
    }
    private void setInitData(com.google.protobuf.ByteString value) {
      value.getClass();
  
      initData_ = value;
    }
    private void clearInitData() {
      
      initData_ = getDefaultInstance().getInitData();
    }

    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.DiamondCutInput parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.Barz.DiamondCutInput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.Barz.DiamondCutInput, Builder> implements
        wallet.core.jni.proto.Barz.DiamondCutInputOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public java.util.List<wallet.core.jni.proto.Barz.FacetCut> getFacetCutsList() {
        return java.util.Collections.unmodifiableList(
            instance.getFacetCutsList());
      }
      @java.lang.Override
      public int getFacetCutsCount() {
        return instance.getFacetCutsCount();
      }
      @java.lang.Override
      public wallet.core.jni.proto.Barz.FacetCut getFacetCuts(int index) {
        return instance.getFacetCuts(index);
      }
      public Builder setFacetCuts(
          int index, wallet.core.jni.proto.Barz.FacetCut value) {
        copyOnWrite();
        instance.setFacetCuts(index, value);
        return this;
      }
      public Builder setFacetCuts(
          int index, wallet.core.jni.proto.Barz.FacetCut.Builder builderForValue) {
        copyOnWrite();
        instance.setFacetCuts(index, builderForValue.build());
        return this;
      }
      public Builder addFacetCuts(wallet.core.jni.proto.Barz.FacetCut value) {
        copyOnWrite();
        instance.addFacetCuts(value);
        return this;
      }
      public Builder addFacetCuts(
          int index, wallet.core.jni.proto.Barz.FacetCut value) {
        copyOnWrite();
        instance.addFacetCuts(index, value);
        return this;
      }
      public Builder addFacetCuts(
          wallet.core.jni.proto.Barz.FacetCut.Builder builderForValue) {
        copyOnWrite();
        instance.addFacetCuts(builderForValue.build());
        return this;
      }
      public Builder addFacetCuts(
          int index, wallet.core.jni.proto.Barz.FacetCut.Builder builderForValue) {
        copyOnWrite();
        instance.addFacetCuts(index, builderForValue.build());
        return this;
      }
      public Builder addAllFacetCuts(
          java.lang.Iterable<? extends wallet.core.jni.proto.Barz.FacetCut> values) {
        copyOnWrite();
        instance.addAllFacetCuts(values);
        return this;
      }
      public Builder clearFacetCuts() {
        copyOnWrite();
        instance.clearFacetCuts();
        return this;
      }
      public Builder removeFacetCuts(int index) {
        copyOnWrite();
        instance.removeFacetCuts(index);
        return this;
      }

      @java.lang.Override
      public java.lang.String getInitAddress() {
        return instance.getInitAddress();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getInitAddressBytes() {
        return instance.getInitAddressBytes();
      }
      public Builder setInitAddress(
          java.lang.String value) {
        copyOnWrite();
        instance.setInitAddress(value);
        return this;
      }
      public Builder clearInitAddress() {
        copyOnWrite();
        instance.clearInitAddress();
        return this;
      }
      public Builder setInitAddressBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setInitAddressBytes(value);
        return this;
      }

      @java.lang.Override
      public com.google.protobuf.ByteString getInitData() {
        return instance.getInitData();
      }
      public Builder setInitData(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setInitData(value);
        return this;
      }
      public Builder clearInitData() {
        copyOnWrite();
        instance.clearInitData();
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
          return new wallet.core.jni.proto.Barz.DiamondCutInput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "facetCuts_",
              wallet.core.jni.proto.Barz.FacetCut.class,
              "initAddress_",
              "initData_",
            };
            java.lang.String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0001\u0000\u0001\u001b\u0002" +
                "\u0208\u0003\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.Barz.DiamondCutInput> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.Barz.DiamondCutInput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.Barz.DiamondCutInput>(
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


    private static final wallet.core.jni.proto.Barz.DiamondCutInput DEFAULT_INSTANCE;
    static {
      DiamondCutInput defaultInstance = new DiamondCutInput();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        DiamondCutInput.class, defaultInstance);
    }

    public static wallet.core.jni.proto.Barz.DiamondCutInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<DiamondCutInput> PARSER;

    public static com.google.protobuf.Parser<DiamondCutInput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface DiamondCutInputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    java.util.List<wallet.core.jni.proto.Barz.FacetCut> 
        getFacetCutsList();
    wallet.core.jni.proto.Barz.FacetCut getFacetCuts(int index);
    int getFacetCutsCount();

    java.lang.String getInitAddress();
    com.google.protobuf.ByteString
        getInitAddressBytes();

    com.google.protobuf.ByteString getInitData();
  }
  public  static final class ContractAddressInput extends
      com.google.protobuf.GeneratedMessageLite<
          ContractAddressInput, ContractAddressInput.Builder> implements
      ContractAddressInputOrBuilder {
    private ContractAddressInput() {
      entryPoint_ = "";
      factory_ = "";
      accountFacet_ = "";
      verificationFacet_ = "";
      facetRegistry_ = "";
      defaultFallback_ = "";
      bytecode_ = "";
      publicKey_ = "";
    }
    public static final int ENTRY_POINT_FIELD_NUMBER = 1;
    private java.lang.String entryPoint_;
    @java.lang.Override
    public java.lang.String getEntryPoint() {
      return entryPoint_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getEntryPointBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(entryPoint_);
    }
    private void setEntryPoint(
        java.lang.String value) {
      value.getClass();
  
      entryPoint_ = value;
    }
    private void clearEntryPoint() {
      
      entryPoint_ = getDefaultInstance().getEntryPoint();
    }
    private void setEntryPointBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      entryPoint_ = value.toStringUtf8();
    }

    public static final int FACTORY_FIELD_NUMBER = 2;
    private java.lang.String factory_;
    @java.lang.Override
    public java.lang.String getFactory() {
      return factory_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getFactoryBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(factory_);
    }
    private void setFactory(
        java.lang.String value) {
      value.getClass();
  
      factory_ = value;
    }
    private void clearFactory() {
      
      factory_ = getDefaultInstance().getFactory();
    }
    private void setFactoryBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      factory_ = value.toStringUtf8();
    }

    public static final int ACCOUNT_FACET_FIELD_NUMBER = 3;
    private java.lang.String accountFacet_;
    @java.lang.Override
    public java.lang.String getAccountFacet() {
      return accountFacet_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getAccountFacetBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(accountFacet_);
    }
    private void setAccountFacet(
        java.lang.String value) {
      value.getClass();
  
      accountFacet_ = value;
    }
    private void clearAccountFacet() {
      
      accountFacet_ = getDefaultInstance().getAccountFacet();
    }
    private void setAccountFacetBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      accountFacet_ = value.toStringUtf8();
    }

    public static final int VERIFICATION_FACET_FIELD_NUMBER = 4;
    private java.lang.String verificationFacet_;
    @java.lang.Override
    public java.lang.String getVerificationFacet() {
      return verificationFacet_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getVerificationFacetBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(verificationFacet_);
    }
    private void setVerificationFacet(
        java.lang.String value) {
      value.getClass();
  
      verificationFacet_ = value;
    }
    private void clearVerificationFacet() {
      
      verificationFacet_ = getDefaultInstance().getVerificationFacet();
    }
    private void setVerificationFacetBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      verificationFacet_ = value.toStringUtf8();
    }

    public static final int FACET_REGISTRY_FIELD_NUMBER = 5;
    private java.lang.String facetRegistry_;
    @java.lang.Override
    public java.lang.String getFacetRegistry() {
      return facetRegistry_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getFacetRegistryBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(facetRegistry_);
    }
    private void setFacetRegistry(
        java.lang.String value) {
      value.getClass();
  
      facetRegistry_ = value;
    }
    private void clearFacetRegistry() {
      
      facetRegistry_ = getDefaultInstance().getFacetRegistry();
    }
    private void setFacetRegistryBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      facetRegistry_ = value.toStringUtf8();
    }

    public static final int DEFAULT_FALLBACK_FIELD_NUMBER = 6;
    private java.lang.String defaultFallback_;
    @java.lang.Override
    public java.lang.String getDefaultFallback() {
      return defaultFallback_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getDefaultFallbackBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(defaultFallback_);
    }
    private void setDefaultFallback(
        java.lang.String value) {
      value.getClass();
  
      defaultFallback_ = value;
    }
    private void clearDefaultFallback() {
      
      defaultFallback_ = getDefaultInstance().getDefaultFallback();
    }
    private void setDefaultFallbackBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      defaultFallback_ = value.toStringUtf8();
    }

    public static final int BYTECODE_FIELD_NUMBER = 7;
    private java.lang.String bytecode_;
    @java.lang.Override
    public java.lang.String getBytecode() {
      return bytecode_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getBytecodeBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(bytecode_);
    }
    private void setBytecode(
        java.lang.String value) {
      value.getClass();
  
      bytecode_ = value;
    }
    private void clearBytecode() {
      
      bytecode_ = getDefaultInstance().getBytecode();
    }
    private void setBytecodeBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      bytecode_ = value.toStringUtf8();
    }

    public static final int PUBLIC_KEY_FIELD_NUMBER = 8;
    private java.lang.String publicKey_;
    @java.lang.Override
    public java.lang.String getPublicKey() {
      return publicKey_;
    }
    @java.lang.Override
    public com.google.protobuf.ByteString
        getPublicKeyBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(publicKey_);
    }
    private void setPublicKey(
        java.lang.String value) {
      value.getClass();
  
      publicKey_ = value;
    }
    private void clearPublicKey() {
      
      publicKey_ = getDefaultInstance().getPublicKey();
    }
    private void setPublicKeyBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      publicKey_ = value.toStringUtf8();
    }

    public static final int SALT_FIELD_NUMBER = 9;
    private int salt_;
    @java.lang.Override
    public int getSalt() {
      return salt_;
    }
    private void setSalt(int value) {
      
      salt_ = value;
    }
    private void clearSalt() {
      
      salt_ = 0;
    }

    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Barz.ContractAddressInput parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.Barz.ContractAddressInput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.Barz.ContractAddressInput, Builder> implements
        wallet.core.jni.proto.Barz.ContractAddressInputOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      @java.lang.Override
      public java.lang.String getEntryPoint() {
        return instance.getEntryPoint();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getEntryPointBytes() {
        return instance.getEntryPointBytes();
      }
      public Builder setEntryPoint(
          java.lang.String value) {
        copyOnWrite();
        instance.setEntryPoint(value);
        return this;
      }
      public Builder clearEntryPoint() {
        copyOnWrite();
        instance.clearEntryPoint();
        return this;
      }
      public Builder setEntryPointBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setEntryPointBytes(value);
        return this;
      }

      @java.lang.Override
      public java.lang.String getFactory() {
        return instance.getFactory();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getFactoryBytes() {
        return instance.getFactoryBytes();
      }
      public Builder setFactory(
          java.lang.String value) {
        copyOnWrite();
        instance.setFactory(value);
        return this;
      }
      public Builder clearFactory() {
        copyOnWrite();
        instance.clearFactory();
        return this;
      }
      public Builder setFactoryBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setFactoryBytes(value);
        return this;
      }

      @java.lang.Override
      public java.lang.String getAccountFacet() {
        return instance.getAccountFacet();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getAccountFacetBytes() {
        return instance.getAccountFacetBytes();
      }
      public Builder setAccountFacet(
          java.lang.String value) {
        copyOnWrite();
        instance.setAccountFacet(value);
        return this;
      }
      public Builder clearAccountFacet() {
        copyOnWrite();
        instance.clearAccountFacet();
        return this;
      }
      public Builder setAccountFacetBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setAccountFacetBytes(value);
        return this;
      }

      @java.lang.Override
      public java.lang.String getVerificationFacet() {
        return instance.getVerificationFacet();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getVerificationFacetBytes() {
        return instance.getVerificationFacetBytes();
      }
      public Builder setVerificationFacet(
          java.lang.String value) {
        copyOnWrite();
        instance.setVerificationFacet(value);
        return this;
      }
      public Builder clearVerificationFacet() {
        copyOnWrite();
        instance.clearVerificationFacet();
        return this;
      }
      public Builder setVerificationFacetBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setVerificationFacetBytes(value);
        return this;
      }

      @java.lang.Override
      public java.lang.String getFacetRegistry() {
        return instance.getFacetRegistry();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getFacetRegistryBytes() {
        return instance.getFacetRegistryBytes();
      }
      public Builder setFacetRegistry(
          java.lang.String value) {
        copyOnWrite();
        instance.setFacetRegistry(value);
        return this;
      }
      public Builder clearFacetRegistry() {
        copyOnWrite();
        instance.clearFacetRegistry();
        return this;
      }
      public Builder setFacetRegistryBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setFacetRegistryBytes(value);
        return this;
      }

      @java.lang.Override
      public java.lang.String getDefaultFallback() {
        return instance.getDefaultFallback();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getDefaultFallbackBytes() {
        return instance.getDefaultFallbackBytes();
      }
      public Builder setDefaultFallback(
          java.lang.String value) {
        copyOnWrite();
        instance.setDefaultFallback(value);
        return this;
      }
      public Builder clearDefaultFallback() {
        copyOnWrite();
        instance.clearDefaultFallback();
        return this;
      }
      public Builder setDefaultFallbackBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setDefaultFallbackBytes(value);
        return this;
      }

      @java.lang.Override
      public java.lang.String getBytecode() {
        return instance.getBytecode();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getBytecodeBytes() {
        return instance.getBytecodeBytes();
      }
      public Builder setBytecode(
          java.lang.String value) {
        copyOnWrite();
        instance.setBytecode(value);
        return this;
      }
      public Builder clearBytecode() {
        copyOnWrite();
        instance.clearBytecode();
        return this;
      }
      public Builder setBytecodeBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setBytecodeBytes(value);
        return this;
      }

      @java.lang.Override
      public java.lang.String getPublicKey() {
        return instance.getPublicKey();
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getPublicKeyBytes() {
        return instance.getPublicKeyBytes();
      }
      public Builder setPublicKey(
          java.lang.String value) {
        copyOnWrite();
        instance.setPublicKey(value);
        return this;
      }
      public Builder clearPublicKey() {
        copyOnWrite();
        instance.clearPublicKey();
        return this;
      }
      public Builder setPublicKeyBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setPublicKeyBytes(value);
        return this;
      }

      @java.lang.Override
      public int getSalt() {
        return instance.getSalt();
      }
      public Builder setSalt(int value) {
        copyOnWrite();
        instance.setSalt(value);
        return this;
      }
      public Builder clearSalt() {
        copyOnWrite();
        instance.clearSalt();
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
          return new wallet.core.jni.proto.Barz.ContractAddressInput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "entryPoint_",
              "factory_",
              "accountFacet_",
              "verificationFacet_",
              "facetRegistry_",
              "defaultFallback_",
              "bytecode_",
              "publicKey_",
              "salt_",
            };
            java.lang.String info =
                "\u0000\t\u0000\u0000\u0001\t\t\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003\u0208" +
                "\u0004\u0208\u0005\u0208\u0006\u0208\u0007\u0208\b\u0208\t\u000b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.Barz.ContractAddressInput> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.Barz.ContractAddressInput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.Barz.ContractAddressInput>(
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


    private static final wallet.core.jni.proto.Barz.ContractAddressInput DEFAULT_INSTANCE;
    static {
      ContractAddressInput defaultInstance = new ContractAddressInput();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        ContractAddressInput.class, defaultInstance);
    }

    public static wallet.core.jni.proto.Barz.ContractAddressInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<ContractAddressInput> PARSER;

    public static com.google.protobuf.Parser<ContractAddressInput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ContractAddressInputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    java.lang.String getEntryPoint();
    com.google.protobuf.ByteString
        getEntryPointBytes();

    java.lang.String getFactory();
    com.google.protobuf.ByteString
        getFactoryBytes();

    java.lang.String getAccountFacet();
    com.google.protobuf.ByteString
        getAccountFacetBytes();

    java.lang.String getVerificationFacet();
    com.google.protobuf.ByteString
        getVerificationFacetBytes();

    java.lang.String getFacetRegistry();
    com.google.protobuf.ByteString
        getFacetRegistryBytes();

    java.lang.String getDefaultFallback();
    com.google.protobuf.ByteString
        getDefaultFallbackBytes();

    java.lang.String getBytecode();
    com.google.protobuf.ByteString
        getBytecodeBytes();

    java.lang.String getPublicKey();
    com.google.protobuf.ByteString
        getPublicKeyBytes();

    int getSalt();
  }
}
