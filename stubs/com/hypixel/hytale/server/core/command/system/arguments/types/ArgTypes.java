// Stand-in for the game server: the argument types that commands declare.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    /** The whole rest of the line, which may be empty. */
    public static final ArgumentType<String> GREEDY_STRING = new ArgumentType<>() {
        @Override
        public String parse(String rest) {
            return rest;
        }

        @Override
        public int consumed(String rest) {
            return rest.length();
        }
    };

    private ArgTypes() {
    }
}
