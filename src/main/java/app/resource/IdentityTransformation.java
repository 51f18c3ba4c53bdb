/*
 * Provides one shared Transformation that returns the given resource unchanged, whatever output
 * size is requested.
 */
package app.resource;

import android.content.Context;

import com.bumptech.glide.load.engine.Resource;

import transform.Transformation;

import java.security.MessageDigest;

/**
 * 描述:透明处理器
 */
public final class IdentityTransformation implements Transformation {
    private static final Transformation INSTANCE = new IdentityTransformation();

    public static IdentityTransformation getInstance() {
        // The cast always holds, because INSTANCE is built from this class.
        return (IdentityTransformation) INSTANCE;
    }

    private IdentityTransformation() { }

    @Override
    public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
        return resource;
    }

    /**
     * Adds nothing to the disk cache key, since the output always equals the input.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }
}
