/*
 * Holds one Coil result and its target. onRequestFinished forwards the success drawable to
 * onSuccess or the error drawable to onError, and results of any other type are ignored.
 */
package target;

import coil.request.ErrorResult;
import coil.request.ImageResult;
import coil.request.SuccessResult;

public final class RequestCallbackImpl implements RequestCallback {

    private final ImageTarget target;
    private final ImageResult result;

    public RequestCallbackImpl(ImageTarget target, ImageResult result) {
        this.target = target;
        this.result = result;
    }

    @Override
    public void onRequestFinished() {
        if (result instanceof SuccessResult) {
            this.target.onSuccess(((SuccessResult) result).getDrawable());
        } else if (result instanceof ErrorResult) {
            this.target.onError(result.getDrawable());
        }
    }
    public static final class Factory implements RequestCallback.TargetFactory {
        @Override
        public RequestCallback create(ImageTarget target, ImageResult result) {
            return new RequestCallbackImpl(target, result);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Factory;
        }

        @Override
        public int hashCode() {
            return Factory.class.hashCode();
        }
    }
}
