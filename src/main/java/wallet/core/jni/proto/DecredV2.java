package wallet.core.jni.proto;

public final class DecredV2 {
  private DecredV2() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface TransactionOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    int getSerializeType();

    int getVersion();

    /**
     * List of transaction inputs.
     */
    java.util.List<TransactionInput> 
        getInputsList();
    TransactionInput getInputs(int index);
    int getInputsCount();

    /**
     * List of transaction outputs.
     */
    java.util.List<TransactionOutput> 
        getOutputsList();
    TransactionOutput getOutputs(int index);
    int getOutputsCount();

    int getLockTime();

    int getExpiry();
  }
  public static final class Transaction extends
      com.google.protobuf.GeneratedMessageLite<
          Transaction, Transaction.Builder> implements
      TransactionOrBuilder {
    private Transaction() {
      inputs_ = emptyProtobufList();
      outputs_ = emptyProtobufList();
    }
    public static final int SERIALIZE_TYPE_FIELD_NUMBER = 1;
    private int serializeType_;
    @Override
    public int getSerializeType() {
      return serializeType_;
    }
    private void setSerializeType(int value) {
        serializeType_ = value;
    }
    private void clearSerializeType() {

      serializeType_ = 0;
    }

    public static final int VERSION_FIELD_NUMBER = 2;
    private int version_;
    @Override
    public int getVersion() {
      return version_;
    }
    private void setVersion(int value) {
        version_ = value;
    }
    private void clearVersion() {

      version_ = 0;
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

    private void setInputs(
        int index, TransactionInput value) {
      value.getClass();  
      ensureInputsIsMutable();
      inputs_.set(index, value);
    }
    private void addInputs(TransactionInput value) {
      value.getClass();  
      ensureInputsIsMutable();
      inputs_.add(value);
    }
    private void addInputs(
        int index, TransactionInput value) {
      value.getClass();  
      ensureInputsIsMutable();
      inputs_.add(index, value);
    }
    private void addAllInputs(
        Iterable<? extends TransactionInput> values) {
      ensureInputsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, inputs_);
    }
    private void clearInputs() {
      inputs_ = emptyProtobufList();
    }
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

    private void setOutputs(
        int index, TransactionOutput value) {
      value.getClass();  
      ensureOutputsIsMutable();
      outputs_.set(index, value);
    }
    private void addOutputs(TransactionOutput value) {
      value.getClass();  
      ensureOutputsIsMutable();
      outputs_.add(value);
    }
    private void addOutputs(
        int index, TransactionOutput value) {
      value.getClass();  
      ensureOutputsIsMutable();
      outputs_.add(index, value);
    }
    private void addAllOutputs(
        Iterable<? extends TransactionOutput> values) {
      ensureOutputsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, outputs_);
    }
    private void clearOutputs() {
      outputs_ = emptyProtobufList();
    }
    private void removeOutputs(int index) {
      ensureOutputsIsMutable();
      outputs_.remove(index);
    }

    public static final int LOCK_TIME_FIELD_NUMBER = 5;
    private int lockTime_;
    @Override
    public int getLockTime() {
      return lockTime_;
    }
    private void setLockTime(int value) {
        lockTime_ = value;
    }
    private void clearLockTime() {

      lockTime_ = 0;
    }

    public static final int EXPIRY_FIELD_NUMBER = 6;
    private int expiry_;
    @Override
    public int getExpiry() {
      return expiry_;
    }
    private void setExpiry(int value) {
        expiry_ = value;
    }
    private void clearExpiry() {

      expiry_ = 0;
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

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          Transaction, Builder> implements
        TransactionOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public int getSerializeType() {
        return instance.getSerializeType();
      }
      public Builder setSerializeType(int value) {
        copyOnWrite();
        instance.setSerializeType(value);
        return this;
      }
      public Builder clearSerializeType() {
        copyOnWrite();
        instance.clearSerializeType();
        return this;
      }

      @Override
      public int getVersion() {
        return instance.getVersion();
      }
      public Builder setVersion(int value) {
        copyOnWrite();
        instance.setVersion(value);
        return this;
      }
      public Builder clearVersion() {
        copyOnWrite();
        instance.clearVersion();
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
      public Builder setInputs(
          int index, TransactionInput value) {
        copyOnWrite();
        instance.setInputs(index, value);
        return this;
      }
      public Builder setInputs(
          int index, TransactionInput.Builder builderForValue) {
        copyOnWrite();
        instance.setInputs(index,
            builderForValue.build());
        return this;
      }
      public Builder addInputs(TransactionInput value) {
        copyOnWrite();
        instance.addInputs(value);
        return this;
      }
      public Builder addInputs(
          int index, TransactionInput value) {
        copyOnWrite();
        instance.addInputs(index, value);
        return this;
      }
      public Builder addInputs(
          TransactionInput.Builder builderForValue) {
        copyOnWrite();
        instance.addInputs(builderForValue.build());
        return this;
      }
      public Builder addInputs(
          int index, TransactionInput.Builder builderForValue) {
        copyOnWrite();
        instance.addInputs(index,
            builderForValue.build());
        return this;
      }
      public Builder addAllInputs(
          Iterable<? extends TransactionInput> values) {
        copyOnWrite();
        instance.addAllInputs(values);
        return this;
      }
      public Builder clearInputs() {
        copyOnWrite();
        instance.clearInputs();
        return this;
      }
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
      public Builder setOutputs(
          int index, TransactionOutput value) {
        copyOnWrite();
        instance.setOutputs(index, value);
        return this;
      }
      public Builder setOutputs(
          int index, TransactionOutput.Builder builderForValue) {
        copyOnWrite();
        instance.setOutputs(index,
            builderForValue.build());
        return this;
      }
      public Builder addOutputs(TransactionOutput value) {
        copyOnWrite();
        instance.addOutputs(value);
        return this;
      }
      public Builder addOutputs(
          int index, TransactionOutput value) {
        copyOnWrite();
        instance.addOutputs(index, value);
        return this;
      }
      public Builder addOutputs(
          TransactionOutput.Builder builderForValue) {
        copyOnWrite();
        instance.addOutputs(builderForValue.build());
        return this;
      }
      public Builder addOutputs(
          int index, TransactionOutput.Builder builderForValue) {
        copyOnWrite();
        instance.addOutputs(index,
            builderForValue.build());
        return this;
      }
      public Builder addAllOutputs(
          Iterable<? extends TransactionOutput> values) {
        copyOnWrite();
        instance.addAllOutputs(values);
        return this;
      }
      public Builder clearOutputs() {
        copyOnWrite();
        instance.clearOutputs();
        return this;
      }
      public Builder removeOutputs(int index) {
        copyOnWrite();
        instance.removeOutputs(index);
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
      public Builder clearLockTime() {
        copyOnWrite();
        instance.clearLockTime();
        return this;
      }

      @Override
      public int getExpiry() {
        return instance.getExpiry();
      }
      public Builder setExpiry(int value) {
        copyOnWrite();
        instance.setExpiry(value);
        return this;
      }
      public Builder clearExpiry() {
        copyOnWrite();
        instance.clearExpiry();
        return this;
      }

    }
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    @java.lang.Override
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
            // Field names and encoded schema read by the lite runtime.
            Object[] objects = new Object[] {
              "serializeType_",
              "version_",
              "inputs_",
              TransactionInput.class,
              "outputs_",
              TransactionOutput.class,
              "lockTime_",
              "expiry_",
            };
            String info =
                "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0002\u0000\u0001\u000b\u0002"
                + "\u000b\u0003\u001b\u0004\u001b\u0005\u000b\u0006\u000b";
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

  public interface TransactionInputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    boolean hasOutPoint();
    OutPoint getOutPoint();

    int getSequence();

    long getValue();

    int getBlockHeight();

    int getBlockIndex();

    com.google.protobuf.ByteString getScriptSig();
  }
  public static final class TransactionInput extends
      com.google.protobuf.GeneratedMessageLite<
          TransactionInput, TransactionInput.Builder> implements
      TransactionInputOrBuilder {
    private TransactionInput() {
      scriptSig_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int OUT_POINT_FIELD_NUMBER = 1;
    private OutPoint outPoint_;
    @Override
    public boolean hasOutPoint() {
      return outPoint_ != null;
    }
    @Override
    public OutPoint getOutPoint() {
      return outPoint_ == null ? OutPoint.getDefaultInstance() : outPoint_;
    }
    private void setOutPoint(OutPoint value) {
      value.getClass();
    outPoint_ = value;
      
      }
    private void mergeOutPoint(OutPoint value) {
      value.getClass();
  if (outPoint_ != null &&
        outPoint_ != OutPoint.getDefaultInstance()) {
      outPoint_ =
          OutPoint.newBuilder(outPoint_).mergeFrom(value).buildPartial();
    } else {
      outPoint_ = value;
    }
      
    }
    private void clearOutPoint() {  outPoint_ = null;
    
    }

    public static final int SEQUENCE_FIELD_NUMBER = 2;
    private int sequence_;
    @Override
    public int getSequence() {
      return sequence_;
    }
    private void setSequence(int value) {
        sequence_ = value;
    }
    private void clearSequence() {

      sequence_ = 0;
    }

    public static final int VALUE_FIELD_NUMBER = 3;
    private long value_;
    @Override
    public long getValue() {
      return value_;
    }
    private void setValue(long value) {
        value_ = value;
    }
    private void clearValue() {

      value_ = 0L;
    }

    public static final int BLOCK_HEIGHT_FIELD_NUMBER = 4;
    private int blockHeight_;
    @Override
    public int getBlockHeight() {
      return blockHeight_;
    }
    private void setBlockHeight(int value) {
        blockHeight_ = value;
    }
    private void clearBlockHeight() {

      blockHeight_ = 0;
    }

    public static final int BLOCK_INDEX_FIELD_NUMBER = 5;
    private int blockIndex_;
    @Override
    public int getBlockIndex() {
      return blockIndex_;
    }
    private void setBlockIndex(int value) {
        blockIndex_ = value;
    }
    private void clearBlockIndex() {

      blockIndex_ = 0;
    }

    public static final int SCRIPT_SIG_FIELD_NUMBER = 6;
    private com.google.protobuf.ByteString scriptSig_;
    @Override
    public com.google.protobuf.ByteString getScriptSig() {
      return scriptSig_;
    }
    private void setScriptSig(com.google.protobuf.ByteString value) {
      value.getClass();
    scriptSig_ = value;
      
      }
    private void clearScriptSig() {
      
      scriptSig_ = getDefaultInstance().getScriptSig();
    }

    public static TransactionInput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TransactionInput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TransactionInput parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TransactionInput parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TransactionInput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TransactionInput parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TransactionInput parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static TransactionInput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TransactionInput parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static TransactionInput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TransactionInput parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static TransactionInput parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(TransactionInput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          TransactionInput, Builder> implements
        TransactionInputOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public boolean hasOutPoint() {
        return instance.hasOutPoint();
      }
      @Override
      public OutPoint getOutPoint() {
        return instance.getOutPoint();
      }
      public Builder setOutPoint(OutPoint value) {
        copyOnWrite();
        instance.setOutPoint(value);
        return this;
        }
      public Builder setOutPoint(
          OutPoint.Builder builderForValue) {
        copyOnWrite();
        instance.setOutPoint(builderForValue.build());
        return this;
      }
      public Builder mergeOutPoint(OutPoint value) {
        copyOnWrite();
        instance.mergeOutPoint(value);
        return this;
      }
      public Builder clearOutPoint() {  copyOnWrite();
        instance.clearOutPoint();
        return this;
      }

      @Override
      public int getSequence() {
        return instance.getSequence();
      }
      public Builder setSequence(int value) {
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
      public long getValue() {
        return instance.getValue();
      }
      public Builder setValue(long value) {
        copyOnWrite();
        instance.setValue(value);
        return this;
      }
      public Builder clearValue() {
        copyOnWrite();
        instance.clearValue();
        return this;
      }

      @Override
      public int getBlockHeight() {
        return instance.getBlockHeight();
      }
      public Builder setBlockHeight(int value) {
        copyOnWrite();
        instance.setBlockHeight(value);
        return this;
      }
      public Builder clearBlockHeight() {
        copyOnWrite();
        instance.clearBlockHeight();
        return this;
      }

      @Override
      public int getBlockIndex() {
        return instance.getBlockIndex();
      }
      public Builder setBlockIndex(int value) {
        copyOnWrite();
        instance.setBlockIndex(value);
        return this;
      }
      public Builder clearBlockIndex() {
        copyOnWrite();
        instance.clearBlockIndex();
        return this;
      }

      @Override
      public com.google.protobuf.ByteString getScriptSig() {
        return instance.getScriptSig();
      }
      public Builder setScriptSig(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setScriptSig(value);
        return this;
      }
      public Builder clearScriptSig() {
        copyOnWrite();
        instance.clearScriptSig();
        return this;
      }

    }
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    @java.lang.Override
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new TransactionInput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names and encoded schema read by the lite runtime.
            Object[] objects = new Object[] {
              "outPoint_",
              "sequence_",
              "value_",
              "blockHeight_",
              "blockIndex_",
              "scriptSig_",
            };
            String info =
                "\u0000\u0006\u0000\u0000\u0001\u0006\u0006\u0000\u0000\u0000\u0001\t\u0002\u000b"
                + "\u0003\u0002\u0004\u000b\u0005\u000b\u0006\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<TransactionInput> parser = PARSER;
          if (parser == null) {
            synchronized (TransactionInput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<TransactionInput>(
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

    private static final TransactionInput DEFAULT_INSTANCE;
    static {
      TransactionInput defaultInstance = new TransactionInput();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          TransactionInput.class, defaultInstance);
    }

    public static TransactionInput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<TransactionInput> PARSER;

    public static com.google.protobuf.Parser<TransactionInput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface TransactionOutputOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    long getValue();

    int getVersion();

    com.google.protobuf.ByteString getScript();
  }
  public static final class TransactionOutput extends
      com.google.protobuf.GeneratedMessageLite<
          TransactionOutput, TransactionOutput.Builder> implements
      TransactionOutputOrBuilder {
    private TransactionOutput() {
      script_ = com.google.protobuf.ByteString.EMPTY;
    }

    public static final int VALUE_FIELD_NUMBER = 1;
    private long value_;
    @Override
    public long getValue() {
      return value_;
    }
    private void setValue(long value) {
        value_ = value;
    }
    private void clearValue() {

      value_ = 0L;
    }

    public static final int VERSION_FIELD_NUMBER = 2;
    private int version_;
    @Override
    public int getVersion() {
      return version_;
    }
    private void setVersion(int value) {
        version_ = value;
    }
    private void clearVersion() {

      version_ = 0;
    }

    public static final int SCRIPT_FIELD_NUMBER = 3;
    private com.google.protobuf.ByteString script_;
    @Override
    public com.google.protobuf.ByteString getScript() {
      return script_;
    }
    private void setScript(com.google.protobuf.ByteString value) {
      value.getClass();
    script_ = value;
      
      }
    private void clearScript() {
      
      script_ = getDefaultInstance().getScript();
    }

    public static TransactionOutput parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TransactionOutput parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TransactionOutput parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TransactionOutput parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TransactionOutput parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static TransactionOutput parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static TransactionOutput parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static TransactionOutput parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TransactionOutput parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static TransactionOutput parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static TransactionOutput parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static TransactionOutput parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(TransactionOutput prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          TransactionOutput, Builder> implements
        TransactionOutputOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public long getValue() {
        return instance.getValue();
      }
      public Builder setValue(long value) {
        copyOnWrite();
        instance.setValue(value);
        return this;
      }
      public Builder clearValue() {
        copyOnWrite();
        instance.clearValue();
        return this;
      }

      @Override
      public int getVersion() {
        return instance.getVersion();
      }
      public Builder setVersion(int value) {
        copyOnWrite();
        instance.setVersion(value);
        return this;
      }
      public Builder clearVersion() {
        copyOnWrite();
        instance.clearVersion();
        return this;
      }

      @Override
      public com.google.protobuf.ByteString getScript() {
        return instance.getScript();
      }
      public Builder setScript(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setScript(value);
        return this;
      }
      public Builder clearScript() {
        copyOnWrite();
        instance.clearScript();
        return this;
      }

    }
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    @java.lang.Override
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new TransactionOutput();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names and encoded schema read by the lite runtime.
            Object[] objects = new Object[] {
              "value_",
              "version_",
              "script_",
            };
            String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u0002\u0002"
                + "\u000b\u0003\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<TransactionOutput> parser = PARSER;
          if (parser == null) {
            synchronized (TransactionOutput.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<TransactionOutput>(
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

    private static final TransactionOutput DEFAULT_INSTANCE;
    static {
      TransactionOutput defaultInstance = new TransactionOutput();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          TransactionOutput.class, defaultInstance);
    }

    public static TransactionOutput getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<TransactionOutput> PARSER;

    public static com.google.protobuf.Parser<TransactionOutput> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface OutPointOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    com.google.protobuf.ByteString getHash();

    int getVout();

    int getTree();
  }
  public static final class OutPoint extends
      com.google.protobuf.GeneratedMessageLite<
          OutPoint, OutPoint.Builder> implements
      OutPointOrBuilder {
    private OutPoint() {
      hash_ = com.google.protobuf.ByteString.EMPTY;
    }
    public static final int HASH_FIELD_NUMBER = 1;
    private com.google.protobuf.ByteString hash_;
    @Override
    public com.google.protobuf.ByteString getHash() {
      return hash_;
    }
    private void setHash(com.google.protobuf.ByteString value) {
      value.getClass();
    hash_ = value;
      
      }
    private void clearHash() {
      
      hash_ = getDefaultInstance().getHash();
    }

    public static final int VOUT_FIELD_NUMBER = 2;
    private int vout_;
    @Override
    public int getVout() {
      return vout_;
    }
    private void setVout(int value) {
        vout_ = value;
    }
    private void clearVout() {

      vout_ = 0;
    }

    public static final int TREE_FIELD_NUMBER = 3;
    private int tree_;
    @Override
    public int getTree() {
      return tree_;
    }
    private void setTree(int value) {
        tree_ = value;
    }
    private void clearTree() {

      tree_ = 0;
    }

    public static OutPoint parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OutPoint parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OutPoint parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OutPoint parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OutPoint parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static OutPoint parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static OutPoint parseFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OutPoint parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OutPoint parseDelimitedFrom(java.io.InputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static OutPoint parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static OutPoint parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static OutPoint parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(OutPoint prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          OutPoint, Builder> implements
        OutPointOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public com.google.protobuf.ByteString getHash() {
        return instance.getHash();
      }
      public Builder setHash(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setHash(value);
        return this;
      }
      public Builder clearHash() {
        copyOnWrite();
        instance.clearHash();
        return this;
      }

      @Override
      public int getVout() {
        return instance.getVout();
      }
      public Builder setVout(int value) {
        copyOnWrite();
        instance.setVout(value);
        return this;
      }
      public Builder clearVout() {
        copyOnWrite();
        instance.clearVout();
        return this;
      }

      @Override
      public int getTree() {
        return instance.getTree();
      }
      public Builder setTree(int value) {
        copyOnWrite();
        instance.setTree(value);
        return this;
      }
      public Builder clearTree() {
        copyOnWrite();
        instance.clearTree();
        return this;
      }

    }
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    @java.lang.Override
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new OutPoint();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            // Field names and encoded schema read by the lite runtime.
            Object[] objects = new Object[] {
              "hash_",
              "vout_",
              "tree_",
            };
            String info =
                "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\n\u0002\u000b"
                + "\u0003\u000b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<OutPoint> parser = PARSER;
          if (parser == null) {
            synchronized (OutPoint.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<OutPoint>(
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

    private static final OutPoint DEFAULT_INSTANCE;
    static {
      OutPoint defaultInstance = new OutPoint();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
          OutPoint.class, defaultInstance);
    }

    public static OutPoint getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<OutPoint> PARSER;

    public static com.google.protobuf.Parser<OutPoint> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

}
