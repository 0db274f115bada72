package com.valralia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes map archives and runs the program from the built jar in a child JVM, as a
 * user does.
 */
public class MapRun
{
  /**
   * Resolved against the working folder when the class loads, so tests run from the project root
   * with the jar and native library built into target.
   */
  public static final File JAR = new File("target/jsinterp.jar").getAbsoluteFile();
  public static final File NATIVE = new File("target/native").getAbsoluteFile();

  public final int rc;
  public final String out;

  MapRun(int rc, String out)
  {
    this.rc = rc;
    this.out = out;
  }

  /** Writes a .mzp: control/toc, then name/content pairs. */
  public static File mzp(File file, String toc, String... entries) throws Exception
  {
    file.getParentFile().mkdirs();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file)))
    {
      z.putNextEntry(new ZipEntry("control/toc"));
      z.write(toc.getBytes(StandardCharsets.UTF_8));
      for (int i = 0; i < entries.length; i += 2)
      {
        z.putNextEntry(new ZipEntry(entries[i]));
        // ISO-8859-1 writes each char as one byte, so content must already be one char per byte
        // (see utf8 and classBytes); chars above 0xFF do not survive.
        z.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return file;
  }

  /** An archive whose primary map is the given script (package com.acme.demo). */
  public static File map(File dir, String script) throws Exception
  {
    return mzp(new File(dir, "com.acme.demo.mzp"), "W\tPackagecom.acme.demo\nM\t__PrimaryMap__.mcm\n",
      "__PrimaryMap__.mcm", utf8(script));
  }

  /** A string whose chars are the UTF-8 bytes of s, as mzp() writes them. */
  public static String utf8(String s)
  {
    // Example: "é" becomes the two chars "Ã©", which mzp writes as the bytes C3 A9.
    return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
  }

  public static File write(File file, String text) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Runs java [jvmArgs] -cp jar mainClass args with the install folder inst and the given stdin. */
  public static MapRun java(File inst, List<String> jvmArgs, String mainClass, String stdin, String... args)
    throws Exception
  {
    return java(Map.of(), inst, jvmArgs, mainClass, stdin, args);
  }

  /** As above, with these variables added to the child's environment. */
  public static MapRun java(Map<String, String> env, File inst, List<String> jvmArgs, String mainClass,
    String stdin, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-Dmotive.installpath=" + inst.getAbsolutePath());
    cmd.add("-Djava.library.path=" + NATIVE.getPath());
    cmd.addAll(jvmArgs);
    cmd.add("-cp");
    cmd.add(JAR.getPath());
    cmd.add(mainClass);
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    // Added entries replace inherited ones of the same name, such as PATH.
    pb.environment().putAll(env);
    Process p = pb.start();
    // stdin is closed even when null, so a child that reads it sees end of input instead of
    // waiting.
    try (OutputStream in = p.getOutputStream())
    {
      if (stdin != null)
        in.write(stdin.getBytes(StandardCharsets.UTF_8));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Drained on its own thread so a child that fills the pipe cannot block while waitFor runs.
    Thread reader = new Thread(() -> {
      try (InputStream is = p.getInputStream())
      {
        is.transferTo(out);
      }
      catch (Exception e)
      {
      }
    });
    reader.start();
    if (!p.waitFor(120, TimeUnit.SECONDS))
      p.destroyForcibly();
    // Waits at most 5 seconds more for the rest of the output.
    reader.join(5000);
    return new MapRun(p.exitValue(), out.toString(StandardCharsets.UTF_8));
  }

  /** Runs the interpreter: java ... com.valralia.JSInterp.JS args. */
  public static MapRun js(File inst, String... args) throws Exception
  {
    return java(inst, List.of(), "com.valralia.JSInterp.JS", null, args);
  }

  /** Fails unless the output holds each line whole, in the given order. */
  public void assertLines(String... lines)
  {
    int at = 0;
    for (String line : lines)
    {
      // The leading "\n" lets the first line match at offset 0, and the trailing "\n" demands a
      // whole line. at lands on the newline that closes the match, which the next search reuses:
      // for "a\nb\n", "a" is found at 0, at becomes 2, and "b" is found at 2.
      int i = ("\n" + out).indexOf("\n" + line + "\n", at);
      if (i < 0)
        throw new AssertionError("missing line: " + line + "\n" + this);
      at = i + line.length() + 1;
    }
  }

  public String toString()
  {
    return "rc=" + rc + "\n" + out;
  }
}
