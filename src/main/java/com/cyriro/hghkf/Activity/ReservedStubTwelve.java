/*
 * Empty abstract class, with no state and no methods.
 */
package com.cyriro.hghkf.Activity;

public abstract class ReservedStubTwelve {
}
