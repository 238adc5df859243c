/*
 * Holds a port's x, y and z coordinates and its town number as public mutable ints set by the
 * constructor.
 */
package app;

class PortLocation {
    public int portX;
    public int portY;
    public int portZ;
    public int portTown;

    public PortLocation(int portX, int portY, int portZ, int portTown) {
        this.portX  = portX;
        this.portY  = portY;
        this.portZ  = portZ;
        this.portTown = portTown;
    }
}
