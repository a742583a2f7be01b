/*
 * Keeps a strong-reference list of bitmaps whose total size, measured by the subclass's getSize,
 * stays within a limit, while every entry also goes into the inherited reference map. put evicts
 * bitmaps chosen by removeNext until the new one fits, then records it in bitmaps and adds its
 * size to the counter. remove subtracts a tracked bitmap's size before dropping its map entry.
 * Subclasses decide how size is measured and which bitmap is evicted first.
 */
package app.cache.memory;

import android.graphics.Bitmap;

import app.crypto.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SizeLimitedCache extends WeakCache {

    public final List bitmaps = Collections.synchronizedList(new LinkedList());
    public final int sizeLimit;
    public final AtomicInteger size;

    public SizeLimitedCache(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        this.size = new AtomicInteger();
        // 16777216 is 16 * 1024 * 1024, which matches the 16 Mb in the warning; a larger limit is
        // still accepted.
        if (sizeLimit > 16777216) {
            Logger.warn("You set too large memory cache size (more than %1$d Mb)", 16);
        }
    }

    public abstract int getSize(Bitmap bitmap);

    public abstract Bitmap removeNext();

    public int getSizeLimit() {
        return this.sizeLimit;
    }

    @Override
    public boolean put(String key, Bitmap value) {
        boolean added = false;
        int valueSize = getSize(value);

        int limit = getSizeLimit();

        int curCacheSize = size.get();

        /**
         * 如果图片超出大小 则不缓存进去
         */
        if (valueSize < limit) {
            // For example, with limit 100, a current size of 90 and a new bitmap of 30, entries
            // are evicted until the current size is 70 or less; the size drops only when the
            // evicted bitmap was actually in the list.
            while(curCacheSize + valueSize > limit) {
                Bitmap removedValue = removeNext();
                if (this.bitmaps.remove(removedValue)) {
                    curCacheSize = this.size.addAndGet(-getSize(removedValue));
                }
            }
            this.bitmaps.add(value);
            this.size.addAndGet(valueSize);
            added = true;
        }

        /**
         * 加入弱应用缓存去
         */
        super.put(key, value);
        return added;
    }

    @Override
    public Bitmap remove(String key) {
        Bitmap bitmap = super.get(key);
        // The bitmap is read before removal because the size can only be subtracted while the map
        // still holds it; bitmaps outside the list leave the counter untouched.
        if (bitmap != null && this.bitmaps.remove(bitmap)) {
            this.size.addAndGet(-getSize(bitmap));
        }
        return super.remove(key);
    }
}
