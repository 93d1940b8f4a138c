// Build step (run by exec-maven-plugin at generate-sources): puts the AARs' classes on the class
// path, links the app's resources with every AAR's res through Debian's aapt, writes kk.gallery.R
// and one R per library package, and copies the sources that are not on the pom's out-of-build
// list. Args: basedir, comma-separated excluded source paths.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Every helper resolves its paths against the static base and target, so main must set both before
 * calling any of them.
 */
public class Prepare {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = base.resolve("target");
        Set<String> excluded = new HashSet<>();
        // The second argument is optional; blank pieces are dropped and the rest trimmed, so
        // "a.kt, ,b.kt" excludes a.kt and b.kt.
        if (args.length > 1) for (String s : args[1].split(",")) if (!s.isBlank()) excluded.add(s.trim());
        copySources(excluded);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        // Main AARs give classes, res folders, assets and package names; the sorted order fixes
        // which AAR wins when two hold the same class or asset path.
        for (Path aar : list(target.resolve("aars"))) unpackAar(aar, target.resolve("classes"), resDirs, packages, assets);
        // Test AARs only add classes: the null lists and folder make unpackAar skip res, assets
        // and manifests.
        for (Path aar : list(target.resolve("test-aars"))) unpackAar(aar, target.resolve("test-classes"), null, null, null);
        Path fw = frameworkApk();
        Path gen = target.resolve("generated-sources/r");
        // Cleared first so R files of a library that has left the build don't remain from an
        // earlier run.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m writes R.java into package folders under -J, and --auto-add-overlay lets the later -S
        // folders add resources the app's res lacks instead of only overriding existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", fw.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // aapt gives the leftmost -S folder precedence, so the app's res wins over a library
        // resource of the same name, and earlier AARs win over later ones.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-A", assets.toString(), "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's messages in the build log; a nonzero exit stops the build before
        // any R class is rewritten.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeRClasses(gen, packages);
    }

    /**
     * A missing folder gives an empty list, so a build without test AARs still runs; sorting keeps
     * the AAR order the same on every run.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    /**
     * target/src-main is wiped first so a file excluded since the last run does not linger there.
     */
    static void copySources(Set<String> excluded) throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("src-main");
        deleteTree(out);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Forward slashes make the list match on every platform; an entry may be relative
                // to src/main/java or carry that prefix, e.g. "a/B.kt" or "src/main/java/a/B.kt".
                String rel = src.relativize(f).toString().replace('\\', '/');
                if (excluded.contains(rel) || excluded.contains("src/main/java/" + rel)) continue;
                Path o = out.resolve(rel);
                Files.createDirectories(o.getParent());
                Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Walk lists a folder before its contents; reversed, each child (a longer path that
            // sorts after its parent) is deleted before its folder, which must be empty by then.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    /**
     * Null resDirs, packages or assets switch off that part of the unpacking; res lands in
     * target/aar-res/<name>/res, one folder per AAR.
     */
    static void unpackAar(Path aar, Path classes, List<String> resDirs, List<String> packages, Path assets) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path resOut = target.resolve("aar-res").resolve(name);
        if (resDirs != null) deleteTree(resOut);
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipJar(in, classes); }
                } else if (resDirs != null && n.startsWith("res/")) {
                    hasRes = true;
                    Path o = resOut.resolve(n);
                    Files.createDirectories(o.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML is patched; images and other binaries are written byte for byte.
                    if (n.endsWith(".xml")) data = patchXml(n, new String(data, "UTF-8")).getBytes("UTF-8");
                    Files.write(o, data);
                } else if (assets != null && n.startsWith("assets/")) {
                    // Strips the 7-character "assets/" prefix, e.g. "assets/fonts/a.ttf" lands at
                    // fonts/a.ttf; all AARs share this folder, so the same path from two AARs
                    // keeps the later one.
                    Path o = assets.resolve(n.substring(7));
                    Files.createDirectories(o.getParent());
                    Files.copy(zip.getInputStream(e), o, StandardCopyOption.REPLACE_EXISTING);
                } else if (packages != null && n.equals("AndroidManifest.xml")) {
                    // The first package attribute found is taken; a manifest without one adds no R
                    // class.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        // Macros are expanded only after the whole AAR is written, since a macro may be defined in
        // one file and used in another; an AAR without res adds no -S folder.
        if (hasRes) {
            expandMacros(resOut.resolve("res"));
            resDirs.add(resOut.resolve("res").toString());
        }
    }

    static void unzipJar(InputStream in, Path classes) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // META-INF is left out except .kotlin_module files, which the Kotlin compiler reads
            // from the class path to find top-level declarations.
            if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
            Path o = classes.resolve(e.getName());
            Files.createDirectories(o.getParent());
            // Files.copy reads the stream only to the end of the current entry, so the loop goes
            // on with the next entry.
            Files.copy(z, o, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // Android 10's aapt predates some resource syntax that newer libraries use.
    static String patchXml(String name, String xml) {
        // The self-closing <id name="x"/> becomes <item type="id" name="x"/>; the next line does
        // the same for the open-and-close form.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // Declarations of framework attributes lose their format, e.g. <attr
        // name="android:gravity" format="flags"/> becomes <attr name="android:gravity"/>; other
        // attrs are left as they are.
        Matcher a = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (a.find()) a.appendReplacement(sb, Matcher.quoteReplacement(a.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        xml = a.appendTail(sb).toString();
        // A dimen ending in % becomes an item of type dimen, e.g. <dimen name="w">50%</dimen>
        // turns into <item type="dimen" name="w">50%</item>.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        // Outside values folders each "@id/ reference becomes "@+id/, so an id used in a layout is
        // created even when no file declares it.
        if (!name.contains("/values")) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    static void expandMacros(Path res) throws IOException {
        Map<String, String> macros = new HashMap<>();
        Pattern mp = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : xmls) {
            Matcher m = mp.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        if (macros.isEmpty()) return;
        Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : xmls) {
            String x = Files.readString(f), y = mp.matcher(x).replaceAll("");
            // Five passes resolve a macro whose value names another macro, up to five levels deep,
            // e.g. @macro/a to @macro/b to its text in two passes; an unknown name becomes @null.
            for (int i = 0; i < 5; i++) {
                Matcher m = use.matcher(y);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
                m.appendTail(sb);
                y = sb.toString();
            }
            // Only changed files are rewritten; a file with neither definitions nor uses keeps its
            // bytes.
            if (!x.equals(y)) Files.writeString(f, y);
        }
    }

    // The resource table and manifest of android-all 14, zipped as an apk that aapt reads as -I.
    static Path frameworkApk() throws IOException {
        Path out = target.resolve("framework-res.apk");
        // The first file of target/android-res in sorted order is used; an empty folder makes
        // get(0) throw.
        Path jar = list(target.resolve("android-res")).get(0);
        try (ZipFile zip = new ZipFile(jar.toFile()); ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(out))) {
            for (String n : List.of("resources.arsc", "AndroidManifest.xml")) {
                ZipEntry e = zip.getEntry(n);
                // Both entries are required; without one the build stops, naming the entry and the
                // jar.
                if (e == null) throw new FileNotFoundException(n + " in " + jar);
                zo.putNextEntry(new ZipEntry(n));
                zip.getInputStream(e).transferTo(zo);
                zo.closeEntry();
            }
        }
        return out;
    }

    // kk.gallery.R's nested classes become extendable; each library's R inherits their fields.
    static void writeRClasses(Path gen, List<String> packages) throws IOException {
        Path appR = gen.resolve("kk/gallery/R.java");
        // Dropping final from each nested class lets the library R classes extend them; the file
        // is written back in place.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        List<String> types = new ArrayList<>();
        while (m.find()) types.add(m.group(1));
        // The TreeSet drops packages named by two AARs and fixes the order; the app's own package
        // is skipped so its R.java is not overwritten.
        for (String pkg : new TreeSet<>(packages)) {
            if (pkg.equals("kk.gallery")) continue;
            StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            // E.g. a.b.R.string extends kk.gallery.R.string, so library code reading R.string.x
            // reaches the app's static field, inherited through the subclass, and with it the
            // app's id.
            for (String t : types) sb.append("  public static final class ").append(t).append(" extends kk.gallery.R.").append(t).append(" {}\n");
            sb.append("}\n");
            Path o = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(o.getParent());
            Files.writeString(o, sb.toString());
        }
    }
}
