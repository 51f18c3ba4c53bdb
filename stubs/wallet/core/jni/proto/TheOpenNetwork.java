/* Stand-in for Trust Wallet Core's TheOpenNetwork.proto classes (the library is not served here):
 * the transfer, jetton transfer and signing input/output that TONWalletActivity, its KeyService and
 * the stand-in AnySigner use. An input's bytes start with its private key field ('d', length, key),
 * and the bytes after it are the unsigned message. */
package wallet.core.jni.proto;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class TheOpenNetwork {
    private TheOpenNetwork() {
    }

    public static final class JettonTransfer {
        private long jettonAmount;
        private String toOwner = "";
        private String responseAddress = "";
        private long forwardAmount;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final JettonTransfer message = new JettonTransfer();

            public Builder setJettonAmount(long value) {
                message.jettonAmount = value;
                return this;
            }

            /**
             * Stores null without a check, whereas protobuf's generated setters for string fields
             * throw NullPointerException on null.
             */
            public Builder setToOwner(String value) {
                message.toOwner = value;
                return this;
            }

            public Builder setResponseAddress(String value) {
                message.responseAddress = value;
                return this;
            }

            public Builder setForwardAmount(long value) {
                message.forwardAmount = value;
                return this;
            }

            /**
             * Returns the builder's own message instead of a new copy as protobuf's generated
             * build() does, so setters called after build() still change the message already
             * built.
             */
            public JettonTransfer build() {
                return message;
            }
        }
    }

    public static final class Transfer {
        private String dest = "";
        private long amount;
        private int mode;
        private String comment = "";
        private boolean bounceable;
        private JettonTransfer jettonTransfer;

        /**
         * Package-private in this stub, while the toByteArray() of a generated protobuf message is
         * public.
         */
        byte[] toByteArray() {
            JettonTransfer j = jettonTransfer;
            return Common.encode(dest, amount, mode, comment, bounceable,
                    j == null ? null : Common.encode(j.jettonAmount, j.toOwner, j.responseAddress, j.forwardAmount));
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final Transfer message = new Transfer();

            public Builder setDest(String value) {
                message.dest = value;
                return this;
            }

            public Builder setAmount(long value) {
                message.amount = value;
                return this;
            }

            public Builder setMode(int value) {
                message.mode = value;
                return this;
            }

            public Builder setComment(String value) {
                message.comment = value;
                return this;
            }

            public Builder setBounceable(boolean value) {
                message.bounceable = value;
                return this;
            }

            public Builder setJettonTransfer(JettonTransfer value) {
                message.jettonTransfer = value;
                return this;
            }

            public Transfer build() {
                return message;
            }
        }
    }

    public static final class SigningInput {
        private final List<Transfer> messages = new ArrayList<>();
        private int sequenceNumber;
        private int expireAt;
        private ByteString privateKey = ByteString.EMPTY;

        public ByteString getPrivateKey() {
            return privateKey;
        }

        public byte[] toByteArray() {
            List<Object> fields = new ArrayList<>();
            fields.add(privateKey);
            fields.add(sequenceNumber);
            fields.add(expireAt);
            for (Transfer transfer : messages) fields.add(transfer.toByteArray());
            return Common.encode(fields.toArray());
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final SigningInput message = new SigningInput();

            public Builder addMessages(Transfer value) {
                message.messages.add(value);
                return this;
            }

            public Builder setSequenceNumber(int value) {
                message.sequenceNumber = value;
                return this;
            }

            public Builder setExpireAt(int value) {
                message.expireAt = value;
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

    public static final class SigningOutput {
        private String encoded = "";
        private ByteString hash = ByteString.EMPTY;

        public String getEncoded() {
            return encoded;
        }

        public ByteString getHash() {
            return hash;
        }

        public byte[] toByteArray() {
            return Common.encode(encoded, hash);
        }

        /**
         * Casts the decoded fields by their position, while protobuf's generated parseFrom reads
         * tagged fields in any order and skips unknown ones.
         */
        public static SigningOutput parseFrom(byte[] data) throws IOException {
            List<Object> fields = Common.decode(data);
            return newBuilder().setEncoded((String) fields.get(0)).setHash((ByteString) fields.get(1)).build();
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

            public Builder setHash(ByteString value) {
                message.hash = value;
                return this;
            }

            public SigningOutput build() {
                return message;
            }
        }
    }
}
