/* Stand-in for Trust Wallet Core's wallet.core.jni.TransactionCompiler (native library not served
 * here), Solana only, as its callers use it. It does not build a Solana transaction: the
 * "transaction" is the signature count, the signatures and the unsigned message (the stand-in
 * Solana.SigningInput bytes after its private key field), in Base58; each signature and its public
 * key go to the output in Base58 as well. */
package wallet.core.jni;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import wallet.core.jni.proto.Solana;

public class TransactionCompiler {
    public static byte[] compileWithSignatures(CoinType coin, byte[] txInputData, DataVector signatures, DataVector publicKeys) {
        if (coin != CoinType.SOLANA) throw new UnsupportedOperationException("Not supported: " + coin);
        int keyLength = ByteBuffer.wrap(txInputData, 1, 4).getInt();
        byte[] message = Arrays.copyOfRange(txInputData, 5 + keyLength, txInputData.length);
        ByteArrayOutputStream transaction = new ByteArrayOutputStream();
        transaction.write(signatures.size());
        Solana.SigningOutput.Builder output = Solana.SigningOutput.newBuilder();
        for (int i = 0; i < signatures.size(); i++) {
            transaction.write(signatures.get(i), 0, 64);
            output.addSignatures(Solana.SignaturePubkeyPair.newBuilder()
                    .setSignature(Base58.encodeNoCheck(signatures.get(i)))
                    .setPublicKey(Base58.encodeNoCheck(publicKeys.get(i))).build());
        }
        transaction.write(message, 0, message.length);
        return output.setEncoded(Base58.encodeNoCheck(transaction.toByteArray())).build().toByteArray();
    }
}
