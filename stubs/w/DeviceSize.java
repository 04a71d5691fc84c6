/* Stand-in for the maker's UI widget library: DeviceSize, a width and height in pixels. */
package w;

public class DeviceSize {
    private final int width;
    private final int height;

    public DeviceSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
