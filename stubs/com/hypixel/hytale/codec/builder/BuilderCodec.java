// Stand-in for the game server: builds an object from event data, field by field.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class BuilderCodec<T> {
    private final Supplier<T> factory;
    private final List<BiConsumer<T, Map<String, String>>> fields;

    private BuilderCodec(Supplier<T> factory, List<BiConsumer<T, Map<String, String>>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(factory);
    }

    public T decode(Map<String, String> data) {
        T value = factory.get();
        for (BiConsumer<T, Map<String, String>> field : fields) field.accept(value, data);
        return value;
    }

    public static final class Builder<T> {
        private final Supplier<T> factory;
        private final List<BiConsumer<T, Map<String, String>>> fields = new ArrayList<>();

        private Builder(Supplier<T> factory) {
            this.factory = factory;
        }

        /**
         * The getter is ignored here, so this stub can only decode; the game server's builder
         * codec also uses the getter to read each field back out when it encodes an object.
         */
        public <F> Field<T, F> append(KeyedCodec<F> codec, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new Field<>(this, codec, setter);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(factory, List.copyOf(fields));
        }
    }

    public static final class Field<T, F> {
        private final Builder<T> owner;
        private final KeyedCodec<F> codec;
        private final BiConsumer<T, F> setter;

        private Field(Builder<T> owner, KeyedCodec<F> codec, BiConsumer<T, F> setter) {
            this.owner = owner;
            this.codec = codec;
            this.setter = setter;
        }

        public Builder<T> add() {
            owner.fields.add((value, data) -> {
                F field = codec.decode(data);
                if (field != null) setter.accept(value, field);
            });
            return owner;
        }
    }
}
