/*
 * Holds the values stacked on one map tile at x/y/z: one top value in slot 0 and three bounded
 * lists in slots 1 to 3, plus a mode, a port, a text and a label. Callers choose a slot by number
 * through push, peek and pop, and allValues flattens every slot into one list in a fixed order. A
 * slot number other than 0 to 3 is ignored by push and pop, and peek returns -1 for it. An empty
 * slot also reads as -1.
 */
package app;

import java.util.ArrayList;
import java.util.List;

public class TileStack {
    private int x;
    private int y;
    private int z;
    /**
     * Slot 0. The value -1 means empty, and pop(0) sets it back to -1.
     */
    private int topValue;
    /**
     * Slots 1 to 3, with the oldest value first; push never lets a list grow past five entries.
     */
    private List<Integer> firstQueue;
    private List<Integer> secondQueue;
    private List<Integer> thirdQueue;
    private int mode;
    private PortLocation port;
    private String text;
    private String label;

    public TileStack(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.topValue = -1;
        this.firstQueue = new ArrayList<>();
        this.secondQueue = new ArrayList<>();
        this.thirdQueue = new ArrayList<>();
        this.mode = 0;
        this.port = null;
        this.text = null;
        this.label = null;
    }

    /**
     * Returns the slot's newest value: the single value for slot 0, or the last list entry for
     * slots 1 to 3. It returns -1 for an empty list or an unknown slot.
     */
    public int peek(int queue) {
        if (queue == 0) {
            return this.topValue;
        }
        if (queue == 1) {
            return this.firstQueue.isEmpty() ? -1 : this.firstQueue.get(this.firstQueue.size() - 1);
        }
        if (queue == 2) {
            return this.secondQueue.isEmpty() ? -1 : this.secondQueue.get(this.secondQueue.size() - 1);
        }
        if (queue == 3) {
            return this.thirdQueue.isEmpty() ? -1 : this.thirdQueue.get(this.thirdQueue.size() - 1);
        }
        return -1;
    }

    public void push(int queue, int value) {
        if (queue == 0) {
            this.topValue = value;
            return;
        }
        if (queue == 1) {
            // A full list keeps its size, and its newest entry is overwritten: pushing 1 to 6 into
            // slot 1 leaves [1, 2, 3, 4, 6].
            if (this.firstQueue.size() < 5) {
                this.firstQueue.add(value);
            } else {
                this.firstQueue.set(this.firstQueue.size() - 1, value);
            }
            return;
        }
        if (queue == 2) {
            if (this.secondQueue.size() < 5) {
                this.secondQueue.add(value);
            } else {
                this.secondQueue.set(this.secondQueue.size() - 1, value);
            }
            return;
        }
        if (queue == 3) {
            if (this.thirdQueue.size() < 5) {
                this.thirdQueue.add(value);
            } else {
                this.thirdQueue.set(this.thirdQueue.size() - 1, value);
            }
        }
    }

    /**
     * Removes the newest value; an empty list or an unknown slot is left unchanged.
     */
    public void pop(int queue) {
        if (queue == 0) {
            this.topValue = -1;
            return;
        }
        if (queue == 1) {
            if (!this.firstQueue.isEmpty()) {
                this.firstQueue.remove(this.firstQueue.size() - 1);
            }
            return;
        }
        if (queue == 2) {
            if (!this.secondQueue.isEmpty()) {
                this.secondQueue.remove(this.secondQueue.size() - 1);
            }
            return;
        }
        if (queue == 3 && !this.thirdQueue.isEmpty()) {
            this.thirdQueue.remove(this.thirdQueue.size() - 1);
        }
    }

    /**
     * Builds a new list on each call, so changing it leaves the stack alone. Slot 0 comes first
     * and is left out while it is -1, then slots 1, 2 and 3, each oldest first. For example, top
     * 7, slot 1 [5] and slot 3 [9] give [7, 5, 9].
     */
    public List<Integer> allValues() {
        List<Integer> out = new ArrayList<>();
        if (this.topValue != -1) {
            out.add(this.topValue);
        }
        out.addAll(this.firstQueue);
        out.addAll(this.secondQueue);
        out.addAll(this.thirdQueue);
        return out;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    public int getMode() {
        return this.mode;
    }

    public String getText() {
        return this.text;
    }

    public String getLabel() {
        return this.label;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public PortLocation getPort() {
        return this.port;
    }

    public void setPort(PortLocation port) {
        this.port = port;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void pushThirdQueue(int maxCreatures, short creatureId) {
        // Pushes onto slot 3 only when maxCreatures lies in 0 to 11, otherwise drops the value
        // without any sign; the short is widened to int.
        if (maxCreatures < 12 && maxCreatures >= 0) {
            this.push(3, creatureId);
        }
    }
}
