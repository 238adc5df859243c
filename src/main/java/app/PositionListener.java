/*
 * Receives either a rectangle given as x, y, width and height, or a point with x, y and z.
 */
package app;

public interface PositionListener {
    void setRect(int x, int y, int w, int h);
    void setPoint(int x, int y, int z);
}
