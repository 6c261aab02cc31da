// Stand-in for brigadier (Mojang's command library): argument node builder (skeleton, to be filled).
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> {
}
