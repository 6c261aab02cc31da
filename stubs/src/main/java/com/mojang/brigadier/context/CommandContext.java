// Stand-in for brigadier (Mojang's command library): command context (skeleton, to be filled).
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
