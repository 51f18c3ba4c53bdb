package app.digest;

/**
 * Adds processBytes on top of the ExtendedDigest update methods.
 */
public interface BufferedDigest extends ExtendedDigest {

    /**
     * close the digest, producing the final digest value.
     *
     * @param input the array the digest is to be copied into.
     * @param inputOffset the offset into the out array the digest is to start at.
     */
    int processBytes(byte input[], int inputOffset, int length);

}
