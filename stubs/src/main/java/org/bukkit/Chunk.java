// Stand-in for org.bukkit.Chunk: the whole world is in memory, so every chunk counts as loaded.
package org.bukkit;

public class Chunk {
    public boolean isLoaded() {
        return true;
    }

    public boolean load(boolean generate) {
        return true;
    }
}
