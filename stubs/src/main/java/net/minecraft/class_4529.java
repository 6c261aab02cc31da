// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: game tests (loader helper).
// test/TestFunction: one test: its batch, name, structure, limits and the code that starts it.
package net.minecraft;

import java.util.function.Consumer;

/** test/TestFunction (comp_2218 = batchId, comp_2219 = templatePath, the test's full name) */
public record class_4529(String comp_2218, String comp_2219, String templateName, int tickLimit, long setupTicks,
                         boolean required, boolean skyAccess, Consumer<class_4516> starter) {
    public class_4529(String batchId, String templatePath, String templateName, int tickLimit, long setupTicks,
                      boolean required, Consumer<class_4516> starter) {
        this(batchId, templatePath, templateName, tickLimit, setupTicks, required, false, starter);
    }
}
