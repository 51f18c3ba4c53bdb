/* Stand-in for Trust Wallet Core's wallet.core.jni.SolanaAddress (native library not served here):
 * the default (associated) token account of an owner for a mint, found as Solana's program-derived
 * address: seeds owner, token program, mint, and a bump seed from 255 down, hashed with the
 * associated-token program id until the SHA-256 result is off the Ed25519 curve. */
package wallet.core.jni;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

public class SolanaAddress {
    private static final String TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    private static final String ASSOCIATED_TOKEN_PROGRAM = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL";

    private final byte[] owner;

    public SolanaAddress(String address) {
        if (!CoinType.SOLANA.validate(address)) throw new InvalidParameterException("Invalid address");
        owner = Base58.decodeNoCheck(address);
    }

    public String defaultTokenAddress(String tokenMintAddress) {
        byte[] mint = Base58.decodeNoCheck(tokenMintAddress);
        if (mint == null || mint.length != 32) return null;
        for (int bump = 255; bump >= 0; bump--) {
            ByteArrayOutputStream seeds = new ByteArrayOutputStream();
            seeds.write(owner, 0, 32);
            seeds.write(Base58.decodeNoCheck(TOKEN_PROGRAM), 0, 32);
            seeds.write(mint, 0, 32);
            seeds.write(bump);
            seeds.write(Base58.decodeNoCheck(ASSOCIATED_TOKEN_PROGRAM), 0, 32);
            byte[] marker = "ProgramDerivedAddress".getBytes(StandardCharsets.US_ASCII);
            seeds.write(marker, 0, marker.length);
            byte[] candidate = Hash.sha256(seeds.toByteArray());
            if (!Ed25519.validatePublicKeyPartial(candidate, 0)) return Base58.encodeNoCheck(candidate);
        }
        return null;
    }
}
