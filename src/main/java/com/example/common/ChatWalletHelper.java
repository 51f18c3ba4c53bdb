/*
 * Keeps an Ethereum HD wallet's mnemonic on the device, encrypted under a key in the Android
 * Keystore. storeHDKey derives the wallet address, saves it in SharedPreferences and hands the
 * mnemonic to storeEncryptedBytes. storeEncryptedBytes creates an AES-GCM key whose alias is that
 * address, then writes the ciphertext to a file named after the address and the IV to a sibling
 * file with an "iv" suffix. unpackMnemonic reverses this, using currentWallet or the saved address
 * to find the alias, and signWithHDWallet rebuilds the wallet from the mnemonic to sign with
 * web3j. deleteKey removes the keystore entry, both files and any other files whose names contain
 * the address.
 */
package com.example.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;

import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import com.selsatec.chat.R;

import logging.ErrorLogger;

import org.web3j.crypto.Credentials;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

import wallet.core.jni.CoinType;
import wallet.core.jni.HDWallet;
import wallet.core.jni.PrivateKey;

public class ChatWalletHelper {

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Block mode and padding here must agree with CIPHER_ALGORITHM, because the cipher built from
     * that string is initialised with keys generated under these settings.
     */
    private static final String BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM;
    private static final String PADDING = KeyProperties.ENCRYPTION_PADDING_NONE;
    /**
     * Subfolder of the files directory that deleteAccountFiles scans, without recursing, for names
     * containing an address.
     */
    public static final String KEYSTORE_FOLDER = "keystore/keystore";
    public static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
    public static final String LEGACY_CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";
    /**
     * A key generated with requireAuth stays usable for this many seconds after the user
     * authenticates, after which decryption raises UserNotAuthenticatedException.
     */
    private static final int AUTHENTICATION_DURATION_SECONDS = 30;
    private static final int DEFAULT_KEY_STRENGTH = 128;
    /**
     * The preferences file and key hold the address of the last stored wallet; unpackMnemonic
     * reads it back when currentWallet is null, for example after the process restarts.
     */
    private static final String PREF_NAME = "WalletPrefs";
    private static final String KEY_WALLET_ADDRESS = "wallet_address";
    private static final String TAG = "HDWallet";

    /**
     * Records which of the fallbacks in getMaxSecurityKeyGenerator succeeded; it is set to NOT_SET
     * after an unexpected error there.
     */
    private AuthenticationLevel authLevel;
    private final Context context;
    /**
     * Its address is used both as the keystore alias and as the data file name, so storing and
     * reading must agree on it.
     */
    public Wallet currentWallet;

    /**
     * Returns the exact-name path when it exists; otherwise it looks for a file whose name matches
     * ignoring case, so a mixed-case address still finds a lowercase file. If neither is found it
     * returns the exact-name path anyway, which is what the writers use to create a new file.
     * Example: alias "0xAb" with only "0xab" on disk resolves to the "0xab" path.
     */
    public static synchronized String getFilePath(Context context, String alias) {
        File keystoreDirectory = new File(context.getFilesDir(), alias);
        if (keystoreDirectory.exists()) return keystoreDirectory.getAbsolutePath();

        File[] keystores = context.getFilesDir().listFiles();
        for (File file : keystores) {
            if (file.getName().equalsIgnoreCase(alias)) {
                return file.getAbsolutePath();
            }
        }
        return keystoreDirectory.getAbsolutePath();
    }


    public ChatWalletHelper(Context context) {
        this.context = context;
    }

    /**
     * The address is saved to SharedPreferences before encryption starts, so it is kept even when
     * storeEncryptedBytes fails and returns false.
     */
    private synchronized boolean storeHDKey(HDWallet hdWallet, boolean requireAuth) {
        PrivateKey privkey = hdWallet.getKeyForCoin(CoinType.ETHEREUM);
        Wallet wallet = new Wallet(CoinType.ETHEREUM.deriveAddress(privkey));
        currentWallet = wallet;

        // Store the wallet address in SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_WALLET_ADDRESS, wallet.address);
        editor.apply();
        // getBytes uses the platform default charset, as does new String in unpackMnemonic, so
        // both sides decode the same way.
        return storeEncryptedBytes(hdWallet.mnemonic().getBytes(), requireAuth, wallet.address);
    }

