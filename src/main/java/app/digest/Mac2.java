package app.digest;

import org.bouncycastle.crypto.CipherParameters;

/**
 * Call init with key parameters, feed input through update, then read the MAC with doFinal.
 */
public interface Mac2 {
    /**
     * Initialise the Mac.
     * @param params the key and other data required by the Mac.
     */
    public void init(CipherParameters params);

    /**
     * Byte length of the MAC; out needs this much room from outOff.
     */
    public int getMacSize();

    /**
     * @param in the array containing the input.
     * @param inOff the index in the array the data begins at.
     * @param len the length of the input starting at inOff.
     */
    public void update(byte[] in, int inOff, int len);

    /**
     * Compute the final stage of the MAC.
     *
     * @param out the array the MAC is to be output to.
     * @param outOff the offset into the out buffer the output is to start at.
     */
    public int doFinal(byte[] out, int outOff);
}
