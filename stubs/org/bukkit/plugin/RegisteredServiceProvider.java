// Stand-in for the Minecraft server's API, written for this plug-in: a registered service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    /**
     * Keeps no plugin or priority.
     */
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() { return provider; }
}
