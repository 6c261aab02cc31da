// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/Resource: only the members the project calls.
package net.minecraft;

/** resource/Resource */
public class class_3298 {
    public java.io.BufferedReader method_43039() { throw new UnsupportedOperationException("stand-in: getReader"); }
}
