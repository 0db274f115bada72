/*
 * Runs small maps in a child JVM through run(), which prefixes an import of com.valralia.api.*,
 * asserts a zero exit code and returns the output whose lines each test compares. The URL codecs,
 * the wildcard filter and the zip class loader are exercised this way. URLDecoder's command line
 * and MethodSig are tested directly.
 */
package com.valralia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valralia.MapRun;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The small api classes maps call directly: the URL codecs, the wildcard file filter, the zip class
 * loader; and MethodSig, which MethodLogger uses.
 */
public class MapUtilitiesTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Loaded from an archive by ZipClassLoader in the child JVM, whose class path lacks it. */
  public static class Hello
  {
    public String toString()
    {
      return "hello from archive";
    }
  }

  MapRun run(String script, String... args) throws Exception
  {
    File mp = MapRun.map(tmp.newFolder(), "import com.valralia.api.*;\n" + script);
    String[] all = new String[args.length + 2];
    all[0] = "-mp";
    all[1] = mp.getPath();
    System.arraycopy(args, 0, all, 2, args.length);
    // The folder named inst can be made once per test, so run is called only once in each.
    MapRun r = MapRun.js(tmp.newFolder("inst"), all);
    assertEquals(r.toString(), 0, r.rc);
    return r;
  }

  @Test
  public void urlCodecsInAMap() throws Exception
  {
    // The expected UTF8 result writes the space as +, escapes /, + and % and encodes é as %c3%a9
    // in lower-case hex; under ISO-8859-1 é becomes the single %e9. Both decoders must reverse
    // both encodings.
    MapRun r = run("u = URLEncoder.encode('a b/\u00e9+%', 'UTF8');\n"
      + "l = URLEncoder.encode('a b/\u00e9', 'ISO-8859-1');\n"
      + "prt('utf8 ' + u + ' ' + URLDecoder.decode(u, 'UTF8').equals('a b/\u00e9+%')"
      + " + ' ' + com.valralia.JSInterp.URLDecoder.decode(u, 'UTF8').equals('a b/\u00e9+%'));\n"
      + "prt('latin1 ' + l + ' ' + URLDecoder.decode(l, 'ISO-8859-1').equals('a b/\u00e9')"
      + " + ' ' + com.valralia.JSInterp.URLDecoder.decode(l, 'ISO-8859-1').equals('a b/\u00e9'));\n"
      + "prt('upper ' + URLDecoder.decode('%C3%A9', 'UTF8').equals('\u00e9') + ' tail ' + URLDecoder.decode('x%41', 'UTF8')"
      + " + ' cut ' + URLDecoder.decode('x%4', 'UTF8'));\n"
      + "prt('unknown ' + URLEncoder.encode('a\u00e9', 'NOPE').equals('a\u00e9') + ' ' + URLDecoder.decode('a%41', 'NOPE'));\n",
      tmp.newFolder("work").getPath());
    r.assertLines("utf8 a+b%2f%c3%a9%2b%25 true true", "latin1 a+b%2f%e9 true true", "upper true tail xA cut x",
      "unknown true a%41");
  }

  @Test
  public void urlDecoderCommandLine() throws Exception
  {
    // Each argument prints as "input -> decoded"; a bad escape prints its exception and the
    // remaining arguments are still decoded, with exit code 0.
    MapRun r = MapRun.java(tmp.newFolder("inst"), List.of(), "com.valralia.api.URLDecoder", null,
      "a+b%2f%41", "%zz", "c");
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("a+b%2f%41 -> a b/A", "java.lang.NumberFormatException: For input string: \"zz\" under radix 16",
      "c -> c");
  }

  @Test
  public void wildcardFilterListsFiles() throws Exception
  {
    File work = tmp.newFolder("work");
    // Names differing only in case, in a trailing suffix or in length, to test case handling and
    // whole-name matching.
    for (String name : new String[] {"a.txt", "B.TXT", "a.txt.bak", "data1", "Data2", "dat", "x"})
      new File(work, name).createNewFile();
    MapRun r = run("d = new java.io.File(com.valralia.JSInterp.JS.argv[1]);\n"
      + "function show(p, cs) {\n"
      + "  l = d.list(new WildcardFilenameFilter(p, cs));\n"
      + "  java.util.Arrays.sort(l);\n"
      + "  s = p + ' ' + cs + ':';\n"
      + "  for (i = 0; i < l.length; i++) s = s + ' ' + l[i];\n"
      + "  prt(s);\n"
      + "}\n"
      + "show('*.TXT', false); show('*.TXT', true); show('da?a*', true); show('da?a*', false); show('?', false);\n",
      work.getPath());
    // *.TXT case-sensitively finds only B.TXT and never a.txt.bak, since the pattern must cover
    // the whole name; ? stands for exactly one character, so dat and the one-letter x are
    // separated.
    r.assertLines("*.TXT false: B.TXT a.txt", "*.TXT true: B.TXT", "da?a* true: data1", "da?a* false: Data2 data1",
      "? false: x");
  }

  @Test
  public void zipClassLoaderLoadsClassAndResource() throws Exception
  {
    String entry = Hello.class.getName().replace('.', '/') + ".class";
    byte[] b;
    try (InputStream in = Hello.class.getClassLoader().getResourceAsStream(entry))
    {
      b = in.readAllBytes();
    }
    // ISO-8859-1 maps each byte to the char of the same value, which lets the class bytes go into
    // the archive as a String entry.
    File mzp = MapRun.mzp(new File(tmp.newFolder(), "com.acme.lib.mzp"), "W\tPackagecom.acme.lib\n",
      entry, new String(b, StandardCharsets.ISO_8859_1), "r.1.properties", "k=v\n");
    // The second loadClass must return the same Class object; a missing resource gives null and an
    // unknown class a ClassNotFoundException.
    MapRun r = run("zl = new ZipClassLoader();\n"
      + "zl.addArchive(new java.util.zip.ZipFile(com.valralia.JSInterp.JS.argv[2]));\n"
      + "c = zl.loadClass('" + Hello.class.getName() + "');\n"
      + "prt('class ' + c.newInstance() + ' ' + (zl.loadClass('" + Hello.class.getName() + "') == c));\n"
      + "in = new java.io.BufferedReader(new java.io.InputStreamReader(zl.getResourceAsStream('r.1.properties')));\n"
      + "prt('resource ' + in.readLine() + ' missing ' + (zl.getResourceAsStream('none.properties') == null));\n"
      + "try { zl.loadClass('demo.None'); } catch (e) { prt('caught ' + e); }\n",
      tmp.newFolder("work").getPath(), mzp.getPath());
    r.assertLines("class hello from archive true", "resource k=v missing true",
      "caught java.lang.ClassNotFoundException: demo.None");
  }

  @Test
  public void methodSigParsesAndMatches()
  {
    // Every primitive type plus an array type, whose name appears in the JVM form
    // [Ljava.lang.String; in the signature text.
    Class[] all = {Boolean.TYPE, Character.TYPE, Byte.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE,
      Double.TYPE, String[].class};
    MethodSig sig = new MethodSig(String.class, "m", all);
    String text = "java.lang.String.m(boolean,char,byte,short,int,long,float,double,[Ljava.lang.String;)";
    assertEquals(text, sig.toString());
    assertTrue(sig.match(text));
    assertEquals(text, MethodSig.parse(text).toString());
    assertFalse(sig.match("java.lang.String.m(boolean)"));
    // Matching needs the class prefix, and null parameter types match empty parentheses.
    assertFalse(sig.match("m(boolean,char,byte,short,int,long,float,double,[Ljava.lang.String;)"));
    assertTrue(new MethodSig(java.io.File.class, "list", null).match("java.io.File.list()"));
    // An unknown type name such as x is kept as written.
    assertEquals("list(x)", MethodSig.parse("list(x)").toString());
    // A class name alone (a deprecated class) parses to no method and matches nothing.
    assertFalse(sig.match("java.lang.String"));
  }
}
