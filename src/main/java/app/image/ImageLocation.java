/*
 * Lists the places an image can be loaded from.
 */
package app.image;

public enum ImageLocation {
    NETWORK,
    DISC_CACHE,
    MEMORY_CACHE
}
