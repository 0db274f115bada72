/*
 * Runs one script as a map through MapRun and checks what it prints. The script builds an
 * XMLEntity tree, queries it by path, by comparison, by substring and by the interesting flag,
 * then prints it as tagged text. Its ids helper drains each returned enumeration into the
 * space-separated id values, so each query becomes one expected output line.
 */
package com.valralia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valralia.MapRun;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XMLEntity as a map builds, searches and prints one. */
public class XMLEntityTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aMapBuildsSearchesAndPrintsAnEntityTree() throws Exception
  {
    // The test expects that "My Key" and "my_key" name one attribute, so the second value replaces
    // the first and the count stays 1. The LT query against "9" returns only a (id 10), and the
    // like search for "printer" returns only a, not b's "Printer". Adding c twice to v keeps both
    // copies, so "W/V/V" yields 5 twice.
    File mzp = MapRun.map(tmp.newFolder("maps"),
      "function ids(e) { s = \"\"; while (e.hasMoreElements()) { s = s + e.nextElement().GetAttribute(\"id\") + \" \"; } return s; }\n"
      + "host = com.valralia.api.XMLEntity.Create(\"Host\");\n"
      + "host.AddAttribute(\"My Key\", \"v1\");\n"
      + "host.AddAttribute(\"my_key\", \"v2\");\n"
      + "prt(\"attr \" + host.GetAttribute(\"MY KEY\") + \" \" + host.GetNumAttributes());\n"
      + "a = com.valralia.api.XMLEntity.Create(\"ABC\"); a.AddAttribute(\"id\", \"10\"); a.AddAttribute(\"text\", \"printer driver\");\n"
      + "b = com.valralia.api.XMLEntity.Create(\"ABC\"); b.AddAttribute(\"id\", \"9\"); b.AddAttribute(\"text\", \"Printer\");\n"
      + "host.AddEntity(a); host.AddEntity(b);\n"
      + "prt(\"path \" + ids(host.GetEntities(\"Host/ABC\")));\n"
      + "prt(\"lt \" + ids(host.GetEntitiesCompare(\"Host/ABC\", \"id\", \"9\", com.valralia.api.XMLEntity.LT)));\n"
      + "prt(\"like \" + ids(host.GetEntitiesLike(\"ABC\", \"text\", \"printer\")));\n"
      + "b.SetInteresting(\"MISMATCH\");\n"
      + "prt(\"interesting \" + ids(host.GetInterestingEntities()) + b.GetInterestingMessage());\n"
      + "host.Print();\n"
      + "w = com.valralia.api.XMLEntity.Create(\"W\"); v = com.valralia.api.XMLEntity.Create(\"V\"); c = com.valralia.api.XMLEntity.Create(\"V\");\n"
      + "c.AddAttribute(\"id\", \"5\"); w.AddEntity(v); v.AddEntity(a); v.AddEntity(c); v.AddEntity(c); v.AddEntity(b);\n"
      + "prt(\"deep \" + ids(w.GetEntities(\"W/V/ABC\")) + ids(w.GetEntities(\"W/V/V\")));\n");
    // The map path goes in with -mp and the temporary root is the last argument; rc 0 means the
    // script ran without error.
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-mp", mzp.getPath(), tmp.getRoot().getPath());
    assertEquals(r.toString(), 0, r.rc);
    for (String line : new String[] { "attr v2 1", "path 10 9 ", "lt 10 ", "like 10 ", "interesting 9 MISMATCH", "deep 10 9 5 5 " })
      assertTrue(line + "\n" + r, r.out.contains(line + "\n"));
    // Print writes each child one tab deeper, writes the first attribute spelling with its space
    // turned into an underscore, and follows an interesting entity's tag with its quoted message.
    assertTrue(r.out, r.out.contains("<Host>\n\t<My_Key>v2</My_Key>\n\t<ABC>\n\t\t<id>10</id>\n\t\t<text>printer driver</text>\n"
      + "\t</ABC>\n\t<ABC> \"MISMATCH\"\n\t\t<id>9</id>\n\t\t<text>Printer</text>\n\t</ABC>\n</Host>\n"));
  }
}
