package app.image;

/**
 * Two ordering options: first-in-first-out or last-in-first-out.
 */
public enum QueueOrder {
    FIFO,
    LIFO
}
