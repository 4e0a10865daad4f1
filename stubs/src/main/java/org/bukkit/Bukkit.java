// Stand-in for org.bukkit.Bukkit: the static way in to the server that Server below sets up.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static World world;
    static BukkitScheduler scheduler;
    static PluginManager pluginManager;

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }
}
