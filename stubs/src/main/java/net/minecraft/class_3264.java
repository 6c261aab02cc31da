// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/ResourceType: client assets or server data.
package net.minecraft;

/** resource/ResourceType */
public enum class_3264 {
    field_14188("assets"), // CLIENT_RESOURCES
    field_14190("data"); // SERVER_DATA

    private final String directory;

    class_3264(String directory) { this.directory = directory; }

    /** The top directory of this type in a pack ("assets" or "data"). */
    public String getDirectory() { return directory; }
}
