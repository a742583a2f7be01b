/*
 * Defines a bitmap cache keyed by string, with lookup, insert, removal and a listing of the
 * current keys.
 */
package app.cache.memory;

import android.graphics.Bitmap;

import java.util.Collection;

public interface ImageCache {

    Bitmap get(String key);

    boolean put(String key, Bitmap bitmap);

    Bitmap remove(String key);

    Collection keys();
}
