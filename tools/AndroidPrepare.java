import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Android resources and AAR classes for a Maven build, with Debian's aapt (v1).
 * Run by exec-maven-plugin in generate-sources as {@code java tools/AndroidPrepare.java key=value...}.
 *
 * <ol>
 *   <li>Unzips each AAR (Maven's order) to work/aar/NNN-name; its classes.jar and libs/*.jar go to
 *       target/classes (test-scope AARs: target/test-classes).
 *   <li>Copies the app's and each library's res/ to work/res/, rewriting what only aapt2 knows:
 *       {@code <id>}, {@code <macro>}/{@code @macro/}, {@code <dimen>30%</dimen>}, android: attrs
 *       given a format in a declare-styleable, and {@code @id/x} used before {@code @+id/x}.
 *       (Inline {@code <aapt:attr>} blocks this aapt handles itself.)
 *   <li>Builds work/framework-supplement.apk: every public android resource of android-all (the
 *       Robolectric SDK) that Debian's framework-res.apk (API 29) lacks or numbers differently,
 *       with android-all's IDs, so that library resources for newer APIs link with the right IDs.
 *   <li>Runs aapt once: R.java for the app package and the binary resource APK for Robolectric. Each
 *       library package with symbols (non-empty R.txt) gets an R class too: by default only its R.txt
 *       symbols with the app's IDs (libraryR=symbols); with libraryR=full aapt writes them all
 *       (--extra-packages), much bigger and slower to compile.
 *   <li>Writes com/android/tools/test_config.properties (read by Robolectric) to target/test-classes.
 * </ol>
 */
public class AndroidPrepare {
  static final Map<String, String> opt = new LinkedHashMap<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    Path work = path("work");
    Path gen = path("gen");
    Path apk = path("apk");
    Path classes = path("classes");
    Path testClasses = path("testClasses");
    Path manifest = path("manifest");
    Path framework = path("framework");
    String aapt = opt.getOrDefault("aapt", "aapt");
    List<Path> mainAars = pathList("aarsMain");
    List<Path> testAars = pathList("aarsTest");
    Path testConfig = testClasses.resolve("com/android/tools/test_config.properties");

    if (!Files.isRegularFile(framework)) {
      fail(framework + " is missing: apt-get install aapt android-framework-res");
    }
    String stamp = stamp(mainAars, testAars);
    Path stampFile = work.resolve("stamp.txt");
    Path marker = work.resolve("first-class.txt");
    if (Files.isRegularFile(stampFile) && Files.readString(stampFile).equals(stamp)
        && Files.isDirectory(gen) && Files.isRegularFile(apk) && Files.isRegularFile(testConfig)
        && Files.isRegularFile(marker) && Files.exists(Paths.get(Files.readString(marker)))) {
      System.out.println("[android] up to date");
      return;
    }
    deleteTree(work.resolve("aar"));
    deleteTree(work.resolve("res"));
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(apk.getParent());

    // 1. AARs
    List<Path> libRes = new ArrayList<>();
    List<Path> assets = new ArrayList<>();
    TreeSet<String> packages = new TreeSet<>();
    Map<String, List<Path>> symbolFiles = new TreeMap<>();   // library package -> its R.txt files
    String firstClass = null;
    int n = 0;
    for (boolean main : new boolean[] {true, false}) {
      for (Path aar : main ? mainAars : testAars) {
        Path dir = work.resolve(String.format("aar/%03d-%s", ++n, aar.getFileName().toString().replaceAll("\\.aar$", "")));
        String first = unpackAar(aar, dir, main ? classes : testClasses);
        if (firstClass == null) firstClass = first;
        if (!main) continue;
        if (nonEmptyDir(dir.resolve("res"))) libRes.add(dir.resolve("res"));
        if (nonEmptyDir(dir.resolve("assets"))) assets.add(dir.resolve("assets"));
        Path rtxt = dir.resolve("R.txt");
        String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
        if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0 && pkg != null && !pkg.equals(opt.get("package"))) {
          packages.add(pkg);
          symbolFiles.computeIfAbsent(pkg, k -> new ArrayList<>()).add(rtxt);
        }
      }
    }
    Files.createDirectories(work);
    Files.writeString(marker, firstClass == null ? stampFile.toString() : firstClass);

    // 2. res/ that aapt v1 can read
    List<Path> resDirs = new ArrayList<>();
    Path appRes = path("res");
    if (nonEmptyDir(appRes)) resDirs.add(copyTree(appRes, work.resolve("res/000-app")));
    for (Path r : libRes) resDirs.add(copyTree(r, work.resolve("res").resolve(r.getParent().getFileName())));
    Map<String, String> macros = new TreeMap<>();
    TreeSet<String> ids = new TreeSet<>();
    for (Path r : resDirs) fixResDir(r, macros);
    for (Path r : resDirs) {
      for (Path f : xmlFiles(r)) {
        String s = Files.readString(f);
        if (s.contains("@macro/")) s = expandMacros(s, macros, f);
        Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(s);
        while (m.find()) ids.add(m.group(1));
        Files.writeString(f, s);
      }
    }
    // Every @+id declared up front: aapt v1 rejects @id/x that comes before @+id/x in a file.
    Path idsDir = work.resolve("res/999-ids");
    Files.createDirectories(idsDir.resolve("values"));
    Files.writeString(idsDir.resolve("values/ids.xml"), "<resources>\n"
        + ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining())
        + "</resources>\n");
    resDirs.add(idsDir);

    // 3. framework resources newer than Debian's framework-res.apk
    Path supplement = frameworkSupplement(work, framework, path("androidAll"), aapt);

    // 4. aapt
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", supplement.toString(), "-I", framework.toString()));
    for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
    Path appAssets = path("assets");
    if (nonEmptyDir(appAssets)) cmd.addAll(List.of("-A", appAssets.toString()));
    for (Path a : assets) cmd.addAll(List.of("-A", a.toString()));
    cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", work.toString()));
    // libraryR=full: aapt writes every library R with all symbols (--extra-packages), as old Ant builds did;
    // libraryR=symbols (default): each library R holds only the symbols in its own R.txt, with the app's IDs.
    boolean full = opt.getOrDefault("libraryR", "symbols").equals("full");
    if (full && !packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
    // the app's own second R package (extraPackages=a.b:c.d) gets the app's whole R
    if (!opt.getOrDefault("extraPackages", "").isEmpty()) cmd.addAll(List.of("--extra-packages", opt.get("extraPackages")));
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    run(cmd, work.resolve("aapt.log"));
    if (!full) writeLibraryRClasses(work.resolve("R.txt"), symbolFiles, gen);

    // 5. Robolectric's build-system properties
    Files.createDirectories(testConfig.getParent());
    Files.writeString(testConfig, "android_merged_manifest=" + manifest + "\n"
        + "android_resource_apk=" + apk + "\n"
        + "android_custom_package=" + opt.get("package") + "\n");
    Files.writeString(stampFile, stamp);
    System.out.printf("[android] %d AARs, %d res dirs, R for %s + %d library packages, %s%n",
        n, resDirs.size(), opt.get("package"), packages.size(), apk);
  }

  // ---------------------------------------------------------------- AARs

  /** Unzips an AAR; classes.jar and libs/*.jar go into classesDir. Returns one extracted class file. */
  static String unpackAar(Path aar, Path dir, Path classesDir) throws IOException {
    String first = null;
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry e : java.util.Collections.list(zip.entries())) {
        if (e.isDirectory()) continue;
        String name = e.getName();
        try (InputStream in = zip.getInputStream(e)) {
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
            String f = unjar(in, classesDir);
            if (first == null) first = f;
          } else {
            write(in, safe(dir, name));
          }
        }
      }
    }
    return first;
  }

  static String unjar(InputStream jar, Path dest) throws IOException {
    String first = null;
    ZipInputStream zin = new ZipInputStream(jar);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/")
          || n.endsWith("module-info.class") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
      Path out = safe(dest, n);
      write(zin, out);
      if (first == null && n.endsWith(".class")) first = out.toString();
    }
    return first;
  }

  static String manifestPackage(Path manifest) throws IOException {
    if (!Files.isRegularFile(manifest)) return null;
    Matcher m = Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
        .matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  // ---------------------------------------------------------------- res/ for aapt v1

  static void fixResDir(Path res, Map<String, String> macros) throws Exception {
    for (Path f : xmlFiles(res)) {
      if (f.getParent().getFileName().toString().startsWith("values")) fixValues(f, macros);
    }
  }

  static void fixValues(Path file, Map<String, String> macros) throws Exception {
    Document doc = parse(file);
    Element root = doc.getDocumentElement();
    boolean changed = false;
    for (Element el : children(root)) {
      String tag = el.getTagName();
      if (tag.equals("id")) {                         // <id name="x"/>   -> <item type="id" name="x"/>
        Element item = doc.createElement("item");
        item.setAttribute("type", "id");
        item.setAttribute("name", el.getAttribute("name"));
        root.replaceChild(item, el);
        changed = true;
      } else if (tag.equals("macro")) {               // <macro name="m">v</macro> -> expanded where used
        macros.put(el.getAttribute("name"), el.getTextContent().trim());
        root.removeChild(el);
        changed = true;
      } else if (tag.equals("dimen") && el.getTextContent().trim().endsWith("%")) {
        Element item = doc.createElement("item");     // <dimen>30%</dimen> -> fraction-typed dimen item
        item.setAttribute("type", "dimen");
        item.setAttribute("format", "fraction");
        item.setAttribute("name", el.getAttribute("name"));
        item.setTextContent(el.getTextContent().trim());
        root.replaceChild(item, el);
        changed = true;
      } else if (tag.equals("declare-styleable")) {
        for (Element attr : children(el)) {           // <attr name="android:alpha" format="float"/> in a styleable:
          if (attr.getTagName().equals("attr") && attr.getAttribute("name").startsWith("android:")
              && (attr.hasAttribute("format") || attr.hasChildNodes())) {
            attr.removeAttribute("format");           // aapt v1 takes it as a 2nd definition of android:alpha
            while (attr.hasChildNodes()) attr.removeChild(attr.getFirstChild());
            changed = true;
          }
        }
      }
    }
    if (changed) save(doc, file);
  }

  static String expandMacros(String s, Map<String, String> macros, Path file) {
    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String v = "@macro/" + m.group(1);
      for (int depth = 0; v.startsWith("@macro/") && depth < 20; depth++) {
        String next = macros.get(v.substring(7));
        if (next == null) fail("undefined " + v + " in " + file);
        v = next;
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(v.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  // ---------------------------------------------------------------- library R classes

  /** R.java for each library package: the symbols of its R.txt, with the values aapt gave the app. */
  static void writeLibraryRClasses(Path appSymbols, Map<String, List<Path>> libs, Path gen) throws IOException {
    Map<String, String> values = new LinkedHashMap<>();   // "int attr foo" -> "0x7f010000"
    for (String line : Files.readAllLines(appSymbols)) {
      String[] p = line.split(" ", 4);
      if (p.length == 4) values.put(p[0] + " " + p[1] + " " + p[2], p[3]);
    }
    List<String> missing = new ArrayList<>();
    for (Map.Entry<String, List<Path>> lib : libs.entrySet()) {
      Map<String, TreeMap<String, String>> byType = new TreeMap<>();   // type -> "int foo" -> value
      for (Path rtxt : lib.getValue()) {
        for (String line : Files.readAllLines(rtxt)) {
          String[] p = line.split(" ", 4);
          if (p.length < 3) continue;
          String key = p[0] + " " + p[1] + " " + p[2];
          String v = values.get(key);
          if (v == null) {   // a symbol of an older version of another library (R.txt of transitive R): none now
            missing.add(lib.getKey() + ": " + key);
            continue;
          }
          byType.computeIfAbsent(p[1], t -> new TreeMap<>()).put(p[0] + " " + p[2], v);
        }
      }
      StringBuilder sb = new StringBuilder("/* Generated by tools/AndroidPrepare.java from R.txt. Do not edit. */\n");
      sb.append("package ").append(lib.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
      byType.forEach((type, fields) -> {
        sb.append("  public static final class ").append(type).append(" {\n    private ").append(type).append("() {}\n");
        fields.forEach((f, v) -> {
          String[] kn = f.split(" ");
          sb.append("    public static final ").append(kn[0]).append(' ').append(kn[1]).append(" = ")
              .append(v).append(";\n");
        });
        sb.append("  }\n");
      });
      sb.append("}\n");
      Path out = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, sb.toString());
    }
    if (!missing.isEmpty()) {
      Files.write(gen.getParent().resolve("r-symbols-not-found.txt"), missing);
      System.out.println("[android] " + missing.size() + " R.txt symbols have no resource now (see r-symbols-not-found.txt)");
    }
  }

  // ---------------------------------------------------------------- framework supplement

  static final String[] TYPES = {"anim", "animator", "array", "attr", "bool", "color", "dimen", "drawable",
      "fraction", "id", "integer", "interpolator", "layout", "menu", "mipmap", "plurals", "raw", "string",
      "style", "transition", "xml"};

  /**
   * An "android" package (id 0x01) with each public resource of android-all that framework-res.apk lacks,
   * or has under another ID, numbered as in android-all. Given to aapt first (-I), beside framework-res.apk.
   */
  static Path frameworkSupplement(Path work, Path framework, Path androidAll, String aapt) throws Exception {
    Path out = work.resolve("framework-supplement.apk");
    Path keyFile = work.resolve("framework-supplement.key");
    String key = androidAll + "|" + Files.size(androidAll) + "|" + framework + "|" + Files.size(framework);
    if (Files.isRegularFile(out) && Files.isRegularFile(keyFile) && Files.readString(keyFile).equals(key)) return out;

    Map<String, Integer> old = new TreeMap<>();       // "type/name" -> id in framework-res.apk
    String dump = run(List.of(aapt, "dump", "resources", framework.toString()), null);
    Matcher m = Pattern.compile("spec resource 0x([0-9a-f]{8}) android:(\\w+)/([^:\\s]+):").matcher(dump);
    while (m.find()) old.put(m.group(2) + "/" + m.group(3), Integer.parseUnsignedInt(m.group(1), 16));
    Map<String, String> styleNames = new TreeMap<>();  // R field Theme_Material_Light -> style Theme.Material.Light
    old.keySet().forEach(k -> { if (k.startsWith("style/")) styleNames.put(k.substring(6).replace('.', '_'), k.substring(6)); });

    Map<String, Integer> wanted = new TreeMap<>();    // "type/name" -> id in android-all
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
      for (String type : TYPES) {
        Class<?> c;
        try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
        for (Field f : c.getFields()) {
          if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
          String name = f.getName();
          if (type.equals("style")) name = styleNames.getOrDefault(name, name.replace('_', '.'));
          wanted.put(type + "/" + name, f.getInt(null));
        }
      }
    }
    StringBuilder values = new StringBuilder("<resources>\n");
    StringBuilder pub = new StringBuilder("<resources>\n");
    Map<String, Integer> maxId = new TreeMap<>();
    old.forEach((k, v) -> maxId.merge(k.substring(0, k.indexOf('/')), v, Math::max));
    Map<String, Integer> typeIds = new TreeMap<>();   // attr -> 0x01, style -> 0x03, ...
    old.forEach((k, v) -> typeIds.put(k.substring(0, k.indexOf('/')), (v >> 16) & 0xff));
    TreeSet<String> usedTypes = new TreeSet<>();
    int count = 0;
    for (Map.Entry<String, Integer> e : wanted.entrySet()) {
      if (e.getValue().equals(old.get(e.getKey()))) continue;
      String type = e.getKey().substring(0, e.getKey().indexOf('/'));
      // flagged (staging) APIs get IDs of another type code at run time, e.g. 0x01b70000: leave them out
      if (typeIds.containsKey(type) && ((e.getValue() >> 16) & 0xff) != typeIds.get(type)) continue;
      String name = e.getKey().substring(type.length() + 1);
      values.append("  ").append(placeholder(type, name)).append('\n');
      pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
      maxId.merge(type, e.getValue(), Math::max);
      usedTypes.add(type);
      count++;
    }
    // One entry past the end of each type used, so that the supplement's entry counts are not smaller
    // than framework-res.apk's (aapt looks IDs up in the first package of the group).
    for (String type : usedTypes) {
      values.append("  ").append(placeholder(type, "zz_end_" + type)).append('\n');
      pub.append(String.format("  <public type=\"%s\" name=\"zz_end_%s\" id=\"0x%08x\"/>%n", type, type, maxId.get(type) + 1));
    }
    Path src = work.resolve("framework-supplement");
    deleteTree(src);
    Files.createDirectories(src.resolve("res/values"));
    Files.writeString(src.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Files.writeString(src.resolve("res/values/values.xml"), values.append("</resources>\n").toString());
    Files.writeString(src.resolve("res/values/public.xml"), pub.append("</resources>\n").toString());
    run(List.of(aapt, "package", "-f", "-x", "-M", src.resolve("AndroidManifest.xml").toString(),
        "-S", src.resolve("res").toString(), "-F", out.toString()), work.resolve("framework-supplement.log"));
    Files.writeString(keyFile, key);
    System.out.println("[android] framework supplement: " + count + " resources from " + androidAll.getFileName());
    return out;
  }

  static String placeholder(String type, String name) {
    switch (type) {
      case "attr": return "<attr name=\"" + name + "\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>";
      case "color": return "<color name=\"" + name + "\">#ff000000</color>";
      case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
      case "string": return "<string name=\"" + name + "\">" + name + "</string>";
      case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
      case "bool": return "<bool name=\"" + name + "\">false</bool>";
      case "integer": return "<integer name=\"" + name + "\">0</integer>";
      case "style": return "<style name=\"" + name + "\" parent=\"\"/>";
      case "array": return "<array name=\"" + name + "\"/>";
      case "plurals": return "<plurals name=\"" + name + "\"><item quantity=\"other\">" + name + "</item></plurals>";
      case "fraction": return "<item type=\"fraction\" name=\"" + name + "\">0%</item>";
      default: return "<item type=\"" + type + "\" name=\"" + name + "\">#00000000</item>";
    }
  }

  // ---------------------------------------------------------------- helpers

  static Path path(String key) {
    String v = opt.get(key);
    if (v == null) fail("missing argument " + key + "=...");
    return Paths.get(v).toAbsolutePath().normalize();
  }

  static List<Path> pathList(String key) {
    String v = opt.getOrDefault(key, "");
    if (v.startsWith("${")) v = "";                   // build-classpath found none: property unset
    return Stream.of(v.split(java.io.File.pathSeparator)).filter(s -> !s.isBlank()).map(Paths::get).collect(Collectors.toList());
  }

  static String stamp(List<Path> mainAars, List<Path> testAars) throws IOException {
    StringBuilder sb = new StringBuilder();
    opt.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
    for (String key : new String[] {"res", "assets", "manifest", "framework", "self"}) {
      Path p = opt.containsKey(key) ? path(key) : null;
      if (p == null || !Files.exists(p)) continue;
      try (Stream<Path> s = Files.walk(p)) {
        for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
          sb.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
        }
      }
    }
    for (Path a : mainAars) sb.append(a).append(' ').append(Files.size(a)).append('\n');
    for (Path a : testAars) sb.append(a).append(' ').append(Files.size(a)).append('\n');
    return sb.toString();
  }

  static String run(List<String> cmd, Path log) throws IOException, InterruptedException {
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      fail("cannot run " + cmd.get(0) + " (" + e.getMessage() + "): apt-get install aapt android-framework-res");
      throw e;
    }
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    p.getInputStream().transferTo(buf);
    int rc = p.waitFor();
    String out = buf.toString(StandardCharsets.UTF_8);
    if (log != null) Files.writeString(log, out);
    if (rc != 0) {
      // aapt repeats harmless "ResourceType W" lines about the two android packages: show the rest
      String errors = out.lines().filter(l -> !l.startsWith("ResourceType W") && !l.isBlank()).collect(Collectors.joining("\n"));
      fail(String.join(" ", cmd) + "\nexited " + rc + ":\n" + errors);
    }
    return out;
  }

  static List<Path> xmlFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(f -> Files.isRegularFile(f) && f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
    }
  }

  static List<Element> children(Element el) {
    List<Element> out = new ArrayList<>();
    for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) out.add((Element) c);
    return out;
  }

  static Document parse(Path file) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setExpandEntityReferences(false);
    DocumentBuilder b = f.newDocumentBuilder();
    b.setErrorHandler(null);
    return b.parse(file.toFile());
  }

  static void save(Document doc, Path file) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    try (OutputStream out = Files.newOutputStream(file)) {
      t.transform(new DOMSource(doc), new StreamResult(out));
    }
  }

  static Path safe(Path dir, String entry) throws IOException {
    Path p = dir.resolve(entry).normalize();
    if (!p.startsWith(dir)) throw new IOException("bad zip entry " + entry);
    return p;
  }

  static void write(InputStream in, Path out) throws IOException {
    Files.createDirectories(out.getParent());
    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
  }

  static boolean nonEmptyDir(Path d) throws IOException {
    if (!Files.isDirectory(d)) return false;
    try (Stream<Path> s = Files.list(d)) { return s.findAny().isPresent(); }
  }

  static Path copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : s.collect(Collectors.toList())) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t);
        else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return to;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }

  static void fail(String msg) {
    System.err.println("[android] ERROR: " + msg);
    System.exit(1);
  }
}
