/*
 * Stores bitmaps behind Reference objects from a subclass-supplied factory in a synchronized map,
 * so an entry can remain while its bitmap has been cleared by the garbage collector.
 */
package app.cache.memory;

import android.graphics.Bitmap;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class WeakCache implements ImageCache {
    /** 使用 Collections.synchronizedMap 保证线程安全 */
    public final Map map = Collections.synchronizedMap(new HashMap());

    /**
     * 子类实现具体的引用类型
     * @param value Bitmap
     * @return Reference
     */
    public abstract Reference createReference(Bitmap value);

    @Override
    public Bitmap get(String key) {
        // Returns null both when the key is absent and when its reference has already been
        // cleared.
        Reference reference = (Reference) map.get(key);
        return reference != null ? (Bitmap) reference.get() : null;
    }

    @Override
    public boolean put(String key, Bitmap bitmap) {
        // Always reports success and replaces any earlier reference under the same key.
        map.put(key, createReference(bitmap));
        return true;
    }

    @Override
    public Bitmap remove(String key) {
        Reference<Bitmap> reference = (Reference<Bitmap>) map.remove(key);
        return reference == null ? null : reference.get();
    }

    @Override
    public Collection keys() {
        // 复制 Key 集合返回，防止并发修改异常
        synchronized (map) {
            // The copy is taken while holding the map's lock, because iterating the key set of a
            // synchronized map needs manual synchronization.
            return new HashSet(map.keySet());
        }
    }
}
