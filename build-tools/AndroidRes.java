/*
 * Prepares Android resources for JVM-side builds and tests, driven step by step from main. unpack
 * fills the class output folders and a work tree. fixRes rewrites library XML using the macros
 * collectMacros gathered across every library. buildFrameworkDelta and writePublicIds produce
 * extra inputs for a single aapt package run. The R.txt from that run feeds writeR and checkAppR.
 * Static state ties the stages together: main must set work before any helper writes under it.
 * writeR fills written and placeholders, which checkLibraryRefs and the placeholders.txt dump then
 * read, so writeR must run first. A SHA-256 stamp over input paths, sizes and modification times
 * lets a repeat run return early.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin (java AndroidRes.java key=value ...), in generate-sources:
 *  1. unpacks the AARs that maven-dependency-plugin copied: classes.jar (+ libs/*.jar) into
 *     target/classes (test AARs into target/test-classes), res/ + manifest package + R.txt into work/;
 *  2. rewrites aapt2-only syntax in the library res so Debian's aapt v1 accepts it;
 *  3. builds a small "android" package (id 0x01) holding the public framework names of API 30..maxSdk
 *     that framework-res.apk (API 29) lacks (android:lStar, @android:color/system_*, ...), with their real
 *     ids read from the android-all jar, for a second -I;
 *  4. runs aapt package once over app res + all library res -> resources.ap_ + full R.txt;
 *  5. writes R.java for each library package (its AAR R.txt names, ids from the compiled table);
 *  6. checks that every R field read by the library bytecode was generated;
 *  7. checks every field of the hand-kept app R against the compiled table.
 */
public class AndroidRes {
    /**
     * Every command-line option, keyed by the text before the first '='; read by main and, for the
     * self and publicFromR keys, nowhere else.
     */
    static Map<String, String> opt = new HashMap<>();
    /**
     * Root of all intermediate files. main must assign it before unpack, manifestForAapt,
     * buildFrameworkDelta or writePublicIds run, since each of them resolves its paths against it.
     */
    static Path work;

