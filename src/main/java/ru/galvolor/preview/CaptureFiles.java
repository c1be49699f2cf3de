/*
 * Maps capture file names to existing files inside two canonical directories, the second one
 * optional, and tells which directory a file lies in. resolve() checks the name and asks
 * contained() about the chosen root or both roots, while rootOf() looks up the file's own name in
 * each root.
 */
package ru.galvolor.preview;

import java.io.File;
import java.io.IOException;

/** Capture file lookup confined to the internal and optional external capture directories. */
final class CaptureFiles {
    private final File internal; private final File external;
    CaptureFiles(File internal, File external) throws IOException {
        this.internal = internal.getCanonicalFile();
        this.external = external == null ? null : external.getCanonicalFile();
    }
    File directory() { return internal; }

    private File contained(File root, String name) throws IOException {
        if (root == null) return null;
        File file = new File(root, name).getCanonicalFile();
        // The result must start with the root plus a separator, so a symlink leading elsewhere
        // throws; for example, /caps/galvolor-screen-1.mp4 passes for root /caps.
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("invalid_capture_path");
        }
        // A missing or non-regular file gives null, not an error.
        return file.isFile() ? file : null;
    }

    /** Resolve a capture file name to an existing file in the given root, or in either root
     *  when none is given. */
    File resolve(String name, String root) throws IOException {
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0 || !name.startsWith("galvolor-screen-")) {
            throw new IOException("invalid_capture_name");
        }
        File file;
        if ("internal".equals(root)) file = contained(internal, name);
        else if ("external".equals(root)) file = contained(external, name);
        else if (root != null) throw new IOException("invalid_capture_root");
        else {
            File first = contained(internal, name);
            File second = contained(external, name);
            // A name found in both directories is refused unless both resolve to the same file, as
            // happens when the two roots are one directory.
            if (first != null && second != null && !first.equals(second)) {
                throw new IOException("ambiguous_capture");
            }
            file = first != null ? first : second;
        }
        // This is also reached when external is requested but was given as null.
        if (file == null) throw new IOException("missing_file");
        return file;
    }

    String rootOf(File file) throws IOException {
        File target = file.getCanonicalFile(); String name = target.getName();
        // Only a file lying directly in a root matches, because only its last name component is
        // looked up.
        if (target.equals(contained(internal, name))) return "internal";
        if (target.equals(contained(external, name))) return "external";
        throw new IOException("invalid_capture_path");
    }
}
