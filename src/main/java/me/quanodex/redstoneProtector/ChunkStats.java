/*
 * Counts occurrences per Material in an EnumMap and derives totals, the most frequent material, a
 * count-sorted list and independent copies.
 */
package me.quanodex.redstoneProtector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

final class ChunkStats {
    /**
     * EnumMap iterates in Material declaration order, which decides ties in topMaterial and
     * sorted.
     */
    private final Map<Material, Integer> values = new EnumMap<>(Material.class);

    int increment(Material material) {
        // Absent materials read as zero, so the first increment stores and returns 1.
        int count = count(material) + 1;
        values.put(material, count);
        return count;
    }

    int count(Material material) {
        return values.getOrDefault(material, 0);
    }

    int total() {
        int total = 0;
        for (int value : values.values()) {
            total += value;
        }
        return total;
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    Map<Material, Integer> values() {
        // This is the live map, so changes through it alter these stats.
        return values;
    }

    ChunkStats copy() {
        ChunkStats copy = new ChunkStats();
        copy.values.putAll(values);
        return copy;
    }

    /**
     * Returns null when empty; strict greater-than keeps the earliest material on equal counts.
     */
    Material topMaterial() {
        Material best = null;
        int bestCount = -1;
        for (Map.Entry<Material, Integer> entry : values.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    // Entries ordered from highest to lowest count.
    List<Map.Entry<Material, Integer>> sorted() {
        List<Map.Entry<Material, Integer>> entries = new ArrayList<>(values.entrySet());
        // The sort is stable and descending by count, so {STONE=2, REDSTONE=5} yields REDSTONE
        // then STONE.
        entries.sort(Comparator.<Map.Entry<Material, Integer>, Integer>comparing(Map.Entry::getValue).reversed());
        return entries;
    }

}
