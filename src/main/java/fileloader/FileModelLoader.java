/*
 * Decoder that accepts every model, casts it to File and wraps it unchanged in Glide's
 * FileResource. Size and options are ignored, and a non-File model fails with ClassCastException
 * in either method.
 */
package fileloader;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

import java.io.File;

import transform.Options;
import transform.ResourceDecoder;

/**
 * 处理File，返回FileResource
 *
 */
public class FileModelLoader implements ResourceDecoder {
    @Override
    public boolean handles(Object model, Options options) {
        return canHandleFile((File) model, options);

    }

    @Override
    public Resource decode(Object model, int outWidth, int outHeight, Options options) {
        return decodeFile((File) model, outWidth, outHeight, options);
    }

    public Resource decodeFile(File file, int outWidth, int outHeight, Options options) {
        return new FileResource(file);
    }

    public boolean canHandleFile(File file, Options options) {
        return true;
    }
}
