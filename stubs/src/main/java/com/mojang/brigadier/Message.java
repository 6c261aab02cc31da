// Stand-in for brigadier (Mojang's command library): a message (command feedback, error text).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
