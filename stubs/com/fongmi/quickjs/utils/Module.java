package com.fongmi.quickjs.utils;

/* Stand-in for the QuickJS module cache (an unpublished native module): it holds no modules. */
public class Module {

    private static final Module INSTANCE = new Module();

    public static Module get() {
        return INSTANCE;
    }

    public void clear() {
    }
}
