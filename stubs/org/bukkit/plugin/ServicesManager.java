// Stand-in for the Paper/Bukkit server API (stubs/): only the members this plug-in calls.
package org.bukkit.plugin;

public interface ServicesManager {
    /** Null when no provider of the service is registered. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
