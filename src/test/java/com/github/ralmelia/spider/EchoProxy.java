package com.github.ralmelia.spider;

import com.github.ralmelia.crawler.Spider;

import java.util.Collections;
import java.util.Map;

/** A plug-in spider for the tests: its proxy answer echoes a parameter and its init ext. */
public class EchoProxy extends Spider {
    private String ext;

    @Override
    public void init(android.content.Context context, String extend) {
        ext = extend;
    }

    @Override
    public Object[] proxyLocal(Map<String, String> params) {
        return new Object[]{206, "text/plain", ext + ":" + params.get("id"), Collections.singletonMap("X-Spider", "echo")};
    }
}
