/*
 * Empty abstract class that declares no fields or methods.
 */
package app.activity.dialog;

public abstract class ConfigCallback {
}
