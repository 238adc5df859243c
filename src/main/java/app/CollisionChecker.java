/*
 * Inspects the tile stack one step away from a position and reports whether that cell can be
 * entered or holds tiles of certain kinds. Each public check first maps the position through
 * neighbor, then looks up that cell in the map passed to the constructor, and a missing cell
 * answers false. Passability and two of the checks ask the tile loader in Assets for each id's
 * TileFrames flags. The stop and hazard checks only compare raw ids against fixed sets.
 */
package app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers questions about the cell one step from pos in a direction, using the tile ids held by
 * the TileStack stored there.
 */
public class CollisionChecker {
    /**
     * Kept as given, not copied, so cells that are later added to or removed from the caller's map
     * are seen by every check.
     */
    private final Map<TilePos, TileStack> tiles;
    private static final Set<Integer> stopIds = new HashSet<>(Arrays.asList(
        2586, 2588, 2590, 2592, 5570, 6148, 6965, 6966
    ));
    private static final Set<Integer> hazardIds = new HashSet<>(Arrays.asList(
        2587, 2589, 2591, 2593, 6967
    ));

    public CollisionChecker(Map<TilePos, TileStack> tiles) {
        this.tiles = tiles;
    }

    /**
     * Flag order decides the answer. Any shadow tile makes the cell passable, then any fade-out
     * tile does, and only after that can an upper tile block it. A cell with none of these flags
     * is passable, so a stack holding both a shadow and an upper tile answers true. Ids for which
     * getTile returns null count for nothing.
     */
    public boolean isPassable(TilePos pos, byte direction) {
        TilePos nextPos = neighbor(pos, direction);
        TileStack nextCell = tiles.get(nextPos);
        // An absent cell, including one beyond the stored map, is never passable.
        if (nextCell == null) return false;


        for (int id : nextCell.allValues()) {
            TileFrames tf = Assets.tileLoader.getTile(id);
            if (tf != null && tf.isShadow()) return true;
        }


        for (int id : nextCell.allValues()) {
            TileFrames tf = Assets.tileLoader.getTile(id);
            if (tf != null && tf.isFadeOut()) return true;
        }


        for (int id : nextCell.allValues()) {
            TileFrames tf = Assets.tileLoader.getTile(id);
            if (tf != null && tf.isUpper()) return false;
        }


        return true;
    }

    /**
     * Runs the same test as the first step of isPassable.
     */
    public boolean hasSolidTile(TilePos pos, byte direction) {
        TilePos nextPos = neighbor(pos, direction);
        TileStack nextCell = tiles.get(nextPos);
        if (nextCell == null) return false;
        for (int id : nextCell.allValues()) {
            TileFrames tf = Assets.tileLoader.getTile(id);
            if (tf != null && tf.isShadow()) return true;
        }
        return false;
    }

    /**
     * Same lookup as hasSolidTile but tests the fade-out flag, matching the second step of
     * isPassable.
     */
    public boolean hasLiquidTile(TilePos pos, byte direction) {
        TilePos nextPos = neighbor(pos, direction);
        TileStack nextCell = tiles.get(nextPos);
        if (nextCell == null) return false;
        for (int id : nextCell.allValues()) {
            TileFrames tf = Assets.tileLoader.getTile(id);
            if (tf != null && tf.isFadeOut()) return true;
        }
        return false;
    }

    /**
     * Matches raw ids against stopIds without consulting the tile loader, so it needs no loaded
     * tile data.
     */
    public boolean hasStopTile(TilePos pos, byte direction) {
        TilePos nextPos = neighbor(pos, direction);
        TileStack nextCell = tiles.get(nextPos);
        if (nextCell == null) return false;

        for (int tileId : nextCell.allValues()) {
            if (stopIds.contains(tileId)) return true;
        }
        return false;
    }

    /**
     * Works like hasStopTile but against hazardIds. One cell can hold ids from both sets, so both
     * checks may be true at once.
     */
    public boolean hasHazardTile(TilePos pos, byte direction) {
        TilePos nextPos = neighbor(pos, direction);
        TileStack nextCell = tiles.get(nextPos);
        if (nextCell == null) return false;

        for (int tileId : nextCell.allValues()) {
            if (hazardIds.contains(tileId)) return true;
        }
        return false;
    }

    // Adjacent position for direction codes 100..103; any other code keeps the position.
    private TilePos neighbor(TilePos pos, byte direction) {
        // z is kept, so steps stay on one level. With an unknown code every check examines the
        // cell at pos itself rather than a neighbour.
        return switch (direction) {
            case 100 -> new TilePos(pos.x(), pos.y() - 1, pos.z());
            case 101 -> new TilePos(pos.x() + 1, pos.y(), pos.z());
            case 102 -> new TilePos(pos.x(), pos.y() + 1, pos.z());
            case 103 -> new TilePos(pos.x() - 1, pos.y(), pos.z());
            default -> pos;
        };
    }
}
