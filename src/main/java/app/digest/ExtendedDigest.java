package app.digest;

/**
 * interface that a message digest conforms to.
 */
public interface ExtendedDigest extends Digest {
    /**
     * return the size in bytes of the internal buffer the digest applies it's compression function to.
     *
     * @return byte length of the digests internal buffer.
     */
    public int getByteLength();
}
