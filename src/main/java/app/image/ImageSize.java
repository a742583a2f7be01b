/*
 * Holds an immutable width and height, with helpers that build new sizes by rotation, scaling or
 * division.
 */
package app.image;

public class ImageSize {
    public final int height;
    public final int width;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Any rotation that is not a multiple of 180 swaps the sides, so 100x200 at 90 becomes
     * 200x100; -90 also swaps, because -90 % 180 is -90.
     */
    public ImageSize(int width, int height, int rotation) {
        if (rotation % 180 == 0) {
            this.width = width;
            this.height = height;
            return;
        }
        this.width = height;
        this.height = width;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public ImageSize scale(float scale) {
        // Each side is truncated, so 101x51 scaled by 0.5 gives 50x25.
        return new ImageSize((int) (((float) this.width) * scale), (int) (((float) this.height) * scale));
    }

    public ImageSize divideBy(int scale) {
        // Integer division truncates, so 101x51 divided by 2 gives 50x25; a scale of 0 throws
        // ArithmeticException.
        return new ImageSize(this.width / scale, this.height / scale);
    }

    @Override
    public String toString() {
        int i = this.width;
        int i2 = this.height;
        // The capacity of 9 is only a starting buffer size; larger dimensions still fit.
        StringBuilder sb = new StringBuilder(9);
        sb.append(i);
        sb.append("x");
        sb.append(i2);
        return sb.toString();
    }
}
