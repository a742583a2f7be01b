/*
 * Thread base that owns a WebCodeGetter and listens on the default EventBus for fetch results.
 * Every instance receives every ResultInfo and ErrorInfo, so the handlers pass to the subclass
 * hooks only events whose tag is this thread, and run them on the main thread. Instances register
 * in the constructor and stay registered until onDestroy.
 */
package ZalteVik;

import app.dns.WebCodeGetter;

import android.content.Context;

import app.dns.ResultInfo;
import app.dns.ErrorInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class WebCodeThread extends Thread {
    private final WebCodeGetter webCodeGetter;
    /**
     * Volatile so that a stop set from another thread is seen by subclass checks before they
     * deliver results.
     */
    private volatile boolean stopReturn;

    public WebCodeThread(Context context) {
        EventBus.getDefault().register(this);
        webCodeGetter = new WebCodeGetter(this, context);
    }

    public boolean isStopReturn() {
        return stopReturn;
    }

    public void onDestroy() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Throwable ignored) {
        }
        try {
            interrupt();
        } catch (Throwable ignored) {
        }
    }

    //线程异常监听接口
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeFailure(ErrorInfo errorInfo) {
        // 判断错误信息是否来自当前线程,如果不是则忽略该错误信息
        if (errorInfo.getTag() != this) {
            return;
        }
        getCodeFailure(errorInfo);
    }

    //线程执行成功监听接口
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWebCodeSuccess(ResultInfo resultInfo) {
        // 判断结果信息是否来自当前线程,如果不是则忽略该结果信息
        if (resultInfo.getTag() != this) {
            return;
        }
        getCodeSuccess(resultInfo);
    }

    @Override
    public void run() {
        super.run();
        try {
            // Any throwable from the subclass start is swallowed, so failures surface only through
            // the event hooks.
            eventStart(webCodeGetter);
        } catch (Throwable ignored) {
        }
    }

    public void stopReturn() {
        this.stopReturn = true;
    }

    public abstract void eventStart(WebCodeGetter getter);

    public abstract void getCodeFailure(ErrorInfo errorInfo);

    public abstract void getCodeSuccess(ResultInfo resultInfo);
}
