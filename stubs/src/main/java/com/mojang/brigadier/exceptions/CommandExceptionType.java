// Stand-in for brigadier (Mojang's command library): a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
