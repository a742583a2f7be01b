/*
 * Declares an empty abstract base type; it has no members or behavior.
 */
package com.cyriro.hghkf.LocalServer.NanoHTTPD;

public abstract class NanoHttpdBase {
}
