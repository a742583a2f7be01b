/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.cyriro.hghkf.LocalServer.M3U8;

public abstract class M3U8Base {
}
