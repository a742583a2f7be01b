package com.fongmi.quickjs.crawler;

import com.github.ralmelia.crawler.Spider;

/*
 * Stand-in for the QuickJS spider loader (an unpublished native module). It loads no script:
 * spider() throws, so QuickJsSpider.load() returns false and JsSourceConfig runs the script on
 * Rhino instead.
 */
public class Loader {

    public Spider spider(String url, Object extra) throws Exception {
        throw new UnsupportedOperationException("QuickJS is not available");
    }
}
