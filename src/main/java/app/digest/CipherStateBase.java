/*
 * Holds a key, an IV and a counter that init sets together, and leaves turning them into cipher
 * parameters for a given MAC size to subclasses.
 */
package app.digest;

import org.bouncycastle.crypto.CipherParameters;

public abstract class CipherStateBase {
    protected byte[] key;
    protected byte[] iv;
    protected int counter;
    protected CipherStateBase() {}

    public abstract CipherParameters createState(int macSize);

    public void init(byte[] key, byte[] iv, int rounds) {
        this.key = key;
        this.iv = iv;
        this.counter = rounds;
    }
}
