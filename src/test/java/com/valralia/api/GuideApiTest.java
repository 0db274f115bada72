/*
 * Builds a guide map, its row maps and its HTML templates inside a vendor folder tree, runs it,
 * and compares the results and details pages text for text. A second test feeds templates straight
 * to GuideApi.SwizzleHashDataIntoTemplate through swizzle to check conditions and unresolved tags.
 * Map files sit under maps and templates under templates, and the pages are read back from
 * wwwroot/guides.
 */
package com.valralia.api;

import static org.junit.Assert.assertEquals;

import com.valralia.MapRun;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Guides: a guide map's result table and details pages, and the template language they are made with. */
public class GuideApiTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aGuideMapWritesItsRowsSectionAndDetails() throws Exception
  {
    // A dot in a folder of a map's full path is no package separator.
    File inst = tmp.newFolder("inst1.0"), work = tmp.newFolder("sub0");
    // Created before the run; the pages are expected in its guides folder.
    new File(inst, "wwwroot").mkdir();
    String maps = inst + "/vendors/acme/maps/wt/web/maps/", templates = inst + "/vendors/acme/content/template/";
    // The guide logs fakepkg as OK with demo.mzp, starts a Libraries section, then logs libfoo as
    // FAILED with demo2.mzp given by full path. Both packages hold the same vendor entity v, so
    // both rows show Acme.
    MapRun.mzp(new File(maps + "com/acme/guide.mzp"), "W\tPackagecom.acme.guide\nM\t__PrimaryMap__.mcm\n",
      "__PrimaryMap__.mcm", "g = new com.valralia.api.GuideApi(mapi);\ng.CreateGuide();\n"
        + "p = new com.valralia.api.XMLEntity(\"package\"); p.AddAttribute(\"name\", \"fakepkg\"); p.AddAttribute(\"version\", \"1.2\");\n"
        + "v = new com.valralia.api.XMLEntity(\"vendor\"); v.AddAttribute(\"vendorName\", \"Acme\"); p.AddEntity(v);\n"
        + "g.CreateGuideRow(p, \"OK\", \"demo.mzp\");\ng.StartGuideSection(\"Libraries\", \"\");\n"
        + "q = new com.valralia.api.XMLEntity(\"package\"); q.AddAttribute(\"name\", \"libfoo\"); q.AddEntity(v);\n"
        + "g.CreateGuideRow(q, \"FAILED\", \"" + maps + "demo2.mzp\");\n",
      "guide_container.template", "GuideTitle=Packages on [host]\n", "guide_global.template", "host=host1\n");
    // Lines with more columns than MaxDetailColumns (3) end; demo2's details page is its own, not the first one read.
    String row = "RowText=Package [name] ([vendorName])\n", details = "**Name=[name]\nVersion=[version]\nSection heading\n"
      + "a=b=c=d\n".repeat(9);
    // RowText's [name] and [vendorName] are filled from the package's attributes and its vendor
    // entity.
    MapRun.mzp(new File(maps + "demo.mzp"), "", "guide_row.template", row, "guide_row_details.template", details);
    MapRun.mzp(new File(maps + "demo2.mzp"), "", "guide_row.template", row + "GuideDetailsTemplate=table2.html\n",
      "guide_row_details.template", details);
    // Each [If] block appears only for data that has its key, so the title, the section heading
    // and each row come out as separate pieces.
    MapRun.write(new File(templates + "guide_results2.html"), "[If GuideTitle]\n<h1>[GuideTitle]</h1>\n[EndIf]\n"
      + "[If StartGuideSection]\n<tr><th>[GuideSectionTitle]</th></tr>\n[EndIf]\n"
      + "[If GuideRowNum]\n<tr id=\"row[GuideRowNum]\"><td>[RowText]</td>\n"
      + "[If Status Equals \"OK\"]\n<td class=\"ok\">[Status]</td>\n[Else]\n<td class=\"failed\">[Status]</td>\n[EndIf]\n"
      + "<td><a href=\"[DetailsFile]\">details</a></td></tr>\n[EndIf]\n");
    String table = "[GuideRowNum]\">\n<tr><td>[DetailsCol1Row0]</td><td>[DetailsCol2Row0]</td><td>[DetailsStatusRow0]</td></tr>\n"
      + "<tr><td>[DetailsCol1Row1]</td><td>[DetailsCol2Row1]</td></tr>\n"
      + "<tr><th>[DetailsHeadingRow1]</th></tr>\n<tr><th>[DetailsHeadingRow2]</th></tr>\n"
      + "[IncludeDetails \"" + templates + "footer.html\"]\n</table>\n";
    // Both details templates share the table body and differ only in the id prefix, so the output
    // shows which template built each page.
    MapRun.write(new File(templates + "guide_details_table.html"), "<table id=\"details" + table);
    MapRun.write(new File(templates + "table2.html"), "<table id=\"other" + table);
    MapRun.write(new File(templates + "footer.html"), "<p>footer</p>\n");
    MapRun.write(new File(work, "args"), "[IncidentArgs]\nHostId=host1\nMetaFrameId=MF1\nSubFrameId=0\n"
      + "[MapArgs]\nVendor=acme\nWebTarget=web\nMapPath=com.acme.guide\n");

    MapRun r = MapRun.js(inst, "-sapi", "-mp", maps + "com.acme.guide.mzp", work.getPath());
    assertEquals(r.toString(), 0, r.rc);
    String guides = inst + "/wwwroot/guides/";
    assertEquals("<h1>Packages on host1</h1>\n"
      + "<tr id=\"row0\"><td>Package fakepkg (Acme)</td>\n<td class=\"ok\">OK</td>\n"
      + "<td><a href=\"" + guides + "guide_row0.html\">details</a></td></tr>\n<tr><th>Libraries</th></tr>\n"
      + "<tr id=\"row1\"><td>Package libfoo (Acme)</td>\n<td class=\"failed\">FAILED</td>\n"
      + "<td><a href=\"" + guides + "guide_row1.html\">details</a></td></tr>\n", read(guides + "guide_results2.html"));
    // libfoo has no version, so its Version row is left out entirely. demo2 names table2.html, so
    // libfoo's table id starts with "other".
    assertEquals("\n<table id=\"details0\">\n<tr><td>Name</td><td>fakepkg</td><td>OK</td></tr>\n"
      + "<tr><td>Version</td><td>1.2</td></tr>\n<tr><th>Section heading</th></tr>\n<p>footer</p>\n</table>\n"
      + "<table id=\"other1\">\n<tr><td>Name</td><td>libfoo</td><td>FAILED</td></tr>\n"
      + "<tr><th>Section heading</th></tr>\n<p>footer</p>\n</table>\n", read(guides + "guide_details.html"));
  }

  static String read(String file) throws Exception
  {
    return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
  }

  /**
   * data alternates keys and values, so an odd count throws ArrayIndexOutOfBoundsException at the
   * last key. The template is split on newlines and the resulting lines are joined back with
   * newlines.
   */
  static String swizzle(String template, boolean keepUnresolved, String... data)
  {
    Hashtable h = new Hashtable();
    for (int i = 0; i < data.length; i += 2)
      h.put(data[i], data[i + 1]);
    return String.join("\n", GuideApi.SwizzleHashDataIntoTemplate(h, new Vector(Arrays.asList(template.split("\n"))), keepUnresolved));
  }

  @Test
  public void templateConditionsChooseLinesAndUnresolvedTagsAreKeptOrDropped()
  {
    // Falls back to the temp folder only when no install path property was given.
    if (System.getProperty("motive.installpath") == null)
      System.setProperty("motive.installpath", System.getProperty("java.io.tmpdir"));
    String t = "[If a]\nA=[a]\n[If b Equals \"Yes\"]\nB yes\n[Else]\nB not yes\n[EndIf]\n"
      + "[Else]\nno a\n[If b]\nb is [b]\n[EndIf]\n[EndIf]\n[If b Contains \"ye\"]\nC\n[EndIf]\nunknown [c]";
    // With a=1 and b=yes, the a branch gives A=1, and "yes" passes Equals "Yes", so the comparison
    // ignores case. Contains "ye" adds C, and [c] has no value but is kept because keepUnresolved
    // is true.
    assertEquals("A=1\nB yes\nC\nunknown [c]", swizzle(t, true, "a", "1", "b", "yes"));
    // Without a, the Else branch gives "no a" and "b is no". "no" does not contain "ye", and the
    // line with the unresolved [c] is dropped.
    assertEquals("no a\nb is no", swizzle(t, false, "b", "no"));
  }
}
