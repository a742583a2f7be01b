/*
 * Ties event delivery to the Android main thread through its main looper.
 */
package rallania;

import android.os.Looper;

import org.greenrobot.eventbus.HandlerPoster;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.MainThreadSupport;
import org.greenrobot.eventbus.Poster;

public class AndroidMainThreadSupport
        implements MainThreadSupport {

    @Override
    public boolean isMainThread() {
        // A thread without a looper has a null myLooper, so it is never the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    @Override
    public Poster createPoster(EventBus eventBus) {
        // The poster delivers events on the main looper's thread.
        return new HandlerPoster(eventBus, Looper.getMainLooper(), 10);
    }
}
