// Stand-in for the game server: a command that a player runs; it executes on that player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final String description;
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private boolean permissionFree;

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /** Lets every player run the command; otherwise only operators may. */
    protected void requireNoPermission() {
        permissionFree = true;
    }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, type);
        args.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef player, World world);

    /** Parses {@code input} (the text after the command name) and runs the command on the world's thread. */
    public CompletableFuture<Void> dispatch(PlayerRef player, World world, String input) {
        CommandContext ctx = new CommandContext(player);
        if (!permissionFree && !PermissionsModule.get().hasPermission(player.getUuid(), "*")) {
            ctx.sendMessage(Message.raw("You don't have permission to run /" + name + "."));
            return CompletableFuture.completedFuture(null);
        }
        String rest = input.trim();
        for (RequiredArg<?> arg : args) {
            Object value = arg.getType().parse(rest);
            if (value == null) {
                ctx.sendMessage(Message.raw("Usage: /" + name + " <" + arg.getName() + "> - " + description));
                return CompletableFuture.completedFuture(null);
            }
            ctx.put(arg.getName(), value);
            rest = rest.substring(arg.getType().consumed(rest)).trim();
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                Ref<EntityStore> ref = world.getEntityRef(player.getUuid());
                if (ref != null && ref.isValid()) {
                    execute(ctx, world.getEntityStore().getStore(), ref, player, world);
                }
            } finally {
                done.complete(null);
            }
        });
        return done;
    }
}
