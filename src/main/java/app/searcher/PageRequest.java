package app.searcher;

import ZalteVik.WebCodeThread;

import android.app.Activity;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

/**
 * Fetches one source's login page in the background after waitSeconds, so its cookies and the
 * page cache under its URL are fresh before the source is searched. It starts itself and reports
 * to nobody.
 */
public class PageRequest extends WebCodeThread {
    public final String configName;
    public final String url;
    public final int waitSeconds;

    public PageRequest(Activity activity, String configName, String url, int waitSeconds) {
        super(activity.getApplicationContext());
        this.configName = configName;
        this.url = url;
        this.waitSeconds = waitSeconds;
        start();
    }

    @Override
    public void eventStart(WebCodeGetter getter) {
        getter.fetch(0, url, WebCodeGetter.FetchPolicy.NetReturn_LocalSave_FailLocalNotReturn, configName, waitSeconds);
    }

    @Override
    public void getCodeFailure(ErrorInfo errorInfo) {
        onDestroy();
    }

    @Override
    public void getCodeSuccess(ResultInfo resultInfo) {
        onDestroy();
    }
}
