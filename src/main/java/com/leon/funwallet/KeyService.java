package com.leon.funwallet;

import android.content.Context;

import com.example.common.ChatWalletHelper;
import com.google.protobuf.ByteString;
import com.leon.funwallet.tokenSupport.Constants;

import org.web3j.crypto.Credentials;
import org.web3j.utils.Numeric;

import wallet.core.jni.CoinType;
import wallet.core.jni.Curve;
import wallet.core.jni.HDWallet;
import wallet.core.jni.proto.Solana;
import wallet.core.jni.proto.TheOpenNetwork;
import wallet.core.jni.proto.Tron;

/**
 * Unlocks the account's keys for one signing at a time: the mnemonic stays encrypted in the key
 * store (ChatWalletHelper) and is decrypted here only to derive the key each signer needs.
 */
public class KeyService {
    /** Solana keys use this hardened path, as CryptoAssetManager derives the address. */
    private static final String SOLANA_PATH = "m/44'/501'/0'/0'";

    private final Context context;

    public KeyService(Context context) {
        this.context = context;
    }

    /** A key store that can't be read (locked, changed or empty) stops the signing with IllegalStateException. */
    private HDWallet unlock() {
        try {
            return new HDWallet(new ChatWalletHelper(context).unpackMnemonic(), "");
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** web3j credentials of the account's ETH key (also signs BSC and the other EVM chains). */
    public Credentials ethCredentials() {
        byte[] key = unlock().getKeyForCoin(CoinType.ETHEREUM).data();
        return Credentials.create(Numeric.toHexString(key));
    }

    /** Signs a message (the wallet backend's request) with the ETH key; 0x-hex r|s|v. */
    public String signMessage(String message) {
        return new ChatWalletHelper(context).createSignMessage(Constants.addressETH, message.getBytes());
    }

    public TheOpenNetwork.SigningInput generateTONSigningInput(TheOpenNetwork.Transfer transfer, int seqno, int expireAt)
            {
        byte[] key = unlock().getKeyForCoin(CoinType.TON).data();
        return TheOpenNetwork.SigningInput.newBuilder()
                .addMessages(transfer)
                .setSequenceNumber(seqno)
                .setExpireAt(expireAt)
                .setPrivateKey(ByteString.copyFrom(key))
                .build();
    }

    public Tron.SigningInput generateTRONSigningInput(String txId) {
        byte[] key = unlock().getKeyForCoin(CoinType.TRON).data();
        return Tron.SigningInput.newBuilder().setTxId(txId).setPrivateKey(ByteString.copyFrom(key)).build();
    }

    private Solana.SigningInput.Builder solanaInput(String recentBlockhash, Solana.PriorityFeePrice price,
                                                   Solana.PriorityFeeLimit limit) {
        byte[] key = unlock().getKeyByCurve(Curve.ED25519, SOLANA_PATH).data();
        return Solana.SigningInput.newBuilder()
                .setSender(Constants.addressSOLANA)
                .setRecentBlockhash(recentBlockhash)
                .setPriorityFeePrice(price)
                .setPriorityFeeLimit(limit)
                .setPrivateKey(ByteString.copyFrom(key));
    }

    public Solana.SigningInput generateSOLANASigningInput(Solana.Transfer transfer, String recentBlockhash,
            Solana.PriorityFeePrice price, Solana.PriorityFeeLimit limit) {
        return solanaInput(recentBlockhash, price, limit).setTransferTransaction(transfer).build();
    }

    public Solana.SigningInput generateSOLANATokenSigningInput(Solana.TokenTransfer transfer, String recentBlockhash,
            Solana.PriorityFeePrice price, Solana.PriorityFeeLimit limit) {
        return solanaInput(recentBlockhash, price, limit).setTokenTransferTransaction(transfer).build();
    }

    public Solana.SigningInput generateSOLANACreateAndTransferSigningInput(Solana.CreateAndTransferToken transfer,
            String recentBlockhash, Solana.PriorityFeePrice price, Solana.PriorityFeeLimit limit) {
        return solanaInput(recentBlockhash, price, limit).setCreateAndTransferTokenTransaction(transfer).build();
    }
}
