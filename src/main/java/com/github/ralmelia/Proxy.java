package com.github.ralmelia;

/** The port of the local proxy server that plug-ins' proxy:// links are sent to; 0 while none runs. */
public final class Proxy {

    private static volatile int port;

    private Proxy() {
    }

    public static void set(int port) {
        Proxy.port = port;
    }

    public static int getPort() {
        return port;
    }
}
