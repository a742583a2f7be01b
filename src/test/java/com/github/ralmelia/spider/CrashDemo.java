package com.github.ralmelia.spider;

import com.github.ralmelia.crawler.Spider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A plug-in spider for the crash-guard test (csp_CrashDemo): its search fails, after waiting on hang when set. */
public class CrashDemo extends Spider {
    public static final AtomicInteger calls = new AtomicInteger();
    public static volatile CountDownLatch hang;

    @Override
    public String searchContent(String key, boolean quick, String pg) throws Exception {
        calls.incrementAndGet();
        CountDownLatch h = hang;
        if (h != null) h.await(30, TimeUnit.SECONDS);
        throw new IllegalStateException("spider bug");
    }
}
