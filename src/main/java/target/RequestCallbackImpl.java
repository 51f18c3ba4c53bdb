package target;

import coil.request.ErrorResult;
import coil.request.ImageResult;
import coil.request.SuccessResult;

public final class RequestCallbackImpl implements RequestCallback {

    private final ImageTarget target;
    private final ImageResult request;

    public RequestCallbackImpl(ImageTarget target, ImageResult request) {
        this.target = target;
        this.request = request;
    }

    @Override
    public void onRequestFinished() {
        if (request instanceof SuccessResult) {
            this.target.onSuccess(((SuccessResult) request).getDrawable());
        } else if (request instanceof ErrorResult) {
            this.target.onError(request.getDrawable());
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
