/*
 * Prepares the Android inputs for the compile and test steps in a fixed order: main lists and
 * unpacks every AAR, then runs aapt once, then writes the test properties. unpack and
 * extractClasses put jar contents straight into the classes or test-classes directory and other
 * entries under aar-unpacked, and copy does every file write. manifestPackage reads an unpacked
 * manifest, so it can only run after unpack for the same AAR. Each unpacked directory gets a .done
 * file and the classes directory a .aar-<name> stamp, both created by unpack; a later run uses
 * them to skip an AAR.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by the pom (a single-file Java program): unpacks the support library AARs,
 * puts their classes on the class path, and runs Debian's aapt over src/main/res and the AARs'
 * res to make R (final ids, also for each AAR's package) and the resource apk that Robolectric
 * reads through com/android/tools/test_config.properties.
 *
 * args: baseDir buildDir frameworkRes
 */
public class AndroidResources {

    /**
     * Expects exactly three arguments in the order shown above; with fewer, an
     * ArrayIndexOutOfBoundsException is thrown before anything is written.
     */
    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File build = new File(args[1]);
        String frameworkRes = args[2];
        File classes = new File(build, "classes");
        File testClasses = new File(build, "test-classes");
        File rDir = new File(build, "generated-sources/r");
        File unpacked = new File(build, "aar-unpacked");

        List<String> resArgs = new ArrayList<>();
        StringBuilder packages = new StringBuilder();
        // Main AARs feed both the class path and aapt. An AAR whose res directory is missing or
        // empty adds neither a -S nor a package, so no R is made for it.
        for (File aar : list(new File(build, "aar"))) {
            File dir = unpack(aar, unpacked, classes);
            File res = new File(dir, "res");
            if (res.isDirectory() && res.list().length > 0) {
                resArgs.add("-S");
                resArgs.add(res.getPath());
                // Packages are joined with colons for --extra-packages, e.g. packages p1 and p2
                // give "p1:p2".
                if (packages.length() > 0) {
                    packages.append(':');
                }
                packages.append(manifestPackage(new File(dir, "AndroidManifest.xml")));
            }
        }
        // Test-only AARs supply classes to test-classes alone; their res and manifest are not
        // read.
        for (File aar : list(new File(build, "aar-test"))) {
            unpack(aar, unpacked, testClasses);
        }

        // Created beforehand so aapt has a directory for the generated R.java files.
        rDir.mkdirs();
        List<String> cmd = new ArrayList<>();
        cmd.add("aapt");
        cmd.add("package");
        cmd.add("-f");
        cmd.add("-m");
        cmd.add("-J");
        cmd.add(rDir.getPath());
        cmd.add("-M");
        cmd.add(new File(base, "src/main/AndroidManifest.xml").getPath());
        cmd.add("-S");
        cmd.add(new File(base, "src/main/res").getPath());
        cmd.addAll(resArgs);
        // The AAR -S directories follow the app's own res; this flag lets them add resources that
        // the app's res does not have.
        cmd.add("--auto-add-overlay");
        if (packages.length() > 0) {
            cmd.add("--extra-packages");
            cmd.add(packages.toString());
        }
        cmd.add("-I");
        cmd.add(frameworkRes);
        cmd.add("-A");
        cmd.add(new File(base, "src/main/assets").getPath());
        cmd.add("-F");
        cmd.add(new File(build, "resources.ap_").getPath());
        // inheritIO sends aapt's messages to this build's console. A non-zero exit stops the step
        // before the properties file is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        File config = new File(testClasses, "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        // Paths are written as File.toString gives them, so they stay relative if baseDir or
        // buildDir was passed as a relative path.
        String text = "android_merged_manifest=" + new File(base, "src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + new File(base, "src/main/assets") + "\n"
                + "android_resource_apk=" + new File(build, "resources.ap_") + "\n"
                + "android_custom_package=com.nornenix.ebook.app\n";
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the .aar files of dir sorted by path, or an empty list when dir is missing or
     * unreadable, because listFiles then returns null. The sort keeps the extraction order the
     * same on every run, and with it which of two same-named class files is left.
     */
    private static List<File> list(File dir) {
        List<File> out = new ArrayList<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".aar"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                out.add(f);
            }
        }
        return out;
    }

    /** Unpacks an AAR once (res, manifest) and its classes.jar (and libs/*.jar) into classesDir. */
    private static File unpack(File aar, File unpacked, File classesDir) throws IOException {
        // The name without .aar, e.g. lib-1.0.aar unpacks to aar-unpacked/lib-1.0.
        File dir = new File(unpacked, aar.getName().replace(".aar", ""));
        File marker = new File(dir, ".done");
        // Skipped only if the marker is at least as new as the AAR and this classes directory
        // holds the stamp too. The same AAR unpacked for a different classes directory is
        // extracted again.
        if (marker.exists() && marker.lastModified() >= aar.lastModified()
                && new File(classesDir, ".aar-" + dir.getName()).exists()) {
            return dir;
        }
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                if (e.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(e)) {
                    // Any .jar entry, wherever it sits in the AAR, is expanded into the classes
                    // directory rather than kept, and a class already there is overwritten.
                    if (e.getName().endsWith(".jar")) {
                        extractClasses(in, classesDir);
                    } else {
                        copy(in, new File(dir, e.getName()));
                    }
                }
            }
        }
        // Made here as well because an AAR holding only jars writes nothing under dir, and the
        // marker needs its directory.
        dir.mkdirs();
        marker.createNewFile();
        classesDir.mkdirs();
        new File(classesDir, ".aar-" + dir.getName()).createNewFile();
        return dir;
    }

    /**
     * Copies each class entry of a jar, skipping directories and META-INF. The ZipInputStream is
     * not closed here; it wraps the entry stream that the try in unpack closes.
     */
    private static void extractClasses(InputStream jar, File classesDir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) {
                copy(zin, new File(classesDir, e.getName()));
            }
        }
    }

    private static void copy(InputStream in, File to) throws IOException {
        to.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream; the buffer is never empty, so 0 does not occur.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Returns the value of the first package="..." attribute found anywhere in the text, e.g.
     * package="com.example.lib" gives com.example.lib. A manifest without one fails the build.
     */
    private static String manifestPackage(File manifest) throws IOException {
        String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }
}
