// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/Resource: one file of a resource pack.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** resource/Resource */
public class class_3298 {
    /** Opens the file's content. */
    @FunctionalInterface
    public interface InputSupplier { InputStream get() throws IOException; }

    private final String packName;
    private final InputSupplier supplier;

    public class_3298(String packName, InputSupplier supplier) { this.packName = packName; this.supplier = supplier; }

    public InputStream getInputStream() throws IOException { return supplier.get(); }
    /** getReader: the content as UTF-8 text. */
    public BufferedReader method_43039() throws IOException {
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
    public String getPackName() { return packName; }
}
