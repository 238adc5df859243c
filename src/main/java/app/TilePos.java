package app;

/** A map position: tile x/y and floor z. Value equality, so it keys the tile maps. */
public record TilePos(int x, int y, int z) {

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** The floor, same as z. */
    public int getPlane() {
        return z;
    }
}
