// Stand-in for brigadier (Mojang's command library): literal node builder (skeleton, to be filled).
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> {
}
