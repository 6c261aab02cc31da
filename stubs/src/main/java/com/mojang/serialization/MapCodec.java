// Stand-in for DataFixerUpper: a codec of a value kept as fields of a map. The stand-in's blocks
// subclass it to keep the factory they are built with (AbstractBlock.createCodec); nothing is
// serialized through it.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