    public static void main(String[] args) throws Exception {
        // Each argument must contain '=', otherwise indexOf gives -1 and substring throws. Only
        // the first '=' splits, so a=b=c stores key a with value b=c. A repeated key keeps its
        // last value.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        // Options read with get are required: a missing key yields null, and Paths.get then fails
        // before any work starts.
        work = Paths.get(opt.get("work"));
        Path aarDir = Paths.get(opt.get("aars"));
        Path testAarDir = Paths.get(opt.get("testAars"));
        Path classes = Paths.get(opt.get("classes"));
        Path testClasses = Paths.get(opt.get("testClasses"));
        Path appRes = Paths.get(opt.get("appRes"));
        Path manifest = Paths.get(opt.get("manifest"));
        Path frameworkRes = Paths.get(opt.get("frameworkRes"));
        Path androidAll = Paths.get(opt.get("androidAll"));
        Path gen = Paths.get(opt.get("gen"));
        Path apk = Paths.get(opt.get("apk"));
        Path appR = Paths.get(opt.get("appR"));
        // maxSdk caps the -vNN resource folders kept in library res and is also part of the stamp,
        // so changing it forces a rebuild.
        int maxSdk = Integer.parseInt(opt.getOrDefault("maxSdk", "35"));
        String aapt = opt.getOrDefault("aapt", "aapt");

        // Both lists are walked recursively and sorted, so the stamp and the unpack order are the
        // same on every run for the same files.
        List<Path> aars = list(aarDir, ".aar"), testAars = list(testAarDir, ".aar");
        // The stamp hashes name, size and modification time, not contents, of every AAR, app res
        // and asset file, the manifest, the hand-kept R, both framework inputs and this script. It
        // then appends maxSdk and the two class folder paths as text. A change in any of these
        // makes the comparison below fail.
        String stamp = digest(Stream.of(aars, testAars, tree(appRes), tree(appRes.resolveSibling("assets")), List.of(manifest, appR, frameworkRes, androidAll,
                Paths.get(opt.get("self")))).flatMap(List::stream).collect(Collectors.toList()))
                + maxSdk + classes + testClasses;
        Path stampFile = work.resolve("stamp");
        // The extra check for classes/androidx catches a cleaned class output folder: a matching
        // stamp alone would otherwise skip re-unpacking the library classes.
        if (Files.exists(apk) && Files.exists(gen) && Files.exists(stampFile)
                && Files.readString(stampFile).equals(stamp) && Files.exists(classes.resolve("androidx"))) {
            System.out.println("[android-res] up to date");
            return;
        }
        long t0 = System.currentTimeMillis();
        // Only the unpacked library trees and the generated sources are wiped. The class output
        // folders are not cleared, so files already there are overwritten or, for service files,
        // appended to.
        deleteTree(work.resolve("lib"));
        deleteTree(gen);
        Files.createDirectories(gen);

        // 1. unpack
        List<Lib> libs = new ArrayList<>();
        // Only main AARs contribute res, manifest and R.txt. Test AARs add classes only, and the
        // Lib returned for them is discarded.
        for (Path aar : aars) libs.add(unpack(aar, classes, true));
        for (Path aar : testAars) unpack(aar, testClasses, false);

        // 2. rewrite library res for aapt v1
        Map<String, String> macros = new HashMap<>();
        // All libraries' macros go into one map before any file is rewritten, so a reference
        // resolves wherever the macro is defined. A name defined twice keeps the definition read
        // last in sorted path order.
        for (Lib l : libs) if (l.res != null) collectMacros(l.res, macros);
        int edits = 0;
        // edits counts rewritten files across all libraries and is only reported.
        for (Lib l : libs) if (l.res != null) edits += fixRes(l.res, macros, maxSdk);

        // 3. supplementary framework package for API 30..maxSdk names
        Path frameworkDelta = buildFrameworkDelta(aapt, frameworkRes, androidAll);

        // 4. aapt package (over a copy of the manifest that keeps only the flags framework-res.apk knows)
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifestForAapt(manifest).toString(), "-S", appRes.toString()));
        // By default the hand-kept R pins the app's resource ids through an extra res folder of
        // public declarations.
        if (Boolean.parseBoolean(opt.getOrDefault("publicFromR", "true"))) {
            cmd.add("-S"); cmd.add(writePublicIds(appR, appRes).toString());
        }
        // dependents before their dependencies: the first -S wins on a clash
        libs.sort(Comparator.comparingInt((Lib l) -> priority(l.name)).thenComparing(l -> l.name));
        for (Lib l : libs) if (l.res != null) { cmd.add("-S"); cmd.add(l.res.toString()); }
        // The output folder is emptied first so that step 5 cannot read an R.txt left by an
        // earlier run.
        Path rDir = work.resolve("r"); deleteTree(rDir); Files.createDirectories(rDir);
        // delta first: then aapt also sees its attr formats (android:lStar compiles as a float, not an int)
        cmd.addAll(List.of("-I", frameworkDelta.toString(), "-I", frameworkRes.toString(), "-J", rDir.toString(),
                "--output-text-symbols", rDir.toString(), "-F", apk.toString()));
        // the app's assets go into the apk too: Robolectric's binary resources read them only from there
        Path assets = appRes.resolveSibling("assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Files.createDirectories(apk.getParent());
        // The exact command line is kept in work for rerunning aapt by hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // run throws on a non-zero exit, so nothing below sees a partial table.
        run(cmd, work.resolve("aapt.log"));

        // 5. library R classes
        Map<String, Sym> table = readSymbols(rDir.resolve("R.txt"));
        Map<String, Set<String>> byPackage = new TreeMap<>();
        // Libraries that share one manifest package merge their names into a single R class. The
        // TreeMap writes packages in sorted order. A library without R.txt contributes no names.
        for (Lib l : libs) if (l.rTxt != null) byPackage.computeIfAbsent(l.pkg, k -> new TreeSet<>()).addAll(l.rTxt);
        int missing = 0;
        // missing is the total number of placeholder fields written across all packages.
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) missing += writeR(gen, e.getKey(), e.getValue(), table);

        // The file lists one pkg.R.type.name line per placeholder field, in the order writeR added
        // them.
        Files.write(work.resolve("placeholders.txt"), placeholders);

        // 6. every R field that library bytecode reads must exist (else NoSuchFieldError at run time)
        List<String> unresolved = checkLibraryRefs(classes, appR);
        unresolved.forEach(u -> System.err.println("[android-res] " + u));
        // Only "missing" entries fail the build. "placeholder" entries are printed as warnings,
        // since those fields exist and link but hold 0.
        if (unresolved.stream().anyMatch(u -> u.startsWith("missing"))) throw new IllegalStateException("library classes read R fields that were not generated");

        // 7. hand-kept app R must match the table
        List<String> bad = checkAppR(appR, table);
        // Any mismatch between the hand-kept R and the compiled table stops the build before the
        // stamp is written.
        if (!bad.isEmpty()) {
            bad.forEach(b -> System.err.println("[android-res] " + b));
            throw new IllegalStateException(bad.size() + " field(s) of " + appR + " differ from the compiled resource table");
        }
        // The stamp is written only after every check passes, so a failed run is redone in full
        // next time.
        Files.writeString(stampFile, stamp);
        System.out.printf("[android-res] %d AARs, %d res edits, %d library R classes (%d placeholder fields, see placeholders.txt), %s in %d ms%n",
                libs.size(), edits, byPackage.size(), missing, apk.getFileName(), System.currentTimeMillis() - t0);
    }

    /** foregroundServiceType names newer than API 29 (e.g. microphone) are unknown to aapt: drop them from its copy. */
    static Path manifestForAapt(Path manifest) throws IOException {
        // Only these service type names are kept. Example: "microphone|location" becomes
        // "location", and a value with none of them becomes an empty string.
        Set<String> api29 = Set.of("dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection");
        // The pattern also matches inside android:foregroundServiceType=, since it only needs the
        // attribute's local name followed by a double-quoted value.
        Matcher m = Pattern.compile("foregroundServiceType=\"([^\"]*)\"").matcher(Files.readString(manifest));
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String kept = Arrays.stream(m.group(1).split("\\|")).filter(api29::contains).collect(Collectors.joining("|"));
            // quoteReplacement is needed because appendReplacement treats $ and \ in its
            // replacement as group syntax.
            m.appendReplacement(b, Matcher.quoteReplacement("foregroundServiceType=\"" + kept + "\""));
        }
        m.appendTail(b);
        // aapt reads this copy from work; the original manifest is never modified.
        Path copy = work.resolve("AndroidManifest.xml");
        Files.createDirectories(work);
        Files.writeString(copy, b.toString());
        return copy;
    }

    /**
     * Returns the index in order of the first suffix matched, or order.length (5) when none
     * matches.
     */
    static int priority(String n) {
        // material overrides appcompat overrides core; everything else alphabetical after
        String[] order = {"material", "appcompat", "appcompat-resources", "constraintlayout", "recyclerview"};
        // The leading dot keeps "appcompat" from matching a name ending in ".appcompat-resources",
        // which falls to index 2 instead.
        for (int i = 0; i < order.length; i++) if (n.endsWith("." + order[i])) return i;   // groupId.artifactId
        return order.length;
    }

    /**
     * name is the AAR file name without .aar. pkg is the manifest package. res is null when the
     * library has no res files. rTxt holds "type/name" keys, or null when R.txt is absent or
     * yields none.
     */
    static class Lib { String name, pkg; Path res; Set<String> rTxt; }

    /**
     * Extracts the classes of one AAR into classesOut. When withRes is set, it also copies res,
     * the manifest and R.txt into work/lib/<name>, then reads the package and symbol names from
     * them.
     */
    static Lib unpack(Path aar, Path classesOut, boolean withRes) throws IOException {
        Lib l = new Lib();
        // The name only has a trailing .aar removed, so two AARs with the same file name in
        // different folders would share one unpack folder.
        l.name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = work.resolve("lib").resolve(l.name);
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // Entries of classes.jar and of every jar under libs/ land in the same classesOut
                // tree. A later archive's copy of the same path replaces the earlier one, except
                // for service files.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // keep META-INF/*.kotlin_module (kotlinc finds top-level functions such as
                            // lifecycleScope through it); drop manifests and signatures; merge services
                            if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                            Path out = classesOut.resolve(cn);
                            Files.createDirectories(out.getParent());
                            // A services file that already exists is appended to rather than
                            // replaced, so registrations from several libraries accumulate in one
                            // file.
                            if (cn.startsWith("META-INF/services/") && Files.exists(out))
                                Files.write(out, in.readAllBytes(), StandardOpenOption.APPEND);
                            else if (cn.endsWith(".class")) Files.write(out, oldVerifierIfNoFrames(in.readAllBytes()));
                            else Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (withRes && !e.isDirectory() && (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        if (!withRes) return l;
        // The package is taken from the first package attribute that has whitespace before it.
        // Without one, pkg is null.
        Matcher m = Pattern.compile("\\spackage=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        l.pkg = m.find() ? m.group(1) : null;
        // An empty res folder is treated as none, so the library adds no -S argument to aapt.
        if (Files.isDirectory(dir.resolve("res")) && tree(dir.resolve("res")).size() > 0) l.res = dir.resolve("res");
        if (Files.exists(dir.resolve("R.txt"))) {
            l.rTxt = new TreeSet<>();
            // Each R.txt line looks like "int attr colorPrimary 0x7f040001" and becomes the key
            // "attr/colorPrimary". Lines with fewer than three space-separated fields are ignored.
            for (String line : Files.readAllLines(dir.resolve("R.txt"))) {
                String[] p = line.split(" ");
                if (p.length >= 3) l.rTxt.add(p[1] + "/" + p[2]);
            }
            // With no names, the library gets no generated R class.
            if (l.rTxt.isEmpty()) l.rTxt = null;
        }
        return l;
    }

    /**
     * A library built for dex only (e.g. the WeChat SDK) may ship Java 7 class files without StackMapTable
     * frames, which the JVM's verifier refuses; ART never reads them. As version 50 (Java 6) such a class is
     * checked by the JVM's older type-inferencing verifier instead.
     */
    static byte[] oldVerifierIfNoFrames(byte[] b) {
        // Bytes 6 and 7 hold the class file major version in big-endian order, and 51 is Java 7.
        // The check looks for the attribute name anywhere in the constant pool text, then edits
        // the array in place.
        if (b.length > 8 && b[6] == 0 && b[7] == 51
                && !new String(b, StandardCharsets.ISO_8859_1).contains("StackMapTable")) b[7] = 50;
        return b;
    }

    /**
     * DOTALL and a lazy body let a macro span several lines without running into the next macro.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);

    /**
     * Scans only .xml files directly inside values* folders. Each macro body is stored trimmed,
     * under its name.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path p : tree(res)) {
            if (!p.getParent().getFileName().toString().startsWith("values") || !p.toString().endsWith(".xml")) continue;
            Matcher m = MACRO.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static String inlineMacros(String s, Map<String, String> macros, int depth) {
        if (depth > 10 || !s.contains("@macro/")) return s;
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String v = macros.get(m.group(1));
            if (v == null) throw new IllegalStateException("undefined macro " + m.group(1));
            // The body is expanded before it is substituted, then quoted so that $ or \ inside it
            // stay literal.
            m.appendReplacement(b, Matcher.quoteReplacement(inlineMacros(v, macros, depth + 1)));
        }
        m.appendTail(b);
        return b.toString();
    }

    /** aapt2-only syntax -> aapt v1 syntax. Returns the number of files changed. */
    static int fixRes(Path res, Map<String, String> macros, int maxSdk) throws IOException {
        // configurations newer than the Robolectric SDK are never selected at run time
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
            for (Path d : ds) {
                // Example: with maxSdk 30, values-v31 and values-night-v31 are deleted and
                // values-v30 is kept. This happens before the file walk below, so deleted files
                // are never rewritten.
                Matcher m = Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > maxSdk) deleteTree(d);
            }
        }
        int changed = 0;
        for (Path p : tree(res)) {
            if (!p.toString().endsWith(".xml")) continue;
            // values is true for files whose parent folder starts with "values". Those get the
            // values rewrites; every other XML file gets the id rewrite instead.
            boolean values = p.getParent().getFileName().toString().startsWith("values");
            String t = Files.readString(p), original = t;
            if (values) {
                // Macro definitions are removed from the values files here. Their bodies were
                // already collected into the macros map before this pass.
                t = t.replaceAll("(?s)\\s*<macro name=\"[^\"]+\">.*?</macro>", "");          // <macro> unknown to v1
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");   // <id/> shorthand
                // An empty <id></id> pair with only whitespace between becomes the same item form.
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                // Example: <dimen name="x">50%p</dimen> becomes <item name="x" type="dimen"
                // format="fraction">50%p</item>. Only plain numbers, optionally signed, with % or
                // %p match.
                t = t.replaceAll("<dimen name=\"([^\"]+)\">\\s*(-?[0-9.]+%p?)\\s*</dimen>",       // fraction dimens
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                // v1 reads <attr name="android:x" format=".."/> in a styleable as a redefinition
                t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                // The same removal as above, for the other attribute order.
                t = t.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
            } else {
                // Every quoted @id/ reference in layouts, drawables and similar files turns into
                // @+id/, so aapt creates the id where it is first used.
                t = t.replace("\"@id/", "\"@+id/");   // v1 does not see ids declared later in the same file
            }
            // Inlining runs after the rewrites above, so values files no longer contain macro
            // definitions that could expand into themselves.
            t = inlineMacros(t, macros, 0);
            // Only files whose text actually changed are written back and counted.
            if (!t.equals(original)) { Files.writeString(p, t); changed++; }
        }
        return changed;
    }

    /**
     * The nested android.R classes scanned for names. Each must exist in the android-all jar, or
     * Class.forName throws.
     */
    static final String[] FW_TYPES = {"attr", "color", "dimen", "drawable", "style", "string", "integer", "bool", "id"};

    static Path buildFrameworkDelta(String aapt, Path frameworkRes, Path androidAll) throws Exception {
        Path dir = work.resolve("framework-delta");
        Path apk = dir.resolve("framework-delta.apk");
        // The delta has its own cache key, made from the two framework inputs only, so a change to
        // the app or to a library does not rebuild it.
        String inputs = digest(List.of(frameworkRes, androidAll));
        Path inputsFile = dir.resolve("inputs");
        // The cached apk is reused while both inputs keep the same size and modification time.
        if (Files.exists(apk) && Files.exists(inputsFile) && Files.readString(inputsFile).equals(inputs)) return apk;
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Set<String> known = new HashSet<>();
        Path dump = dir.resolve("framework-res.txt");
        // Each "spec resource 0x... android:type/name:" line of the dump adds "type/name" to
        // known. Those names are already in framework-res.apk and are left out of the delta.
        run(List.of(aapt, "dump", "resources", frameworkRes.toString()), dump);
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/([\\w.]+):").matcher(Files.readString(dump));
        while (m.find()) known.add(m.group(1) + "/" + m.group(2));
        StringBuilder vals = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        int n = 0;
        // A null parent class loader makes android.R come from the android-all jar, not from this
        // JVM's class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : FW_TYPES) {
                Class<?> c = Class.forName("android.R$" + type, false, cl);
                // the type's usual id byte; flagged/staged names (e.g. 0x01b7xxxx) sit elsewhere: skip them
                Map<Integer, Long> typeIds = new HashMap<>();
                for (java.lang.reflect.Field f : c.getFields())
                    if (f.getType() == int.class) typeIds.merge((f.getInt(null) >> 16) & 0xff, 1L, Long::sum);
                // The most common type byte among the fields is taken as the type id. Example: if
                // most attr fields are 0x0101xxxx, typeId is 0x01, and a field such as 0x01b70001,
                // whose type byte is 0xb7, is skipped below.
                int typeId = Collections.max(typeIds.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (java.lang.reflect.Field f : c.getFields()) {
                    if (f.getType() != int.class || ((f.getInt(null) >> 16) & 0xff) != typeId) continue;
                    String name = f.getName();
                    // android.R names use '_' where resources use '.', for styles only
                    String resName = type.equals("style") ? name.replace('_', '.') : name;
                    // Both spellings are checked because the dump and android.R may differ in '.'
                    // versus '_'.
                    if (known.contains(type + "/" + resName) || known.contains(type + "/" + name)) continue;
                    int id = f.getInt(null);
                    switch (type) {
                        // lStar is declared as a float. Every other attr is declared without a
                        // format.
                        case "attr": vals.append(name.equals("lStar") ? "  <attr name=\"lStar\" format=\"float\"/>\n"
                                : "  <attr name=\"" + name + "\"/>\n"); break;
                        // Values here are fixed dummies that only give aapt something to declare.
                        // The real id comes from the public line written below.
                        case "style": vals.append("  <style name=\"").append(resName).append("\" parent=\"\"/>\n"); break;
                        case "color": case "drawable": vals.append("  <item type=\"" + type + "\" name=\"" + name + "\">#00000000</item>\n"); break;
                        case "dimen": vals.append("  <dimen name=\"" + name + "\">0dp</dimen>\n"); break;
                        case "string": vals.append("  <string name=\"" + name + "\">x</string>\n"); break;
                        case "integer": vals.append("  <integer name=\"" + name + "\">0</integer>\n"); break;
                        case "bool": vals.append("  <bool name=\"" + name + "\">false</bool>\n"); break;
                        case "id": vals.append("  <item type=\"id\" name=\"" + name + "\"/>\n"); break;
                    }
                    // Each delta name is pinned to the id read from android-all, so code compiled
                    // against these names gets the same numbers as at run time.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, resName, id));
                    n++;
                }
            }
        }
        Files.writeString(dir.resolve("res/values/values.xml"), vals.append("</resources>\n").toString());
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n").toString());
        // Package "android" lets app and library res resolve these names as @android:type/name
        // once the apk is passed with -I.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x has aapt give this package the framework package id 0x01, which the public ids above
        // already use.
        run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), dir.resolve("aapt.log"));
        // The inputs file is written last, so a failed build of the delta is redone on the next
        // run.
        Files.writeString(inputsFile, inputs);
        System.out.println("[android-res] framework delta: " + n + " names newer than framework-res.apk");
        return apk;
    }

    /**
     * One line of aapt's R.txt. value is kept as raw text, for example "0x7f040001" or "{
     * 0x7f040001,0x7f040002 }". array is set for int[] lines.
     */
    static class Sym { String type, name, value; boolean array; }

    /**
     * Splitting into at most four parts keeps an array value that contains spaces in a single
     * field. Lines with fewer than four parts are skipped, and a repeated key keeps its last
     * value.
     */
    static Map<String, Sym> readSymbols(Path rTxt) throws IOException {
        Map<String, Sym> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            Sym s = new Sym();
            s.array = p[0].equals("int[]"); s.type = p[1]; s.name = p[2]; s.value = p[3].trim();
            map.put(s.type + "/" + s.name, s);
        }
        return map;
    }

    /**
     * Keys are in the form rFieldRefs produces, for example "androidx/core/R$attr.lStar". The
     * value is false for placeholder fields. Filled only by writeR.
     */
    static final Map<String, Boolean> written = new HashMap<>();   // "pkg/R$type.name" -> real (false: placeholder)
    /**
     * Every placeholder field as pkg.R.type.name, dumped to placeholders.txt by main.
     */
    static final List<String> placeholders = new ArrayList<>();

    /**
     * Writes gen/<pkg path>/R.java with one nested class per type, in sorted type order. Fields
     * come in the sorted order of names. Returns how many names the table lacked.
     */
    static int writeR(Path gen, String pkg, Set<String> names, Map<String, Sym> table) throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        int missing = 0;
        for (String key : names) {
            // Keys split at the first '/', so the type never contains one.
            String type = key.substring(0, key.indexOf('/')), name = key.substring(key.indexOf('/') + 1);
            Sym s = table.get(key);
            String decl;
            if (s != null) {
                // Array values are copied from the table with spaces added inside the braces.
                // Scalars are copied as written, in hex.
                decl = s.array ? "public static final int[] " + name + " = " + s.value.replace("{", "{ ").replace("}", " }") + ";"
                               : "public static final int " + name + " = " + s.value + ";";
            } else {
                missing++;
                // a name the library declared but the table lacks (e.g. only in a dropped -vNN folder):
                // keep the field so the library's bytecode links; 0 is "no resource"
                boolean array = type.equals("styleable") && !name.contains("_");
                decl = array ? "public static final int[] " + name + " = {};" : "public static final int " + name + " = 0;";
                placeholders.add(pkg + ".R." + type + "." + name);
            }
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add(decl);
            // The key uses the slash package form and R$type, so it matches the owner names read
            // from class file constant pools.
            written.put(pkg.replace('.', '/') + "/R$" + type + "." + name, s != null);
        }
        StringBuilder b = new StringBuilder("package " + pkg + ";\n\n/** Generated by AndroidRes.java from the aapt table. */\npublic final class R {\n    private R() {}\n");
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            b.append("    public static final class ").append(e.getKey()).append(" {\n        private ").append(e.getKey()).append("() {}\n");
            for (String d : e.getValue()) b.append("        ").append(d).append('\n');
            b.append("    }\n");
        }
        b.append("}\n");
        // Output path example: package androidx.core becomes gen/androidx/core/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, b.toString());
        return missing;
    }

    /**
     * res/values/public.xml (+ ids, + anim aliases) generated from the hand-kept R, so that aapt gives every
     * app resource the id that R already holds. aapt v1 insists that type 0x01 is attr, so an anim id
     * 0x7f01xxxx becomes an item of type attr with that id, whose value is a reference to the real anim.
     */
    static Path writePublicIds(Path appR, Path appRes) throws IOException {
        // The map is filled from every name attribute in values* files, keyed with '.' turned into
        // '_'. Example: "Theme.App" is stored under "Theme_App". The first occurrence wins.
        Map<String, String> names = new HashMap<>();   // R field name -> resource name (styles keep their dots)
        Pattern named = Pattern.compile("\\sname=\"([^\"]+)\"");
        for (Path p : tree(appRes)) {
            if (!p.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = named.matcher(Files.readString(p));
            while (m.find()) names.putIfAbsent(m.group(1).replace('.', '_'), m.group(1));
        }
        StringBuilder pub = new StringBuilder("<resources>\n"), ids = new StringBuilder("<resources>\n");
        String type = null;
        // Only lines of the form "public static int name = <decimal>;" count as fields, and each
        // one is assigned to the most recent "static final class" line. Other lines are ignored.
        Pattern cls = Pattern.compile("static final class (\\w+)"), fld = Pattern.compile("public static int (\\w+) = (-?\\d+);");
        for (String line : Files.readAllLines(appR)) {
            Matcher c = cls.matcher(line), f = fld.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            // Fields before any nested class line are skipped, because their type is unknown.
            if (!f.find() || type == null) continue;
            // res is the resource name. It falls back to the field name when no values file
            // declares a dotted form.
            String field = f.group(1), res = names.getOrDefault(field, field);
            int id = Integer.parseInt(f.group(2));
            // Example: anim field fade with id 0x7f010003 becomes an attr named fade whose value
            // is @anim/fade, declared public with id 0x7f010003.
            if (type.equals("anim") && (id >>> 16) == 0x7f01) {
                ids.append("  <item type=\"attr\" name=\"").append(res).append("\">@anim/").append(res).append("</item>\n");
                pub.append(String.format("  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n", res, id));
                continue;
            }
            // ids get an item declaration as well as a public line, so that each id exists as a
            // resource for its public declaration.
            if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(res).append("\"/>\n");
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, res, id));
        }
        Path dir = work.resolve("app-public/values");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(dir.resolve("ids.xml"), ids.append("</resources>\n").toString());
        // Returns the app-public folder, which main passes to aapt as an extra -S res folder.
        return dir.getParent();
    }

    /**
     * Parses the hand-kept R exactly as writePublicIds does. Each field's id is compared with the
     * compiled table, and one message is returned per field that is absent or different.
     */
    static List<String> checkAppR(Path appR, Map<String, Sym> table) throws IOException {
        List<String> bad = new ArrayList<>();
        String type = null;
        Pattern cls = Pattern.compile("static final class (\\w+)"), fld = Pattern.compile("public static int (\\w+) = (-?\\d+);");
        int checked = 0;
        for (String line : Files.readAllLines(appR)) {
            Matcher c = cls.matcher(line), f = fld.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find() && type != null) {
                checked++;
                int want = Integer.parseInt(f.group(2));
                // aapt v1 pins type 0x01 to attr, so anim ids 0x7f01xxxx live as alias items of type attr
                String key = (type.equals("anim") && (want >>> 16) == 0x7f01 ? "attr/" : type + "/") + f.group(1);
                Sym s = table.get(key);
                if (s == null) bad.add(type + "/" + f.group(1) + " is not in the table");
                else if ((int) Long.parseLong(s.value.substring(2), 16) != want)
                    bad.add(String.format("%s/%s: R has 0x%08x, table has %s", type, f.group(1), want, s.value));
            }
        }
        System.out.println("[android-res] hand-kept R: " + checked + " fields checked against the table");
        return bad;
    }

    /** Scans the constant pools of the unpacked library classes for getstatic/putstatic on some R$type. */
    static List<String> checkLibraryRefs(Path classes, Path appR) throws IOException {
        String appPkg = null;
        // References to the app's own R classes are skipped below, because checkAppR covers them.
        Matcher pm = Pattern.compile("^package ([\\w.]+);", Pattern.MULTILINE).matcher(Files.readString(appR));
        if (pm.find()) appPkg = pm.group(1).replace('.', '/') + "/R$";
        Set<String> out = new TreeSet<>();
        int refs = 0;
        for (Path f : tree(classes)) {
            if (!f.toString().endsWith(".class")) continue;
            String self = classes.relativize(f).toString().replace(File.separatorChar, '/');
            // The generated R classes themselves are skipped, and so is any class named R or
            // R$something.
            if (self.matches(".*/R(\\$\\w+)?\\.class")) continue;
            for (String ref : rFieldRefs(Files.readAllBytes(f))) {
                if (appPkg != null && ref.startsWith(appPkg)) continue;
                refs++;
                // No entry means no writeR call produced the field, so loading would fail. false
                // means a placeholder holding 0.
                Boolean real = written.get(ref);
                if (real == null) out.add("missing " + ref + " (read by " + self + ")");
                else if (!real) out.add("placeholder " + ref + " is read by " + self + " (its value is 0)");
            }
        }
        System.out.println("[android-res] " + refs + " R field reads in library classes checked");
        return new ArrayList<>(out);
    }

    /**
     * Returns owner.name for every field reference whose owner class name ends in /R$type, read
     * straight from the class file's constant pool.
     */
    static List<String> rFieldRefs(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        // Skips the magic number and the minor and major versions. The constant pool count comes
        // next, and entries are numbered 1 to count - 1.
        in.skipBytes(8);
        int n = in.readUnsignedShort();
        String[] utf = new String[n];
        int[] classIdx = new int[n], ntNameIdx = new int[n], ntDescIdx = new int[n];
        List<int[]> fieldrefs = new ArrayList<>();
        for (int i = 1; i < n; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                // readUTF reads a 2-byte length followed by modified UTF-8, which is the same
                // layout as a class file Utf8 constant.
                case 1: utf[i] = in.readUTF(); break;
                case 7: classIdx[i] = in.readUnsignedShort(); break;
                // A Fieldref holds a class index and a name-and-type index. They are resolved
                // after the loop, because they may point to later entries.
                case 9: fieldrefs.add(new int[]{in.readUnsignedShort(), in.readUnsignedShort()}); break;
                case 12: ntNameIdx[i] = in.readUnsignedShort(); ntDescIdx[i] = in.readUnsignedShort(); break;
                case 3: case 4: case 10: case 11: case 17: case 18: in.skipBytes(4); break;
                // Long and double constants occupy two pool slots, so the index skips one.
                case 5: case 6: in.skipBytes(8); i++; break;
                case 8: case 16: case 19: case 20: in.skipBytes(2); break;
                case 15: in.skipBytes(3); break;
                // An unknown tag has an unknown length, so the rest of the pool cannot be read.
                default: throw new IOException("constant pool tag " + tag);
            }
        }
        List<String> refs = new ArrayList<>();
        for (int[] fr : fieldrefs) {
            String owner = utf[classIdx[fr[0]]];
            // The owner is an internal name such as androidx/core/R$attr, so a result looks like
            // androidx/core/R$attr.lStar.
            if (owner != null && owner.matches(".*/R\\$\\w+")) refs.add(owner + "." + utf[ntNameIdx[fr[1]]]);
        }
        return refs;
    }

    // --- helpers
    static void run(List<String> cmd, Path log) throws Exception {
        // stdout and stderr both go to the log file, which run reads back once the process exits.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        int rc = p.waitFor();
        List<String> lines = Files.readAllLines(log).stream()
                .filter(l -> !l.isBlank() && !l.contains("ResourceType W")).collect(Collectors.toList());
        if (rc != 0) {
            lines.stream().limit(60).forEach(System.err::println);
            throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed (exit " + rc + "), see " + log);
        }
    }

    /**
     * Recursive, filtered by name suffix only, and sorted. A missing folder gives an empty list.
     */
    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static List<Path> tree(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // Only regular files, sorted, so callers and the stamp see a stable order.
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parent folders, which Files.delete
            // requires.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static String digest(List<Path> files) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Path f : files) {
            md.update(f.toString().getBytes(StandardCharsets.UTF_8));
            // A missing file still contributes its path, so its later appearance changes the
            // digest.
            if (Files.exists(f)) {
                md.update(Long.toString(Files.size(f)).getBytes());
                md.update(Long.toString(Files.getLastModifiedTime(f).toMillis()).getBytes());
            }
        }
        // HexFormat needs Java 17 or later.
        return HexFormat.of().formatHex(md.digest());
    }
}
