/*
 * Holds one static method whose body is empty, so calling it does nothing.
 */
package com.cyriro.hghkf.Activity;

public abstract class ActivityNoop {
    public static void noop() {}
}
