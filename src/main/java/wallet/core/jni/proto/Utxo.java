package wallet.core.jni.proto;

public final class Utxo {
  private Utxo() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * Protobuf type {@code Utxo.OutPoint}
   */
  public static final class OutPoint extends
      com.google.protobuf.GeneratedMessageLite<
          OutPoint, OutPoint.Builder> implements
      // @@protoc_insertion_point(message_implements:Utxo.OutPoint)
      OutPointOrBuilder {
    private OutPoint() {
      hash_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int HASH_FIELD_NUMBER = 1;
    private com.google.protobuf.ByteString hash_;
    /**
     * <code>bytes hash = 1;</code>
     * @return The hash.
     */
    @Override
    public com.google.protobuf.ByteString getHash() {
      return hash_;
    }
    /**
     * <code>bytes hash = 1;</code>
     * @param value The hash to set.
     */
    private void setHash(com.google.protobuf.ByteString value) {
      value.getClass();

      hash_ = value;
    }
    /**
     * <code>bytes hash = 1;</code>
     */
    private void clearHash() {

      hash_ = getDefaultInstance().getHash();
    }

    public static final int VOUT_FIELD_NUMBER = 2;
    private int vout_;
    /**
     * <ul>
     *   <li>4 bytes.</li>
     * </ul>
     *
     * <code>uint32 vout = 2;</code>
     * @return The vout.
     */
    @Override
    public int getVout() {
      return vout_;
    }
    /**
     * <ul>
     *   <li>4 bytes.</li>
     * </ul>
     *
     * <code>uint32 vout = 2;</code>
     * @param value The vout to set.
     */
    private void setVout(int value) {

      vout_ = value;
    }
    /**
     * <ul>
     *   <li>4 bytes.</li>
     * </ul>
     *
     * <code>uint32 vout = 2;</code>
     */
    private void clearVout() {

      vout_ = 0;
    }

    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.OutPoint parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.Utxo.OutPoint prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.Utxo.OutPoint, Builder> implements
        // @@protoc_insertion_point(builder_implements:Utxo.OutPoint)
        wallet.core.jni.proto.Utxo.OutPointOrBuilder {
      // Construct using wallet.core.jni.proto.Utxo.OutPoint.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>bytes hash = 1;</code>
       * @return The hash.
       */
      @Override
      public com.google.protobuf.ByteString getHash() {
        return instance.getHash();
      }
      /**
       * <code>bytes hash = 1;</code>
       * @param value The hash to set.
       * @return This builder for chaining.
       */
      public Builder setHash(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setHash(value);
        return this;
      }
      /**
       * <code>bytes hash = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearHash() {
        copyOnWrite();
        instance.clearHash();
        return this;
      }

      /**
       * <ul>
       *   <li>4 bytes.</li>
       * </ul>
       *
       * <code>uint32 vout = 2;</code>
       * @return The vout.
       */
      @Override
      public int getVout() {
        return instance.getVout();
      }
      /**
       * <ul>
       *   <li>4 bytes.</li>
       * </ul>
       *
       * <code>uint32 vout = 2;</code>
       * @param value The vout to set.
       * @return This builder for chaining.
       */
      public Builder setVout(int value) {
        copyOnWrite();
        instance.setVout(value);
        return this;
      }
      /**
       * <ul>
       *   <li>4 bytes.</li>
       * </ul>
       *
       * <code>uint32 vout = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearVout() {
        copyOnWrite();
        instance.clearVout();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:Utxo.OutPoint)
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new wallet.core.jni.proto.Utxo.OutPoint();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "hash_",
              "vout_",
            };
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\n\u0002\u000b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.Utxo.OutPoint> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.Utxo.OutPoint.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.Utxo.OutPoint>(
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


    // @@protoc_insertion_point(class_scope:Utxo.OutPoint)
    private static final wallet.core.jni.proto.Utxo.OutPoint DEFAULT_INSTANCE;
    static {
      OutPoint defaultInstance = new OutPoint();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        OutPoint.class, defaultInstance);
    }

    public static wallet.core.jni.proto.Utxo.OutPoint getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<OutPoint> PARSER;
    public static com.google.protobuf.Parser<OutPoint> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
  public interface OutPointOrBuilder extends
      // @@protoc_insertion_point(interface_extends:Utxo.OutPoint)
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>bytes hash = 1;</code>
     * @return The hash.
     */
    com.google.protobuf.ByteString getHash();

    /**
     * <ul>
     *   <li>4 bytes.</li>
     * </ul>
     *
     * <code>uint32 vout = 2;</code>
     * @return The vout.
     */
    int getVout();
  }
  /**
   * Protobuf type {@code Utxo.Transaction}
   */
  public static final class Transaction extends
      com.google.protobuf.GeneratedMessageLite<
          Transaction, Transaction.Builder> implements
      // @@protoc_insertion_point(message_implements:Utxo.Transaction)
      TransactionOrBuilder {
    private Transaction() {
      inputs_ = emptyProtobufList();
      outputs_ = emptyProtobufList();
    }
    public static final int VERSION_FIELD_NUMBER = 1;
    private int version_;
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 version = 1;</code>
     * @return The version.
     */
    @Override
    public int getVersion() {
      return version_;
    }
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 version = 1;</code>
     * @param value The version to set.
     */
    private void setVersion(int value) {

      version_ = value;
    }
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 version = 1;</code>
     */
    private void clearVersion() {

      version_ = 0;
    }

    public static final int LOCK_TIME_FIELD_NUMBER = 2;
    private int lockTime_;
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 lock_time = 2;</code>
     * @return The lockTime.
     */
    @Override
    public int getLockTime() {
      return lockTime_;
    }
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 lock_time = 2;</code>
     * @param value The lockTime to set.
     */
    private void setLockTime(int value) {

      lockTime_ = value;
    }
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 lock_time = 2;</code>
     */
    private void clearLockTime() {

      lockTime_ = 0;
    }

    public static final int INPUTS_FIELD_NUMBER = 3;
    private com.google.protobuf.Internal.ProtobufList<TransactionInput> inputs_;
    @Override
    public java.util.List<TransactionInput> getInputsList() {
      return inputs_;
    }
    public java.util.List<? extends TransactionInputOrBuilder> 
        getInputsOrBuilderList() {
      return inputs_;
    }
    @Override
    public int getInputsCount() {
      return inputs_.size();
    }
    @Override
    public TransactionInput getInputs(int index) {
      return inputs_.get(index);
    }
    public TransactionInputOrBuilder getInputsOrBuilder(
        int index) {
      return inputs_.get(index);
    }
    private void ensureInputsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<TransactionInput> tmp = inputs_;
      if (!tmp.isModifiable()) {
        inputs_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    private void setInputs(
        int index, TransactionInput value) {
      value.getClass();
  ensureInputsIsMutable();
      inputs_.set(index, value);
    }
    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    private void addInputs(TransactionInput value) {
      value.getClass();
  ensureInputsIsMutable();
      inputs_.add(value);
    }
    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    private void addInputs(
        int index, TransactionInput value) {
      value.getClass();
  ensureInputsIsMutable();
      inputs_.add(index, value);
    }
    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    private void addAllInputs(
        Iterable<? extends TransactionInput> values) {
      ensureInputsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, inputs_);
    }
    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    private void clearInputs() {
      inputs_ = emptyProtobufList();
    }
    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    private void removeInputs(int index) {
      ensureInputsIsMutable();
      inputs_.remove(index);
    }

    public static final int OUTPUTS_FIELD_NUMBER = 4;
    private com.google.protobuf.Internal.ProtobufList<TransactionOutput> outputs_;
    @Override
    public java.util.List<TransactionOutput> getOutputsList() {
      return outputs_;
    }
    public java.util.List<? extends TransactionOutputOrBuilder> 
        getOutputsOrBuilderList() {
      return outputs_;
    }
    @Override
    public int getOutputsCount() {
      return outputs_.size();
    }
    @Override
    public TransactionOutput getOutputs(int index) {
      return outputs_.get(index);
    }
    public TransactionOutputOrBuilder getOutputsOrBuilder(
        int index) {
      return outputs_.get(index);
    }
    private void ensureOutputsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<TransactionOutput> tmp = outputs_;
      if (!tmp.isModifiable()) {
        outputs_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    private void setOutputs(
        int index, TransactionOutput value) {
      value.getClass();
  ensureOutputsIsMutable();
      outputs_.set(index, value);
    }
    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    private void addOutputs(TransactionOutput value) {
      value.getClass();
  ensureOutputsIsMutable();
      outputs_.add(value);
    }
    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    private void addOutputs(
        int index, TransactionOutput value) {
      value.getClass();
  ensureOutputsIsMutable();
      outputs_.add(index, value);
    }
    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    private void addAllOutputs(
        Iterable<? extends TransactionOutput> values) {
      ensureOutputsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, outputs_);
    }
    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    private void clearOutputs() {
      outputs_ = emptyProtobufList();
    }
    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    private void removeOutputs(int index) {
      ensureOutputsIsMutable();
      outputs_.remove(index);
    }

    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.Transaction parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.Utxo.Transaction prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.Utxo.Transaction, Builder> implements
        // @@protoc_insertion_point(builder_implements:Utxo.Transaction)
        wallet.core.jni.proto.Utxo.TransactionOrBuilder {
      // Construct using wallet.core.jni.proto.Utxo.Transaction.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 version = 1;</code>
       * @return The version.
       */
      @Override
      public int getVersion() {
        return instance.getVersion();
      }
      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 version = 1;</code>
       * @param value The version to set.
       * @return This builder for chaining.
       */
      public Builder setVersion(int value) {
        copyOnWrite();
        instance.setVersion(value);
        return this;
      }
      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 version = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearVersion() {
        copyOnWrite();
        instance.clearVersion();
        return this;
      }

      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 lock_time = 2;</code>
       * @return The lockTime.
       */
      @Override
      public int getLockTime() {
        return instance.getLockTime();
      }
      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 lock_time = 2;</code>
       * @param value The lockTime to set.
       * @return This builder for chaining.
       */
      public Builder setLockTime(int value) {
        copyOnWrite();
        instance.setLockTime(value);
        return this;
      }
      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 lock_time = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearLockTime() {
        copyOnWrite();
        instance.clearLockTime();
        return this;
      }

      @Override
      public java.util.List<TransactionInput> getInputsList() {
        return java.util.Collections.unmodifiableList(
            instance.getInputsList());
      }
      @Override
      public int getInputsCount() {
        return instance.getInputsCount();
      }
      @Override
      public TransactionInput getInputs(int index) {
        return instance.getInputs(index);
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder setInputs(
          int index, TransactionInput value) {
        copyOnWrite();
        instance.setInputs(index, value);
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder setInputs(
          int index, TransactionInput.Builder builderForValue) {
        copyOnWrite();
        instance.setInputs(index, builderForValue.build());
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder addInputs(TransactionInput value) {
        copyOnWrite();
        instance.addInputs(value);
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder addInputs(
          int index, TransactionInput value) {
        copyOnWrite();
        instance.addInputs(index, value);
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder addInputs(
          TransactionInput.Builder builderForValue) {
        copyOnWrite();
        instance.addInputs(builderForValue.build());
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder addInputs(
          int index, TransactionInput.Builder builderForValue) {
        copyOnWrite();
        instance.addInputs(index, builderForValue.build());
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder addAllInputs(
          Iterable<? extends TransactionInput> values) {
        copyOnWrite();
        instance.addAllInputs(values);
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder clearInputs() {
        copyOnWrite();
        instance.clearInputs();
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Inputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
       */
      public Builder removeInputs(int index) {
        copyOnWrite();
        instance.removeInputs(index);
        return this;
      }

      @Override
      public java.util.List<TransactionOutput> getOutputsList() {
        return java.util.Collections.unmodifiableList(
            instance.getOutputsList());
      }
      @Override
      public int getOutputsCount() {
        return instance.getOutputsCount();
      }
      @Override
      public TransactionOutput getOutputs(int index) {
        return instance.getOutputs(index);
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder setOutputs(
          int index, TransactionOutput value) {
        copyOnWrite();
        instance.setOutputs(index, value);
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder setOutputs(
          int index, TransactionOutput.Builder builderForValue) {
        copyOnWrite();
        instance.setOutputs(index, builderForValue.build());
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder addOutputs(TransactionOutput value) {
        copyOnWrite();
        instance.addOutputs(value);
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder addOutputs(
          int index, TransactionOutput value) {
        copyOnWrite();
        instance.addOutputs(index, value);
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder addOutputs(
          TransactionOutput.Builder builderForValue) {
        copyOnWrite();
        instance.addOutputs(builderForValue.build());
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder addOutputs(
          int index, TransactionOutput.Builder builderForValue) {
        copyOnWrite();
        instance.addOutputs(index, builderForValue.build());
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder addAllOutputs(
          Iterable<? extends TransactionOutput> values) {
        copyOnWrite();
        instance.addAllOutputs(values);
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder clearOutputs() {
        copyOnWrite();
        instance.clearOutputs();
        return this;
      }
      /**
       * <ul>
       *   <li>Multiple Outputs</li>
       * </ul>
       *
       * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
       */
      public Builder removeOutputs(int index) {
        copyOnWrite();
        instance.removeOutputs(index);
        return this;
      }

      // @@protoc_insertion_point(builder_scope:Utxo.Transaction)
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new wallet.core.jni.proto.Utxo.Transaction();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "version_",
              "lockTime_",
              "inputs_",
              wallet.core.jni.proto.Utxo.TransactionInput.class,
              "outputs_",
              wallet.core.jni.proto.Utxo.TransactionOutput.class,
            };
            String info =
                "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0002\u0000\u0001\u000b" +
                "\u0002\u000b\u0003\u001b\u0004\u001b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.Utxo.Transaction> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.Utxo.Transaction.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.Utxo.Transaction>(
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


    // @@protoc_insertion_point(class_scope:Utxo.Transaction)
    private static final wallet.core.jni.proto.Utxo.Transaction DEFAULT_INSTANCE;
    static {
      Transaction defaultInstance = new Transaction();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        Transaction.class, defaultInstance);
    }

    public static wallet.core.jni.proto.Utxo.Transaction getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Transaction> PARSER;
    public static com.google.protobuf.Parser<Transaction> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
  public interface TransactionOrBuilder extends
      // @@protoc_insertion_point(interface_extends:Utxo.Transaction)
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 version = 1;</code>
     * @return The version.
     */
    int getVersion();

    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 lock_time = 2;</code>
     * @return The lockTime.
     */
    int getLockTime();

    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    java.util.List<TransactionInput> 
        getInputsList();
    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    TransactionInput getInputs(int index);
    /**
     * <ul>
     *   <li>Multiple Inputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionInput inputs = 3;</code>
     */
    int getInputsCount();

    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    java.util.List<TransactionOutput> 
        getOutputsList();
    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    TransactionOutput getOutputs(int index);
    /**
     * <ul>
     *   <li>Multiple Outputs</li>
     * </ul>
     *
     * <code>repeated .Utxo.TransactionOutput outputs = 4;</code>
     */
    int getOutputsCount();
  }
  /**
   * Protobuf type {@code Utxo.TransactionInput}
   */
  public static final class TransactionInput extends
      com.google.protobuf.GeneratedMessageLite<
          TransactionInput, TransactionInput.Builder> implements
      // @@protoc_insertion_point(message_implements:Utxo.TransactionInput)
      TransactionInputOrBuilder {
    private TransactionInput() {
      scriptSig_ = com.google.protobuf.ByteString.EMPTY;
      witnessItems_ = emptyProtobufList();
    }
    public static final int OUT_POINT_FIELD_NUMBER = 1;
    private wallet.core.jni.proto.Utxo.OutPoint outPoint_;
    /**
     * <code>.Utxo.OutPoint out_point = 1;</code>
     * @return Whether the outPoint field is set.
     */
    @Override
    public boolean hasOutPoint() {
      return outPoint_ != null;
    }
    /**
     * <code>.Utxo.OutPoint out_point = 1;</code>
     * @return The outPoint.
     */
    @Override
    public wallet.core.jni.proto.Utxo.OutPoint getOutPoint() {
      return outPoint_ == null ? wallet.core.jni.proto.Utxo.OutPoint.getDefaultInstance() : outPoint_;
    }
    /**
     * <code>.Utxo.OutPoint out_point = 1;</code>
     */
    private void setOutPoint(wallet.core.jni.proto.Utxo.OutPoint value) {
      value.getClass();
  outPoint_ = value;
    }
    /**
     * <code>.Utxo.OutPoint out_point = 1;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeOutPoint(wallet.core.jni.proto.Utxo.OutPoint value) {
      value.getClass();
  if (outPoint_ != null &&
          outPoint_ != wallet.core.jni.proto.Utxo.OutPoint.getDefaultInstance()) {
        outPoint_ =
          wallet.core.jni.proto.Utxo.OutPoint.newBuilder(outPoint_).mergeFrom(value).buildPartial();
      } else {
        outPoint_ = value;
      }
    }
    /**
     * <code>.Utxo.OutPoint out_point = 1;</code>
     */
    private void clearOutPoint() {  outPoint_ = null;
    }

    public static final int SEQUENCE_FIELD_NUMBER = 2;
    private int sequence_;
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 sequence = 2;</code>
     * @return The sequence.
     */
    @Override
    public int getSequence() {
      return sequence_;
    }
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 sequence = 2;</code>
     * @param value The sequence to set.
     */
    private void setSequence(int value) {

      sequence_ = value;
    }
    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 sequence = 2;</code>
     */
    private void clearSequence() {

      sequence_ = 0;
    }

    public static final int SCRIPT_SIG_FIELD_NUMBER = 3;
    private com.google.protobuf.ByteString scriptSig_;
    /**
     * <code>bytes script_sig = 3;</code>
     * @return The scriptSig.
     */
    @Override
    public com.google.protobuf.ByteString getScriptSig() {
      return scriptSig_;
    }
    /**
     * <code>bytes script_sig = 3;</code>
     * @param value The scriptSig to set.
     */
    private void setScriptSig(com.google.protobuf.ByteString value) {
      value.getClass();

      scriptSig_ = value;
    }
    /**
     * <code>bytes script_sig = 3;</code>
     */
    private void clearScriptSig() {

      scriptSig_ = getDefaultInstance().getScriptSig();
    }

    public static final int WITNESS_ITEMS_FIELD_NUMBER = 4;
    private com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> witnessItems_;
    @Override
    public java.util.List<com.google.protobuf.ByteString>
        getWitnessItemsList() {
      return witnessItems_;
    }
    @Override
    public int getWitnessItemsCount() {
      return witnessItems_.size();
    }
    @Override
    public com.google.protobuf.ByteString getWitnessItems(int index) {
      return witnessItems_.get(index);
    }
    private void ensureWitnessItemsIsMutable() {
      com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> tmp = witnessItems_;
      if (!tmp.isModifiable()) {
        witnessItems_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <code>repeated bytes witness_items = 4;</code>
     * @param value The witnessItems to set.
     */
    private void setWitnessItems(
        int index, com.google.protobuf.ByteString value) {
      value.getClass();
  ensureWitnessItemsIsMutable();
      witnessItems_.set(index, value);
    }
    /**
     * <code>repeated bytes witness_items = 4;</code>
     */
    private void addWitnessItems(com.google.protobuf.ByteString value) {
      value.getClass();
  ensureWitnessItemsIsMutable();
      witnessItems_.add(value);
    }
    /**
     * <code>repeated bytes witness_items = 4;</code>
     */
    private void addAllWitnessItems(
        Iterable<? extends com.google.protobuf.ByteString> values) {
      ensureWitnessItemsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, witnessItems_);
    }
    /**
     * <code>repeated bytes witness_items = 4;</code>
     */
    private void clearWitnessItems() {
      witnessItems_ = emptyProtobufList();
    }

    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.TransactionInput parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.Utxo.TransactionInput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.Utxo.TransactionInput, Builder> implements
        // @@protoc_insertion_point(builder_implements:Utxo.TransactionInput)
        wallet.core.jni.proto.Utxo.TransactionInputOrBuilder {
      // Construct using wallet.core.jni.proto.Utxo.TransactionInput.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>.Utxo.OutPoint out_point = 1;</code>
       * @return Whether the outPoint field is set.
       */
      @Override
      public boolean hasOutPoint() {
        return instance.hasOutPoint();
      }
      /**
       * <code>.Utxo.OutPoint out_point = 1;</code>
       * @return The outPoint.
       */
      @Override
      public wallet.core.jni.proto.Utxo.OutPoint getOutPoint() {
        return instance.getOutPoint();
      }
      /**
       * <code>.Utxo.OutPoint out_point = 1;</code>
       */
      public Builder setOutPoint(wallet.core.jni.proto.Utxo.OutPoint value) {
        copyOnWrite();
        instance.setOutPoint(value);
        return this;
        }
      /**
       * <code>.Utxo.OutPoint out_point = 1;</code>
       */
      public Builder setOutPoint(
          wallet.core.jni.proto.Utxo.OutPoint.Builder builderForValue) {
        copyOnWrite();
        instance.setOutPoint(builderForValue.build());
        return this;
      }
      /**
       * <code>.Utxo.OutPoint out_point = 1;</code>
       */
      public Builder mergeOutPoint(wallet.core.jni.proto.Utxo.OutPoint value) {
        copyOnWrite();
        instance.mergeOutPoint(value);
        return this;
      }
      /**
       * <code>.Utxo.OutPoint out_point = 1;</code>
       */
      public Builder clearOutPoint() {  copyOnWrite();
        instance.clearOutPoint();
        return this;
      }

      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 sequence = 2;</code>
       * @return The sequence.
       */
      @Override
      public int getSequence() {
        return instance.getSequence();
      }
      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 sequence = 2;</code>
       * @param value The sequence to set.
       * @return This builder for chaining.
       */
      public Builder setSequence(int value) {
        copyOnWrite();
        instance.setSequence(value);
        return this;
      }
      /**
       * <ul>
       *   <li>4 bytes</li>
       * </ul>
       *
       * <code>uint32 sequence = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearSequence() {
        copyOnWrite();
        instance.clearSequence();
        return this;
      }

      /**
       * <code>bytes script_sig = 3;</code>
       * @return The scriptSig.
       */
      @Override
      public com.google.protobuf.ByteString getScriptSig() {
        return instance.getScriptSig();
      }
      /**
       * <code>bytes script_sig = 3;</code>
       * @param value The scriptSig to set.
       * @return This builder for chaining.
       */
      public Builder setScriptSig(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setScriptSig(value);
        return this;
      }
      /**
       * <code>bytes script_sig = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearScriptSig() {
        copyOnWrite();
        instance.clearScriptSig();
        return this;
      }

      @Override
      public java.util.List<com.google.protobuf.ByteString>
          getWitnessItemsList() {
        return java.util.Collections.unmodifiableList(
            instance.getWitnessItemsList());
      }
      @Override
      public int getWitnessItemsCount() {
        return instance.getWitnessItemsCount();
      }
      @Override
      public com.google.protobuf.ByteString getWitnessItems(int index) {
        return instance.getWitnessItems(index);
      }
      /**
       * <code>repeated bytes witness_items = 4;</code>
       * @param index The index to set the value at.
       * @param value The witnessItems to set.
       * @return This builder for chaining.
       */
      public Builder setWitnessItems(
          int index, com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setWitnessItems(index, value);
        return this;
      }
      /**
       * <code>repeated bytes witness_items = 4;</code>
       * @param value The witnessItems to add.
       * @return This builder for chaining.
       */
      public Builder addWitnessItems(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.addWitnessItems(value);
        return this;
      }
      /**
       * <code>repeated bytes witness_items = 4;</code>
       * @param values The witnessItems to add.
       * @return This builder for chaining.
       */
      public Builder addAllWitnessItems(
          Iterable<? extends com.google.protobuf.ByteString> values) {
        copyOnWrite();
        instance.addAllWitnessItems(values);
        return this;
      }
      /**
       * <code>repeated bytes witness_items = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearWitnessItems() {
        copyOnWrite();
        instance.clearWitnessItems();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:Utxo.TransactionInput)
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new wallet.core.jni.proto.Utxo.TransactionInput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "outPoint_",
              "sequence_",
              "scriptSig_",
              "witnessItems_",
            };
            String info =
                "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0001\u0000\u0001\t\u0002\u000b" +
                "\u0003\n\u0004\u001c";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.Utxo.TransactionInput> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.Utxo.TransactionInput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.Utxo.TransactionInput>(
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


    // @@protoc_insertion_point(class_scope:Utxo.TransactionInput)
    private static final wallet.core.jni.proto.Utxo.TransactionInput DEFAULT_INSTANCE;
    static {
      TransactionInput defaultInstance = new TransactionInput();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        TransactionInput.class, defaultInstance);
    }

    public static wallet.core.jni.proto.Utxo.TransactionInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<TransactionInput> PARSER;
    public static com.google.protobuf.Parser<TransactionInput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
  public interface TransactionInputOrBuilder extends
      // @@protoc_insertion_point(interface_extends:Utxo.TransactionInput)
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>.Utxo.OutPoint out_point = 1;</code>
     * @return Whether the outPoint field is set.
     */
    boolean hasOutPoint();
    /**
     * <code>.Utxo.OutPoint out_point = 1;</code>
     * @return The outPoint.
     */
    wallet.core.jni.proto.Utxo.OutPoint getOutPoint();

    /**
     * <ul>
     *   <li>4 bytes</li>
     * </ul>
     *
     * <code>uint32 sequence = 2;</code>
     * @return The sequence.
     */
    int getSequence();

    /**
     * <code>bytes script_sig = 3;</code>
     * @return The scriptSig.
     */
    com.google.protobuf.ByteString getScriptSig();

    /**
     * <code>repeated bytes witness_items = 4;</code>
     * @return A list containing the witnessItems.
     */
    java.util.List<com.google.protobuf.ByteString> getWitnessItemsList();
    /**
     * <code>repeated bytes witness_items = 4;</code>
     * @return The count of witnessItems.
     */
    int getWitnessItemsCount();
    /**
     * <code>repeated bytes witness_items = 4;</code>
     * @param index The index of the element to return.
     * @return The witnessItems at the given index.
     */
    com.google.protobuf.ByteString getWitnessItems(int index);
  }
  /**
   * Protobuf type {@code Utxo.TransactionOutput}
   */
  public static final class TransactionOutput extends
      com.google.protobuf.GeneratedMessageLite<
          TransactionOutput, TransactionOutput.Builder> implements
      // @@protoc_insertion_point(message_implements:Utxo.TransactionOutput)
      TransactionOutputOrBuilder {
    private TransactionOutput() {
      scriptPubkey_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int SCRIPT_PUBKEY_FIELD_NUMBER = 1;
    private com.google.protobuf.ByteString scriptPubkey_;
    /**
     * <code>bytes script_pubkey = 1;</code>
     * @return The scriptPubkey.
     */
    @Override
    public com.google.protobuf.ByteString getScriptPubkey() {
      return scriptPubkey_;
    }
    /**
     * <code>bytes script_pubkey = 1;</code>
     * @param value The scriptPubkey to set.
     */
    private void setScriptPubkey(com.google.protobuf.ByteString value) {
      value.getClass();

      scriptPubkey_ = value;
    }
    /**
     * <code>bytes script_pubkey = 1;</code>
     */
    private void clearScriptPubkey() {

      scriptPubkey_ = getDefaultInstance().getScriptPubkey();
    }

    public static final int VALUE_FIELD_NUMBER = 2;
    private long value_;
    /**
     * <ul>
     *   <li>8 bytes</li>
     * </ul>
     *
     * <code>int64 value = 2;</code>
     * @return The value.
     */
    @Override
    public long getValue() {
      return value_;
    }
    /**
     * <ul>
     *   <li>8 bytes</li>
     * </ul>
     *
     * <code>int64 value = 2;</code>
     * @param value The value to set.
     */
    private void setValue(long value) {

      value_ = value;
    }
    /**
     * <ul>
     *   <li>8 bytes</li>
     * </ul>
     *
     * <code>int64 value = 2;</code>
     */
    private void clearValue() {

      value_ = 0L;
    }

    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static wallet.core.jni.proto.Utxo.TransactionOutput parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(wallet.core.jni.proto.Utxo.TransactionOutput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          wallet.core.jni.proto.Utxo.TransactionOutput, Builder> implements
        // @@protoc_insertion_point(builder_implements:Utxo.TransactionOutput)
        wallet.core.jni.proto.Utxo.TransactionOutputOrBuilder {
      // Construct using wallet.core.jni.proto.Utxo.TransactionOutput.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>bytes script_pubkey = 1;</code>
       * @return The scriptPubkey.
       */
      @Override
      public com.google.protobuf.ByteString getScriptPubkey() {
        return instance.getScriptPubkey();
      }
      /**
       * <code>bytes script_pubkey = 1;</code>
       * @param value The scriptPubkey to set.
       * @return This builder for chaining.
       */
      public Builder setScriptPubkey(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setScriptPubkey(value);
        return this;
      }
      /**
       * <code>bytes script_pubkey = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearScriptPubkey() {
        copyOnWrite();
        instance.clearScriptPubkey();
        return this;
      }

      /**
       * <ul>
       *   <li>8 bytes</li>
       * </ul>
       *
       * <code>int64 value = 2;</code>
       * @return The value.
       */
      @Override
      public long getValue() {
        return instance.getValue();
      }
      /**
       * <ul>
       *   <li>8 bytes</li>
       * </ul>
       *
       * <code>int64 value = 2;</code>
       * @param value The value to set.
       * @return This builder for chaining.
       */
      public Builder setValue(long value) {
        copyOnWrite();
        instance.setValue(value);
        return this;
      }
      /**
       * <ul>
       *   <li>8 bytes</li>
       * </ul>
       *
       * <code>int64 value = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearValue() {
        copyOnWrite();
        instance.clearValue();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:Utxo.TransactionOutput)
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new wallet.core.jni.proto.Utxo.TransactionOutput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "scriptPubkey_",
              "value_",
            };
            String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\n\u0002\u0002";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<wallet.core.jni.proto.Utxo.TransactionOutput> parser = PARSER;
          if (parser == null) {
            synchronized (wallet.core.jni.proto.Utxo.TransactionOutput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<wallet.core.jni.proto.Utxo.TransactionOutput>(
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


    // @@protoc_insertion_point(class_scope:Utxo.TransactionOutput)
    private static final wallet.core.jni.proto.Utxo.TransactionOutput DEFAULT_INSTANCE;
    static {
      TransactionOutput defaultInstance = new TransactionOutput();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        TransactionOutput.class, defaultInstance);
    }

    public static wallet.core.jni.proto.Utxo.TransactionOutput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<TransactionOutput> PARSER;
    public static com.google.protobuf.Parser<TransactionOutput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
  public interface TransactionOutputOrBuilder extends
      // @@protoc_insertion_point(interface_extends:Utxo.TransactionOutput)
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>bytes script_pubkey = 1;</code>
     * @return The scriptPubkey.
     */
    com.google.protobuf.ByteString getScriptPubkey();

    /**
     * <ul>
     *   <li>8 bytes</li>
     * </ul>
     *
     * <code>int64 value = 2;</code>
     * @return The value.
     */
    long getValue();
  }
}
