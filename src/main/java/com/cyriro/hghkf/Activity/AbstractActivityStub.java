/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.cyriro.hghkf.Activity;

public abstract class AbstractActivityStub
{
}
