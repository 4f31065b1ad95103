// Stand-in for the game server: parses one argument from the rest of a command line.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public interface ArgumentType<T> {
    /** The value, or null when {@code rest} holds none. */
    T parse(String rest);

    /** How much of {@code rest} the value took. */
    int consumed(String rest);
}
