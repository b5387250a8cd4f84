// Stand-in for the device's dex listing, which Robolectric lacks. Not a dex reader.
package galnofen.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

/**
 * Stand-in for the device's dex listing under Robolectric, which has no dex: the app's classes
 * are the class folders on the class path, and entries() lists their class names.
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    public Enumeration<String> entries() throws IOException {
        List<String> names = new java.util.ArrayList<String>();
        for (String element : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = new File(element).toPath();
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                names.addAll(files.map(p -> root.relativize(p).toString())
                        .filter(n -> n.endsWith(".class"))
                        .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                        .collect(Collectors.toList()));
            }
        }
        return Collections.enumeration(names);
    }
}
