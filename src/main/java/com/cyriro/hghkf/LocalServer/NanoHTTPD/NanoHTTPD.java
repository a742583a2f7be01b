package com.cyriro.hghkf.LocalServer.NanoHTTPD;

/**
 * NanoHTTPD 2.3.1 under the app's name: a thin subclass of the served fi.iki.elonen.NanoHTTPD,
 * so Response, IHTTPSession, Method and the static response builders come through it.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    public NanoHTTPD(int port) {
        super(port);
    }

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }
}
