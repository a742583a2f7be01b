package com.github.ralmelia;

/** The port of the local spider proxy (JarProxyServer); 0 while it is not running. */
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
