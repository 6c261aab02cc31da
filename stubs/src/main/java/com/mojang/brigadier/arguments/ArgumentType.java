// Stand-in for brigadier (Mojang's command library): argument type (skeleton, to be filled).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
