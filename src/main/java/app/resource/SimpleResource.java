/*
 * Wraps a non-null object as a Glide Resource that reports size 1, ignores recycle and returns the
 * same object from get.
 */
package app.resource;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * 描述:简易资源管理
 */
public abstract class SimpleResource implements Resource {
    protected final Object data;

    public SimpleResource(Object data) {
        // Preconditions.checkNotNull throws NullPointerException on null, so data is never null
        // afterwards.
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public final int getSize() {
        // Always size one.
        return 1;
    }

    @Override
    public void recycle() { /* DO NOTHING */ }

    @Override
    public Class getResourceClass() {
        // Reports the runtime class of the wrapped object.
        return data.getClass();
    }

    @Override
    public final Object get() {
        return data;
    }
}
