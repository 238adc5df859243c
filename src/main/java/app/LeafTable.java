/*
 * Parses a byte array into two short arrays, LEAFS and LEAFS_NODES, and keeps its own copy of the
 * bytes so that reload can parse it again. The count and node pairs are read low byte first, and
 * each LEAFS entry high byte first. A count under 1200 returns without assigning either array. A
 * read failure nulls both arrays; the constructor rethrows it, while reload swallows it.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class LeafTable {

    private final byte[] data;

    public short[] LEAFS = null;
    public short[] LEAFS_NODES = null;

    public LeafTable(byte[] data) throws IOException {
        this.data = Arrays.copyOf(data, data.length);
        parse(data);
    }

    private void parse(byte[] data) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // The count is a signed short, so header values from 0x8000 up are negative and also
            // take the early return.
            short leafCount = (short) ((in.readByte() & 0xFF) | ((in.readByte() & 0xFF) << 8));
            if (leafCount < 1200) {
                return;
            }

            LEAFS = new short[leafCount];
            for (int i = 0; i < leafCount; i++) {
                LEAFS[i] = (short) (((in.readByte() & 0xFF) << 8) | (in.readByte() & 0xFF));
            }

            int nodeCount = leafCount * 2;
            LEAFS_NODES = new short[nodeCount];
            // Pairs are filled up to index nodeCount - 3, so the final pair stays zero and only
            // leafCount - 1 pairs are read.
            for (int i = 0; i < nodeCount - 2; i += 2) {
                short startNode = (short) ((in.readByte() & 0xFF) | ((in.readByte() & 0xFF) << 8));
                short endNode = (short) ((in.readByte() & 0xFF) | ((in.readByte() & 0xFF) << 8));
                LEAFS_NODES[i] = startNode;
                LEAFS_NODES[i + 1] = endNode;
            }
        } catch (IOException e) {
            LEAFS = null;
            LEAFS_NODES = null;
            throw e;
        }
    }


    public short[] getLeafNodes() {
        return LEAFS_NODES;
    }


    public short getLeaf(int index) {
        return LEAFS[index];
    }


    /**
     * Swaps entries index and index - 1 in place with three XORs; an index of 0 or less does
     * nothing.
     */
    public void swapLeaf(int index) {
        if (index > 0) {
            LEAFS[index] ^= LEAFS[index - 1];
            LEAFS[index - 1] ^= LEAFS[index];
            LEAFS[index] ^= LEAFS[index - 1];
        }
    }

    public synchronized void reload() {
        try {
            parse(this.data);
        } catch (IOException e) {
            LEAFS = null;
            LEAFS_NODES = null;
        }
    }
}
