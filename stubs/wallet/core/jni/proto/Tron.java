/* Stand-in for Trust Wallet Core's Tron.proto classes (the library is not served here): the
 * signing input (a transaction id to sign and the key) and output (the signature) that
 * TRONWalletActivity and AnySigner use. */
package wallet.core.jni.proto;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.List;

public final class Tron {
    private Tron() {
    }

    public static final class SigningInput {
        private String txId = "";
        private ByteString privateKey = ByteString.EMPTY;

        public String getTxId() {
            return txId;
        }

        public ByteString getPrivateKey() {
            return privateKey;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final SigningInput message = new SigningInput();

            /**
             * No null check, unlike protobuf's generated string setters, which throw
             * NullPointerException.
             */
            public Builder setTxId(String value) {
                message.txId = value;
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
        private ByteString signature = ByteString.EMPTY;

        public ByteString getSignature() {
            return signature;
        }

        public byte[] toByteArray() {
            return Common.encode(signature);
        }

        public static SigningOutput parseFrom(byte[] data) throws IOException {
            List<Object> fields = Common.decode(data);
            return newBuilder().setSignature((ByteString) fields.get(0)).build();
        }

        public static Common.Parser<SigningOutput> parser() {
            return SigningOutput::parseFrom;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final SigningOutput message = new SigningOutput();

            public Builder setSignature(ByteString value) {
                message.signature = value;
                return this;
            }

            /**
             * Returns the builder's own message, not a fresh copy as protobuf's build() does, so
             * later setters change it.
             */
            public SigningOutput build() {
                return message;
            }
        }
    }
}
