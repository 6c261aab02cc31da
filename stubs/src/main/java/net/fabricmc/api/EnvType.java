// Stand-in for Fabric Loader, part: loader.
package net.fabricmc.api;

/** The physical side the game runs as. */
public enum EnvType {
    CLIENT,
    SERVER
}
