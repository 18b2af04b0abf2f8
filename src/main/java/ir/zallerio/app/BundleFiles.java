package ir.zallerio.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** File work for GpUpdaterPlugin: deleting, hashing and unpacking web bundles. */
final class BundleFiles {

    private BundleFiles() {}

    /** Deletes a file or a whole folder; a path that does not exist is no error. */
    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /** Lower-case hex text of a digest. */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /** Whether two hex digests name the same hash, in either letter case. */
    static boolean sameHash(String expected, String actual) {
        return expected != null && actual != null && expected.equalsIgnoreCase(actual);
    }

    /**
     * Unpacks {@code zip} into {@code outDir}, folders kept, after removing whatever {@code outDir}
     * held, so a bundle unpacked again keeps no old file.
     */
    static void unzip(File zip, File outDir) throws IOException {
        deleteRecursively(outDir);
        if (!outDir.mkdirs()) throw new IOException("Cannot create " + outDir);
        String root = outDir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            byte[] buf = new byte[65536];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(outDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the bundle: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                }
            }
        }
    }
}
