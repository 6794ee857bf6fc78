/*
 * Record pairing a world name with x and z; record equality makes it a usable map key.
 */
package me.quanodex.redstoneProtector;

record ChunkKey(String world, int x, int z) {
}
