// Stand-in for DataFixerUpper: Codec (skeleton, to be filled).
package com.mojang.serialization;

public interface Codec<A> {
}
