/*
 * Final handler that stores a cipher key and a session configuration, and passes its delegate up
 * to the base class to keep.
 */
package handler;

import core.AbstractHandler;

import params.CipherKey;
import params.SessionConfig;

public final class SessionHandler extends BaseHandler {

    private final CipherKey key;
    private final SessionConfig config;

    public SessionHandler(AbstractHandler delegate, CipherKey key, SessionConfig config) {
        super(delegate);
        this.key = key;
        this.config = config;
    }
}
