/* Stand-in for Trust Wallet Core's Solana.proto classes (the library is not served here): the
 * transfer messages, priority fees and signing input/output that SOLANAWalletActivity, its
 * KeyService and the stand-in AnySigner and TransactionCompiler use. An input's bytes start with
 * its private key field ('d', length, key), and the bytes after it are the unsigned message. */
package wallet.core.jni.proto;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Solana {
    private Solana() {
    }

    private static byte[] bytesOf(Object message) {
        if (message instanceof Transfer) return ((Transfer) message).toByteArray();
        if (message instanceof TokenTransfer) return ((TokenTransfer) message).toByteArray();
        if (message instanceof CreateAndTransferToken) return ((CreateAndTransferToken) message).toByteArray();
        if (message instanceof PriorityFeePrice) return Common.encode(((PriorityFeePrice) message).price);
        if (message instanceof PriorityFeeLimit) return Common.encode(((PriorityFeeLimit) message).limit);
        return null;
    }

    public static final class Transfer {
        private String recipient = "";
        private long value;

        /**
         * In protobuf this method is public and gives wire-format bytes; here it is
         * package-private and gives a Common.encode record that only this stub reads.
         */
        byte[] toByteArray() {
            return Common.encode(recipient, value);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Transfer message = new Transfer();

            public Builder setRecipient(String value) {
                message.recipient = value;
                return this;
            }

            public Builder setValue(long value) {
                message.value = value;
                return this;
            }

            /**
             * Unlike protobuf's build, which returns a new immutable message, this build and every
             * other build in this file hand back the builder's own message object, so a later
             * setter call on the same builder changes a message already built and passed on.
             */
            public Transfer build() {
                return message;
            }
        }
    }

    public static final class TokenTransfer {
        private String tokenMintAddress = "";
        private String senderTokenAddress = "";
        private String recipientTokenAddress = "";
        private long amount;
        private int decimals;

        byte[] toByteArray() {
            return Common.encode(tokenMintAddress, senderTokenAddress, recipientTokenAddress, amount, decimals);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final TokenTransfer message = new TokenTransfer();

            public Builder setTokenMintAddress(String value) {
                message.tokenMintAddress = value;
                return this;
            }

            public Builder setSenderTokenAddress(String value) {
                message.senderTokenAddress = value;
                return this;
            }

            public Builder setRecipientTokenAddress(String value) {
                message.recipientTokenAddress = value;
                return this;
            }

            public Builder setAmount(long value) {
                message.amount = value;
                return this;
            }

            public Builder setDecimals(int value) {
                message.decimals = value;
                return this;
            }

            public TokenTransfer build() {
                return message;
            }
        }
    }

    public static final class CreateAndTransferToken {
        private String recipientMainAddress = "";
        private String tokenMintAddress = "";
        private String recipientTokenAddress = "";
        private String senderTokenAddress = "";
        private long amount;
        private int decimals;

        byte[] toByteArray() {
            return Common.encode(recipientMainAddress, tokenMintAddress, recipientTokenAddress, senderTokenAddress, amount, decimals);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final CreateAndTransferToken message = new CreateAndTransferToken();

            public Builder setRecipientMainAddress(String value) {
                message.recipientMainAddress = value;
                return this;
            }

            public Builder setTokenMintAddress(String value) {
                message.tokenMintAddress = value;
                return this;
            }

            public Builder setRecipientTokenAddress(String value) {
                message.recipientTokenAddress = value;
                return this;
            }

            public Builder setSenderTokenAddress(String value) {
                message.senderTokenAddress = value;
                return this;
            }

            public Builder setAmount(long value) {
                message.amount = value;
                return this;
            }

            public Builder setDecimals(int value) {
                message.decimals = value;
                return this;
            }

            public CreateAndTransferToken build() {
                return message;
            }
        }
    }

    public static final class PriorityFeePrice {
        private long price;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final PriorityFeePrice message = new PriorityFeePrice();

            public Builder setPrice(long value) {
                message.price = value;
                return this;
            }

            public PriorityFeePrice build() {
                return message;
            }
        }
    }

    public static final class PriorityFeeLimit {
        private int limit;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final PriorityFeeLimit message = new PriorityFeeLimit();

            public Builder setLimit(int value) {
                message.limit = value;
                return this;
            }

            public PriorityFeeLimit build() {
                return message;
            }
        }
    }

    public static final class SigningInput {
        private String recentBlockhash = "";
        private String sender = "";
        private Object transaction;
        private PriorityFeePrice priorityFeePrice;
        private PriorityFeeLimit priorityFeeLimit;
        private ByteString privateKey = ByteString.EMPTY;

        public ByteString getPrivateKey() {
            return privateKey;
        }

        public byte[] toByteArray() {
            String kind = transaction == null ? "" : transaction.getClass().getSimpleName();
            return Common.encode(privateKey, recentBlockhash, sender, kind, bytesOf(transaction),
                    bytesOf(priorityFeePrice), bytesOf(priorityFeeLimit));
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final SigningInput message = new SigningInput();

            /**
             * Every setter in this file stores null as given, where protobuf's generated setters
             * throw NullPointerException; Common.encode then writes a null field as its one-byte
             * absent marker.
             */
            public Builder setRecentBlockhash(String value) {
                message.recentBlockhash = value;
                return this;
            }

            public Builder setSender(String value) {
                message.sender = value;
                return this;
            }

            public Builder setTransferTransaction(Transfer value) {
                message.transaction = value;
                return this;
            }

            public Builder setTokenTransferTransaction(TokenTransfer value) {
                message.transaction = value;
                return this;
            }

            public Builder setCreateAndTransferTokenTransaction(CreateAndTransferToken value) {
                message.transaction = value;
                return this;
            }

            public Builder setPriorityFeePrice(PriorityFeePrice value) {
                message.priorityFeePrice = value;
                return this;
            }

            public Builder setPriorityFeeLimit(PriorityFeeLimit value) {
                message.priorityFeeLimit = value;
                return this;
            }

            public Builder setPrivateKey(ByteString value) {
                message.privateKey = value;
                return this;
            }

            public SigningInput build() {
                return message;
            }
        }
    }

    public static final class SignaturePubkeyPair {
        private String signature = "";
        private String publicKey = "";

        public String getSignature() {
            return signature;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final SignaturePubkeyPair message = new SignaturePubkeyPair();

            public Builder setSignature(String value) {
                message.signature = value;
                return this;
            }

            public Builder setPublicKey(String value) {
                message.publicKey = value;
                return this;
            }

            public SignaturePubkeyPair build() {
                return message;
            }
        }
    }

    public static final class SigningOutput {
        private String encoded = "";
        private final List<SignaturePubkeyPair> signatures = new ArrayList<>();

        public String getEncoded() {
            return encoded;
        }

        public SignaturePubkeyPair getSignatures(int index) {
            return signatures.get(index);
        }

        public byte[] toByteArray() {
            List<Object> fields = new ArrayList<>();
            fields.add(encoded);
            for (SignaturePubkeyPair pair : signatures) {
                fields.add(pair.signature);
                fields.add(pair.publicKey);
            }
            return Common.encode(fields.toArray());
        }

        /**
         * Reads only the Common.encode layout, not protobuf wire format, so it cannot parse the
         * real library's output. Empty data throws IndexOutOfBoundsException where protobuf gives
         * a default message, and a field of the wrong type throws ClassCastException where
         * protobuf would throw InvalidProtocolBufferException.
         */
        public static SigningOutput parseFrom(byte[] data) throws IOException {
            List<Object> fields = Common.decode(data);
            Builder builder = newBuilder().setEncoded((String) fields.get(0));
            for (int i = 1; i + 1 < fields.size(); i += 2) {
                builder.addSignatures(SignaturePubkeyPair.newBuilder()
                        .setSignature((String) fields.get(i)).setPublicKey((String) fields.get(i + 1)).build());
            }
            return builder.build();
        }

        public static Common.Parser<SigningOutput> parser() {
            return SigningOutput::parseFrom;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final SigningOutput message = new SigningOutput();

            public Builder setEncoded(String value) {
                message.encoded = value;
                return this;
            }

            public Builder addSignatures(SignaturePubkeyPair value) {
                message.signatures.add(value);
                return this;
            }

            public SigningOutput build() {
                return message;
            }
        }
    }
}
