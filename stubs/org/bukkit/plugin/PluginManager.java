// Stand-in for the Minecraft server's API, written for this plug-in: the plug-ins by name, and the event
// handlers that they register.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Method method) {
    }

    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Creates the class that a plugin.yml names as main, and enables it. */
    public void loadPlugin(Map<String, Object> description) throws ReflectiveOperationException {
        Class<?> main = Class.forName((String) description.get("main"));
        enablePlugin((JavaPlugin) main.getDeclaredConstructor().newInstance(), description);
    }

    public void enablePlugin(JavaPlugin plugin, Map<String, Object> description) {
        plugin.init(description);
        plugins.put(plugin.getName(), plugin);
        plugin.onEnable();
    }

    /** Disables the plug-ins in the reverse order of their start. */
    public void disablePlugins() {
        List<JavaPlugin> enabled = new ArrayList<>(plugins.values());
        for (int i = enabled.size() - 1; i >= 0; i--) {
            enabled.get(i).onDisable();
        }
        // Handlers stay registered; Bukkit unregisters a disabled plug-in's listeners.
        plugins.clear();
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Public methods only; Bukkit also takes non-public handlers and requires an Event
            // parameter.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /** Hands the event to every handler of its type, in the order they were registered. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    // A failing handler stops the rest and reaches the caller; Bukkit logs it and
                    // goes on.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + handler.method().getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
