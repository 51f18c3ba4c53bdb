/* Stand-in for Trust Wallet Core's wallet.core.java.AnySigner (native library not served here).
 * TRON is real: the transaction id (the SHA-256 of the raw transaction) is signed with secp256k1
 * (web3j), giving r, s and the recovery id. SOLANA and TON sign for real with Ed25519 but build no
 * chain transaction: the message signed is the stand-in input's bytes after its private key field.
 * Solana's encoded transaction comes from the stand-in TransactionCompiler; TON's is the signature
 * and the message in Base64, and its hash the SHA-256 of those bytes. */
package wallet.core.java;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;

import org.web3j.utils.Numeric;

import wallet.core.jni.CoinType;
import wallet.core.jni.Curve;
import wallet.core.jni.DataVector;
import wallet.core.jni.Hash;
import wallet.core.jni.PrivateKey;
import wallet.core.jni.TransactionCompiler;
import wallet.core.jni.proto.Common;
import wallet.core.jni.proto.Solana;
import wallet.core.jni.proto.TheOpenNetwork;
import wallet.core.jni.proto.Tron;

public class AnySigner {
    /** Bytes of the private key field (type, length and 32 key bytes) at the start of an input. */
    private static final int KEY_FIELD = 37;

    public static <T> T sign(Object input, CoinType coin, Common.Parser<T> parser) throws IOException {
        switch (coin) {
            case TRON: {
                Tron.SigningInput tron = (Tron.SigningInput) input;
                byte[] signature = new PrivateKey(tron.getPrivateKey().toByteArray())
                        .sign(Numeric.hexStringToByteArray(tron.getTxId()), Curve.SECP256K1);
                return parser.parseFrom(Tron.SigningOutput.newBuilder().setSignature(ByteString.copyFrom(signature)).build().toByteArray());
            }
            case SOLANA: {
                Solana.SigningInput solana = (Solana.SigningInput) input;
                PrivateKey key = new PrivateKey(solana.getPrivateKey().toByteArray());
                byte[] data = solana.toByteArray();
                DataVector signatures = new DataVector();
                DataVector publicKeys = new DataVector();
                signatures.add(key.sign(Arrays.copyOfRange(data, KEY_FIELD, data.length), Curve.ED25519));
                publicKeys.add(key.getPublicKeyEd25519().data());
                return parser.parseFrom(TransactionCompiler.compileWithSignatures(coin, data, signatures, publicKeys));
            }
            case TON: {
                TheOpenNetwork.SigningInput ton = (TheOpenNetwork.SigningInput) input;
                PrivateKey key = new PrivateKey(ton.getPrivateKey().toByteArray());
                byte[] data = ton.toByteArray();
                byte[] message = Arrays.copyOfRange(data, KEY_FIELD, data.length);
                byte[] boc = Arrays.copyOf(key.sign(message, Curve.ED25519), 64 + message.length);
                System.arraycopy(message, 0, boc, 64, message.length);
                return parser.parseFrom(TheOpenNetwork.SigningOutput.newBuilder()
                        .setEncoded(Base64.getEncoder().encodeToString(boc))
                        .setHash(ByteString.copyFrom(Hash.sha256(boc))).build().toByteArray());
            }
            default:
                throw new UnsupportedOperationException("Not supported: " + coin);
        }
    }
}
