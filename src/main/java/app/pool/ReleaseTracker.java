package app.pool;

/**
 * 资源释放追踪器。
 *
 */
public abstract class ReleaseTracker {

    /**
     * The private constructor means only the nested implementation can extend this class, and
     * create() is the only way to get an instance.
     */
    private ReleaseTracker() {
        // Do nothing.
    }

    /**
     * 创建.
     */
    public static ReleaseTracker create() {
        return new ReleaseTrackerImpl();
    }

    /**
     * Sets whether the resource is currently in the pool, by this class's definition.
     */
    abstract void setReleased(boolean isReleased);

    /**
     * Throws an {@link IllegalStateException} if the resource this Tracker corresponds to is
     * currently in the pool, by this class's definition.
     */
    public abstract void throwIfReleased();


    private static class ReleaseTrackerImpl extends ReleaseTracker {
        /**
         * Volatile, so a release flagged on one thread is seen by throwIfReleased on another.
         */
        private volatile boolean isReleased;

        ReleaseTrackerImpl() {
            super();
        }

        @Override
        public void setReleased(boolean isReleased) {
            this.isReleased = isReleased;
        }

        @Override
        public void throwIfReleased() {
            if (isReleased) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
