/*
 * Callback run once an image request finishes. TargetFactory builds one per target and result,
 * with RequestCallbackImpl.Factory as the shared default.
 */
package target;

import coil.request.ImageResult;

public interface RequestCallback {
    void onRequestFinished();

    interface TargetFactory {
        FactoryHolder holder = FactoryHolder.INSTANCE;

        TargetFactory DEFAULT_FACTORY = new RequestCallbackImpl.Factory();

        RequestCallback create(ImageTarget target, ImageResult result);

        final class FactoryHolder {

            final static FactoryHolder INSTANCE = new FactoryHolder();

            private FactoryHolder() {

            }
        }
    }
}