    /**
     * Retrieve and decrypt the stored mnemonic.
     *
     * @throws KeyServiceException            client should just handle
     * @throws UserNotAuthenticatedException  client should ask user to authenticate
     */
    public synchronized String unpackMnemonic() throws UserNotAuthenticatedException, KeyServiceException {
        FileInputStream fis = null;
        // When nothing was ever stored, the preference is absent and the wallet is created with a
        // null address.
        if (currentWallet == null) {
            // Retrieve the stored wallet address from SharedPreferences
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String storedWalletAddress = prefs.getString(KEY_WALLET_ADDRESS, null);
            currentWallet = new Wallet(storedWalletAddress);
        }


        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);

            // Picks the existing alias that matches the address ignoring case, or the address
            // itself when there is no match.
            String alias = findMatchingAddrInKeyStore(currentWallet.address);

            if (!keyStore.containsAlias(alias)) {
                throw new KeyServiceException("Key not found in keystore. Re-import key.");
            }
            // The data file is opened before the key is fetched so the finally block can close it
            // on every path.
            fis = new FileInputStream(getFilePath(context, alias));
            // Android Keystore entries have no password, so null is passed.
            SecretKey secretKey = (SecretKey) keyStore.getKey(alias, null);
            byte[] initializationVector = null;
            // If the file exists, read the iv from file
            if (new File(getFilePath(context, alias + "iv")).exists()) {
                initializationVector = readBytesFromFile(getFilePath(context, alias + "iv"));
            }
            if (initializationVector == null || initializationVector.length == 0) {
                throw new KeyServiceException(context.getString(R.string.cannot_read_encrypt_file));
            }

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // The IV must be the exact one that storeEncryptedBytes took from the encrypting
            // cipher, or GCM decryption fails.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, initializationVector));
            // Decryption happens as the stream is read. Only the underlying file stream is closed,
            // in the finally block.
            CipherInputStream is = new CipherInputStream(fis, cipher);
            byte[] bytes = readBytesFromStream(is);
            // Seed phrase
            return new String(bytes);
        } catch (InvalidKeyException keyServiceException) {
            if (keyServiceException instanceof UserNotAuthenticatedException) {
                throw new UserNotAuthenticatedException(context.getString(R.string.authentication_error));
            }
            throw new KeyServiceException(keyServiceException.getMessage());
        } catch (UnrecoverableKeyException e) {
            throw new KeyServiceException(context.getString(R.string.device_security_changed));
        } catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new KeyServiceException(e.getMessage());
        } catch (Exception e) {
            throw new KeyServiceException(e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Never throws. Any failure, including the user not being authenticated, is caught and only
     * its message is kept in failMessage, with signature left null and sigType unset. The empty
     * passphrase must match the one used in createHDKey and importHDKey so that the same private
     * key is derived.
     */
    public synchronized SignatureFromKey signWithHDWallet(byte[] txBytes) {
        byte[] signature;
        SignatureFromKey sigData = new SignatureFromKey();

        try {
            String mnemonic = unpackMnemonic();

            byte[] privateKey = new HDWallet(mnemonic, "")
                .getKeyForCoin(CoinType.ETHEREUM).data();

            Credentials credentials = Credentials.create(Numeric.toHexString(privateKey));

            // This will sign the transaction with the private key.
            Sign.SignatureData signatureData = Sign.signMessage(txBytes,
                    credentials.getEcKeyPair());

            // Then convert SignatureData object to bytes to make them string later.
            signature = bytesFromSignature(signatureData);

            sigData.signature = signature;
            sigData.sigType = SignatureReturnType.SIGNATURE_GENERATED;

        } catch (Exception e) {
            sigData.failMessage = e.getMessage();
            e.printStackTrace();
        }
        return sigData;
    }

    /**
     * Packs the signature into 65 bytes: r in bytes 0–31, s in bytes 32–63 and v in byte 64. If a
     * component is shorter than the length copied, arraycopy throws, the error is logged and the
     * array is returned with the remaining bytes still zero.
     */
    public static byte[] bytesFromSignature(Sign.SignatureData signature) {
        byte[] sigBytes = new byte[65];
        Arrays.fill(sigBytes, (byte)0);

        try {
            System.arraycopy(signature.getR(), 0, sigBytes, 0, 32);
            System.arraycopy(signature.getS(), 0, sigBytes, 32, 32);
            System.arraycopy(signature.getV(), 0, sigBytes, 64, 1);
        } catch (IndexOutOfBoundsException e) {
            ErrorLogger.logError(e);
        }
        return sigBytes;
    }

    // Create wallet with 12 random word phrase
    public void createHDKey() {
        // requireAuth is false, so the new key can decrypt the mnemonic without user
        // authentication.
        HDWallet hdWallet = new HDWallet(DEFAULT_KEY_STRENGTH, ""); //12 words
        storeHDKey(hdWallet, false);
    }

    public void importHDKey(String mnemonic) {
        // checkSeedValid relies on this same constructor rejecting an invalid phrase.
        HDWallet hdWallet = new HDWallet(mnemonic, "");
        storeHDKey(hdWallet, false);
    }

    /**
     * Returns the 65-byte signature as 0x-prefixed hex, which is 132 characters, or null when
     * signWithHDWallet failed.
     */
    public String createSignMessage(String address, byte[] signData) {
        SignatureFromKey  signatureReturn = signWithHDWallet(signData);
        byte[] signature = signatureReturn.signature;
        if (signature == null) {
            return null;
        }

        return Numeric.toHexString(signature);
    }

    /**
     * Keystore errors are logged, and the method then falls back to returning the address
     * unchanged.
     */
    private String findMatchingAddrInKeyStore(String address) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String element = aliases.nextElement();
                if (address.equalsIgnoreCase(element)) {
                    return element;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        return address;
    }

    /**
     * Resolves the alias ignoring case, removes the keystore entry, the data file and the IV file,
     * and then calls deleteAccount. Errors are printed, not thrown. storeEncryptedBytes calls this
     * to remove everything after a failed store.
     */
    synchronized void deleteKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);

            String matchAlias = findMatchingAddrInKeyStore(alias);

            if (keyStore.containsAlias(matchAlias)) {
                keyStore.deleteEntry(matchAlias);
            }

            File encryptedData = new File(getFilePath(context, matchAlias));
            File iv = new File(getFilePath(context,matchAlias + "iv"));

            if (encryptedData.exists()) {
                encryptedData.delete();
            }

            if (iv.exists()) {
                iv.delete();
            }

            deleteAccount(matchAlias);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Strips "0x" and lowercases the address, so "0xABC1" becomes "abc1". Files in the keystore
     * subfolder are deleted first. Then every top-level entry in the files directory whose
     * lowercased name contains that string is deleted recursively, which also catches the data and
     * IV files named after the address.
     */
    public void deleteAccount(String account) {

        String walletAddress = Numeric.cleanHexPrefix(account).toLowerCase();

        deleteAccountFiles(walletAddress);

        File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().toLowerCase().contains(walletAddress.toLowerCase())) {
                    deleteRecursive(file);
                }
            }
        }
    }

    /**
     * This match is case-sensitive and compares against the lowercased address, and it only looks
     * at direct children of the folder.
     */
    private void deleteAccountFiles(String walletAddress) {
        String cleanPrefix = Numeric.cleanHexPrefix(walletAddress);
        File keystoreDirectory = new File(context.getFilesDir(), KEYSTORE_FOLDER);
        File[] keystores = keystoreDirectory.listFiles();
        if (keystores != null) {
            for (File file : keystores) {
                if (file.getName().contains(cleanPrefix)) file.delete();
            }
        }
    }

    /**
     * Children are deleted before their directory, since a directory must be empty to be deleted.
     * The results of delete are ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Order of strength, from no recorded level to a StrongBox key that needs user authentication.
     */
    public enum AuthenticationLevel {
        NOT_SET,
        TEE_NO_AUTHENTICATION,
        TEE_AUTHENTICATION,
        STRONGBOX_NO_AUTHENTICATION,
        STRONGBOX_AUTHENTICATION
    }

    /**
     * On Android P and newer it tries, in order: StrongBox with the requested auth, StrongBox
     * without auth, TEE with the requested auth, then TEE without auth. Older versions try only
     * the two TEE options. The first success sets authLevel. Example: requireAuth is false and
     * StrongBox throws, so both StrongBox attempts fail and the TEE attempt sets
     * TEE_NO_AUTHENTICATION. If every attempt fails, the generator is returned and authLevel is
     * left unchanged.
     */
    private KeyGenerator getMaxSecurityKeyGenerator(String address, boolean requireAuth) {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (tryInitStrongBoxKey(keyGenerator, address, requireAuth)) {
                    if (requireAuth) {
                        authLevel = AuthenticationLevel.STRONGBOX_AUTHENTICATION;
                    } else {
                        authLevel = AuthenticationLevel.STRONGBOX_NO_AUTHENTICATION;
                    }
                } else if (tryInitStrongBoxKey(keyGenerator, address, false)) {
                    // Tried to make a StrongBox key with auth required, didn't succeed. Still try one that requires no auth just
                    // in case
                    authLevel =  AuthenticationLevel.STRONGBOX_NO_AUTHENTICATION;
                } else if (tryInitTEEKey(keyGenerator, address, requireAuth)) {
                    // We failed to generate a StrongBox key at all.
                    // Try to make a regular key.
                    if (requireAuth) {
                        authLevel = AuthenticationLevel.TEE_AUTHENTICATION;
                    } else {
                        authLevel = AuthenticationLevel.TEE_NO_AUTHENTICATION;
                    }
                } else if (tryInitTEEKey(keyGenerator, address, false)) {
                    // Try one more time, in case we failed due to an unsupported requireAuth flag
                    authLevel =  AuthenticationLevel.TEE_NO_AUTHENTICATION;
                } else {
                    return keyGenerator;
                }
            } else {
                // Android < P, don't care about StrongBox
                if (tryInitTEEKey(keyGenerator, address, requireAuth)) {
                    if (requireAuth) {
                        authLevel = AuthenticationLevel.TEE_AUTHENTICATION;
                    } else {
                        authLevel = AuthenticationLevel.TEE_NO_AUTHENTICATION;
                    }
                } else if (tryInitTEEKey(keyGenerator, address, false)) {
                    // Tried to make a regular key with auth required, didn't succeed. Still try one that requires no auth just
                    // in case
                    authLevel = AuthenticationLevel.TEE_NO_AUTHENTICATION;
                } else {
                    return keyGenerator;
                }
            }
        }catch (NoSuchAlgorithmException | NoSuchProviderException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
            return null;
        }catch (Exception ex) {
            ex.printStackTrace();
            authLevel = AuthenticationLevel.NOT_SET;
        }

        return keyGenerator;
    }


    /**
     * Generates the key here, because StrongBox unavailability shows up when the key is generated
     * rather than in the spec. Any exception means false. The settings are: a 256-bit key, not
     * invalidated by new biometric enrollment, and randomized encryption, which makes the provider
     * choose the IV.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private boolean tryInitStrongBoxKey(KeyGenerator keyGenerator, String address, boolean requireAuth) {
        try {
            keyGenerator.init(new KeyGenParameterSpec.Builder(address,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(BLOCK_MODE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(requireAuth)
                    .setIsStrongBoxBacked(true)
                    .setInvalidatedByBiometricEnrollment(false)
                    .setUserAuthenticationValidityDurationSeconds(AUTHENTICATION_DURATION_SECONDS)
                    .setRandomizedEncryptionRequired(true)
                    .setEncryptionPaddings(PADDING)
                    .build());
            keyGenerator.generateKey();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only initialises the generator, leaving generation to storeEncryptedBytes. Just these two
     * exception types count as failure; other runtime exceptions reach the generic catch in
     * getMaxSecurityKeyGenerator.
     */
    private boolean tryInitTEEKey(KeyGenerator keyGenerator, String address, boolean requireAuth) {
        try {
            keyGenerator.init(new KeyGenParameterSpec.Builder(address,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(BLOCK_MODE)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(requireAuth)
                    .setInvalidatedByBiometricEnrollment(false)
                    .setUserAuthenticationValidityDurationSeconds(AUTHENTICATION_DURATION_SECONDS)
                    .setRandomizedEncryptionRequired(true)
                    .setEncryptionPaddings(PADDING)
                    .build());
            return true;
        } catch (IllegalStateException | InvalidAlgorithmParameterException e) {
            return false;
        }
    }

    private synchronized boolean storeEncryptedBytes(byte[] bytesToStore, boolean requireAuth, String alias) {
        try {

            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);

            String keystorePath = getFilePath(context, alias);

            KeyGenerator keyGenerator = getMaxSecurityKeyGenerator(alias, requireAuth);
            // Creates the key under the alias, replacing any existing entry with that alias.
            SecretKey key = keyGenerator.generateKey();
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            // No IV is supplied, because randomized encryption requires the keystore to generate
            // one. It must be read back from the cipher and saved.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] initializationVector = cipher.getIV();
            // The IV is written before the ciphertext. If that write fails, the exception goes to
            // the outer catch, which rolls back the key and files.
            if (!writeBytesToFile(getFilePath(context, alias + "iv"),initializationVector)) {
                throw new ServiceErrorException(ServiceErrorException.ServiceErrorCode.FAIL_TO_SAVE_IV_FILE,
                        "Failed to create the iv file for: " + alias + "iv");
            }
            // Closing the stream through try-with-resources finishes the GCM encryption, so the
            // file is complete only once the block exits.
            try (CipherOutputStream cipherOutputStream = new CipherOutputStream(new FileOutputStream(keystorePath), cipher)) {
                cipherOutputStream.write(bytesToStore);
            } catch (Exception ex) {
                // Failure while writing the encrypted file is reported as a key store error
                Exception error;
                // Throwing and catching here only builds a typed exception for the log.
                try {
                    throw new ServiceErrorException(ServiceErrorException.ServiceErrorCode.KEY_STORE_ERROR, "Failed to create the file for: " + alias);
                } catch (Exception e) {
                    error = e;
                }
                // Removes the new key and any partial files, so a failed store leaves nothing
                // named after the alias.
                deleteKey(alias);
                ErrorLogger.withTag(TAG).logTagged(error, "Key store error");
                return false;
            }

            return true;
        } catch (Exception ex)
        {
            deleteKey(alias);
            ErrorLogger.withTag(TAG).logTagged(ex, "Key store error");
            return false;
        }
    }

    /**
     * Overwrites any existing file. Returns false and logs the error when the write fails.
     */
    private boolean writeBytesToFile(String path, byte[] bytes) {

        File file = new File(path);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(bytes);
            return true;
        } catch (IOException ioException) {
            ErrorLogger.logErrorMessage(ioException, "Exception while writing file ");
        }
        return false;
    }

    /**
     * Reads in 2048-byte chunks until read returns -1. The caller owns the input stream and must
     * close it; exceptions from read propagate.
     */
    public static byte[] readBytesFromStream(InputStream inputStream) throws IOException
     {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bytesRead;
        byte[] buffer = new byte[2048];
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, bytesRead);
        }
        byteBuffer.close();
        return byteBuffer.toByteArray();
    }

    /**
     * Returns null, not an empty array, when the file is missing or cannot be read.
     */
    public static byte[] readBytesFromFile(String path) {
        byte[] bytesFromStream = null;
        File file = new File(path);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            bytesFromStream = readBytesFromStream(inputStream);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return bytesFromStream;
    }

    /**
     * Two lowercase hex digits per byte, with negative bytes shown unsigned: {0x0f, (byte) 0xa0}
     * gives "0fa0".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Only checks whether HDWallet accepts the phrase, with an empty passphrase. Nothing is
     * stored.
     */
    public Boolean checkSeedValid(String seed) {
        try {
            new HDWallet(seed, "");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
