// Stand-in for the game server: the base of a plugin, with its data folder and its registries.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class JavaPlugin {
    private final Path dataDirectory;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.dataDirectory = init.getDataDirectory();
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public static final class CommandRegistry {
        private final Map<String, AbstractPlayerCommand> commands = new ConcurrentHashMap<>();

        public void registerCommand(AbstractPlayerCommand command) {
            commands.put(command.getName(), command);
        }

        public AbstractPlayerCommand get(String name) {
            return commands.get(name);
        }
    }

    public static final class EventRegistry {
        private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

        public <T> void registerGlobal(Class<T> type, Consumer<T> listener) {
            listeners.add(new Listener<>(type, listener));
        }

        /** Hands the event to every listener registered for its class. */
        public void dispatch(Object event) {
            for (Listener<?> l : listeners) l.accept(event);
        }

        private record Listener<T>(Class<T> type, Consumer<T> consumer) {
            void accept(Object event) {
                if (type.isInstance(event)) consumer.accept(type.cast(event));
            }
        }
    }
}
