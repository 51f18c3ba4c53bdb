/*
 * Abstract base that keeps the given Session as a final delegate for subclasses.
 */
package handler;

import core.AbstractHandler;
import core.Session;

abstract class BaseHandler extends AbstractHandler {

    protected final Session delegate;

    BaseHandler(Session delegate) {
        this.delegate = delegate;
    }
}
