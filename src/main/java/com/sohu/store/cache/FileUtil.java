package com.sohu.store.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;

final class FileUtil {

    private FileUtil() {
    }

    /**
     * A new empty file under the cache folder for one download; each call gets its own file, as
     * equal URLs may be fetched at once with different bodies.
     */
    static File createCacheFile(Context context, ResType type, String uri) throws IOException {
        return File.createTempFile(type.name() + "_", ".tmp", context.getCacheDir());
    }
}
