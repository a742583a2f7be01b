/*
 * Empty abstract class with no members; subclasses inherit nothing from it.
 */
package com.cyriro.hghkf.Widget.Danmu;

public abstract class DanmuBaseTwo {
}
