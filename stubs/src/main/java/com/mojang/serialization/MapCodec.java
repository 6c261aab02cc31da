// Stand-in for DataFixerUpper: MapCodec (skeleton, to be filled).
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
