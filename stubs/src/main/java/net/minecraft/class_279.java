// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: client.
// client/gl/PostEffectProcessor: only the members the project calls.
package net.minecraft;

/** client/gl/PostEffectProcessor */
public class class_279 {
    public java.lang.String method_1260() { throw new UnsupportedOperationException("stand-in: getName"); }
}
