// Stand-in for the Paper/Bukkit server API (stubs/): only the members this plug-in calls.
package org.bukkit.entity;

/** A dropped item in the world. */
public interface Item {
}
