// Stand-in for the game (Minecraft 1.21.1, intermediary names), part: core types.
// resource/ResourceManager: the resources of one type (assets or data) across packs. The stand-in
// reads them from the class path: <type dir>/<namespace>/<path>, in directories and jars.
package net.minecraft;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** resource/ResourceManager */
public interface class_3300 extends class_5912 {
    /** findResources: every resource under startingPath (in any namespace) whose id passes the predicate. */
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);

    /** A manager over the class path of the loader. */
    static class_3300 ofClassPath(ClassLoader loader, class_3264 type) {
        String top = type.getDirectory();
        return new class_3300() {
            @Override public Optional<class_3298> method_14486(class_2960 id) {
                String name = top + "/" + id.method_12836() + "/" + id.method_12832();
                URL url = loader.getResource(name);
                return url == null ? Optional.empty() : Optional.of(new class_3298("classpath", url::openStream));
            }

            @Override public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowed) {
                Map<class_2960, class_3298> out = new TreeMap<>();
                try {
                    for (Enumeration<URL> roots = loader.getResources(top); roots.hasMoreElements(); ) {
                        URI uri = roots.nextElement().toURI();
                        Path dir;
                        if ("jar".equals(uri.getScheme())) {
                            FileSystem fs;
                            try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
                            dir = fs.getPath(top);
                        } else dir = Path.of(uri);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> namespaces = Files.list(dir)) {
                            for (Path nsDir : (Iterable<Path>) namespaces::iterator) {
                                String ns = nsDir.getFileName().toString().replace("/", "");
                                Path start = nsDir.resolve(startingPath);
                                if (!Files.isDirectory(start)) continue;
                                try (Stream<Path> files = Files.walk(start)) {
                                    for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                                        class_2960 id = class_2960.method_12829(ns + ":" + nsDir.relativize(f).toString().replace('\\', '/'));
                                        // On a duplicate id the first class path root wins and
                                        // later roots are skipped, whereas in the game a resource
                                        // in a higher-priority pack overrides those below it.
                                        if (id != null && allowed.test(id) && !out.containsKey(id)) out.put(id, new class_3298(uri.toString(), () -> Files.newInputStream(f)));
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException | java.net.URISyntaxException e) {
                    org.slf4j.LoggerFactory.getLogger("ResourceManager").warn("could not list {}/{}", top, startingPath, e);
                }
                return out;
            }
        };
    }
}
