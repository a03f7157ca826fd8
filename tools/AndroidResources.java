/*
 * Merges the app's resources and every AAR in target/aars into a single aapt run and then writes
 * the files a JVM test run needs. main copies the app's res folder first, then handles each AAR in
 * file-name order, unpacking its jars straight into target/classes and copying its res folder.
 * aapt compiles all these folders together and writes the app's R sources plus a text symbol
 * table. writeLibraryR looks up each name from a library's own R.txt in that table, so library R
 * classes carry the ids of this merged build. The last step points the test configuration at the
 * manifest, the packed resources and the app package.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by the pom in generate-sources): unpacks the AARs that maven-dependency-plugin copied
 * to target/aars, puts their classes into target/classes, compiles the app's and the libraries' resources
 * with Debian's aapt, writes an R class for the app and for each library package, and tells Robolectric
 * where the manifest and the compiled resources are.
 * Usage: java tools/AndroidResources.java <project dir> <framework-res.apk>
 */
public class AndroidResources {
    /**
     * An AAR whose manifest declares this package gets no library R, because aapt has already
     * written the app's R under it.
     */
    static final String APP_PACKAGE = "in.raltevik.payment.sdk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String framework = args[1];
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aars");
        Path work = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-symbols");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);

        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> libraryRTxt = new TreeMap<>();
        // resDirs keeps the app folder first and then the AAR folders in sorted order, and the -S
        // arguments follow that same order.
        Path appRes = copyRes(base.resolve("src/main/res"), work.resolve("app-res"));
        if (appRes != null) resDirs.add(appRes);
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorting fixes the unpack order; since unzip replaces existing files, a class found
            // in two AARs ends up as the later AAR's copy.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve(name);
            unzip(aar, dir);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) unzip(jar, classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path l : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(l, classes);
                }
            }
            Path res = copyRes(dir.resolve("res"), work.resolve(name + "-res"));
            if (res != null) resDirs.add(res);
            Path rTxt = dir.resolve("R.txt");
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // The map is keyed by package, so if two AARs declare the same package, the later
            // one's R.txt replaces the earlier one's.
            if (Files.exists(rTxt) && pkg != null && !pkg.equals(APP_PACKAGE)) libraryRTxt.put(pkg, rTxt);
        }

        // -m puts the generated R.java in package folders under -J, -F writes the packed
        // resources, and --output-text-symbols writes R.txt into the symbols folder.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", symbols.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed compile stops the build here, so no R classes are generated from its output.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Each key is "type name" and each value is "javaType value", for example the line "int id
        // ok 0x7f080001" becomes "id ok" mapped to "int 0x7f080001".
        Map<String, String> ids = readSymbols(symbols.resolve("R.txt"));
        for (Map.Entry<String, Path> e : libraryRTxt.entrySet()) writeLibraryR(e.getKey(), e.getValue(), ids, gen);

        // Placing the file under test-classes puts it on the test classpath at com/android/tools.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Copies a res folder, rewriting what Debian's aapt (v1) cannot read. */
    static Path copyRes(Path src, Path dst) throws IOException {
        // Null means there is no folder, and the caller then adds no -S for it.
        if (!Files.isDirectory(src)) return null;
        // Clearing the copy first stops files deleted from the source from lingering after an
        // earlier run.
        deleteTree(dst);
        Files.createDirectories(dst);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = dst.resolve(src.relativize(f).toString());
                Files.createDirectories(out.getParent());
                // This is the immediate parent folder, so qualified folders such as values-v21
                // also get the values rewrite.
                String folder = f.getParent().getFileName().toString();
                if (f.toString().endsWith(".xml")) {
                    String text = Files.readString(f);
                    if (folder.startsWith("values")) text = rewriteValues(text);
                    else text = text.replaceAll("\"@id/", "\"@+id/");
                    Files.writeString(out, text);
                } else {
                    Files.copy(f, out);
                }
            }
        }
        return dst;
    }

    static String rewriteValues(String text) {
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<id name=\"([^\"]+)\">[^<]*</id>", "<item type=\"id\" name=\"$1\"/>");
        // For example, <dimen name="w">50%</dimen> becomes <item type="dimen" name="w">50%</item>;
        // dimens without a percent value stay as they are.
        text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        StringBuilder out = new StringBuilder();
        // Only the declare-styleable blocks are edited, and the text between them is copied
        // through unchanged.
        Matcher m = Pattern.compile("(?s)<declare-styleable name=\"[^\"]+\">.*?</declare-styleable>").matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            // Both rules drop format from android: attrs, whichever side of name it is on, so
            // <attr format="color" name="android:textColor"/> becomes <attr
            // name="android:textColor"/>.
            String block = m.group().replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            Set<String> seen = new HashSet<>();
            // The pattern matches a self-closed attr or one with a body up to </attr>, plus any
            // whitespace after it; seen is cleared for each block, so a repeated name is dropped
            // only inside the same styleable.
            Matcher a = Pattern.compile("(?s)<attr name=\"([^\"]+)\"(\\s*/>|[^/]*?>.*?</attr>)\\s*").matcher(block);
            StringBuilder b = new StringBuilder();
            int l = 0;
            while (a.find()) {
                b.append(block, l, a.start());
                if (seen.add(a.group(1))) b.append(a.group());
                l = a.end();
            }
            b.append(block.substring(l));
            out.append(b);
            last = m.end();
        }
        out.append(text.substring(last));
        return out.toString();
    }

    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // The limit of 4 keeps a styleable array such as "int[] styleable Foo { 0x1, 0x2 }"
            // whole in parts[3]; shorter lines are ignored.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) ids.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
        }
        return ids;
    }

    /** Writes R for a library package: the library's own symbols with the ids aapt gave them here. */
    static void writeLibraryR(String pkg, Path rTxt, Map<String, String> ids, Path gen) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 3) continue;
            String value = ids.get(parts[1] + " " + parts[2]);
            // Names the library lists but this aapt run did not produce are left out of its R.
            if (value == null) continue;
            String[] tv = value.split(" ", 2);
            // An array's braces and outer spaces are stripped and put back as "{ ... }", while
            // plain ints are copied unchanged.
            String v = tv[0].equals("int[]") ? "{ " + tv[1].replaceAll("[{}]", "").trim() + " }" : tv[1];
            types.computeIfAbsent(parts[1], k -> new StringBuilder())
                    .append("    public static ").append(tv[0]).append(' ').append(parts[2]).append(" = ").append(v).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // The TreeMap writes one nested class per resource type, in alphabetical order.
        for (Map.Entry<String, StringBuilder> t : types.entrySet())
            src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
        src.append("}\n");
        // For example, package com.example.lib is written to gen/com/example/lib/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // The first package="..." anywhere in the manifest text counts, not only the one on the
        // root element.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void unzip(Path zip, Path dst) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Normalizing and then checking startsWith skips entries such as "../x" that would
                // land outside dst.
                Path out = dst.resolve(e.getName()).normalize();
                if (!out.startsWith(dst) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path before its parent folders, so every folder is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
