/*
 * Builds an install tree by hand with a search map archive, an assertion map archive, a content
 * index, two help pages and a results template, then runs the search map with -sapi and compares
 * the results pages it writes. SearchQueryParser.getMatch is tested directly: it returns how many
 * query terms a page's keywords contain, or -1 when the page does not match.
 */
package com.valralia.api;

import static org.junit.Assert.assertEquals;

import com.valralia.MapRun;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Offline search: a search map's results pages, and how a query matches a page's terms. */
public class OfflineSearchApiTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The TITLE carries a Help: prefix that the results page leaves out, as "Printer driver" shows.
   */
  static void page(File file, String keywords, String assertions, String title) throws Exception
  {
    MapRun.write(file, "<html><head>\n<meta name=\"Keywords\" content=\"" + keywords + "\">\n<meta name=\"Description\" content=\"Fix it\">\n"
      + "<meta name=\"Assertions\" content=\"" + assertions + "\">\n<TITLE>Help:" + title + "</TITLE>\n</head><body></body></html>\n");
  }

  @Test
  public void aSearchMapListsThePagesItsQueryAndAssertionsMatch() throws Exception
  {
    File inst = tmp.newFolder("inst"), work = tmp.newFolder("sub0");
    new File(inst, "wwwroot").mkdir();
    new File(inst, "tmp").mkdir();
    // The paths follow Vendor=acme and WebTarget=web from the MapArgs section written below.
    String maps = inst + "/vendors/acme/maps/wt/web/maps/", content = inst + "/vendors/acme/content/";
    String results = inst + "/wwwroot/guides/offline_search_results.html";
    // The map searches three times and renames the results page after the first two, so "driver",
    // "scanner" and "printer driver" each leave their own page.
    MapRun.mzp(new File(maps + "com/acme/search.mzp"), "W\tPackagecom.acme.search\nM\t__PrimaryMap__.mcm\n",
      "__PrimaryMap__.mcm", "s = new com.valralia.api.OfflineSearchApi(mapi);\nnew com.valralia.api.GuideApi(mapi).CreateGuide();\n"
        + "s.Search(\"CAT-1\", \"driver\", false);\nnew java.io.File(\"" + results + "\").renameTo(new java.io.File(\"" + results + ".1\"));\n"
        + "s.Search(\"CAT-1\", \"scanner\", false);\nnew java.io.File(\"" + results + "\").renameTo(new java.io.File(\"" + results + ".2\"));\n"
        + "s.Search(\"CAT-1\", \"printer driver\", true);\n");
    // The assertion map sets the incident argument results to tkw.
    MapRun.mzp(new File(maps + "com.acme.assert.mzp"), "W\tPackageassert\nM\t__PrimaryMap__.mcm\n", "__PrimaryMap__.mcm",
      "new com.valralia.api.IncidentDataApi(mapi).SetIncidentArg(\"results\", \"tkw\", false);\n");
    // The mapping ties category CAT-1 to the assertion archive, and each row under pre lists a
    // page of that category.
    MapRun.write(new File(content + "template/local_index.txt"), "kw=ns\n</uuidtons>\n<mapping>\nCAT-1#com.acme.assert.mzp\n</mapping>\n<pre>\n"
      + "CAT-1#/acme/mots/content/p1.html#no#article#yes#img.png#\nCAT-1#/acme/mots/content/p2.html#no#article#yes#img.png#\n");
    // the results page has its own template, not the guide's that CreateGuide read
    MapRun.write(new File(content + "template/guide_results2.html"), "guide\n");
    page(new File(content + "p1.html"), "printer,driver", "tns", "Printer driver");
    page(new File(content + "p2.html"), "printer,toner", "fns", "Toner");
    // Rows print title, URL and rank; the header prints "1 page" or the hit count, and the last
    // row closes the table.
    MapRun.write(new File(content + "template/offline_search_results.html"), "[If GuideRowNum]\n"
      + "[If Rank]\n<tr><td>[Title]</td><td>[ContentUrl]</td><td>[Rank]</td></tr>\n[EndIf]\n[If LastRow]\n</table>\n[EndIf]\n"
      + "[Else]\n[If OneHit]\n<p>1 page</p>\n[EndIf]\n[If NumHits]\n<p>[NumHits] pages</p>\n[EndIf]\n<table>\n[EndIf]\n");
    MapRun.write(new File(work, "args"), "[IncidentArgs]\nHostId=host1\nMetaFrameId=MF1\nSubFrameId=0\n"
      + "[MapArgs]\nVendor=acme\nWebTarget=web\nMapPath=com.acme.search\n");

    MapRun r = MapRun.js(inst, "-sapi", "-mp", maps + "com.acme.search.mzp", work.getPath());
    assertEquals(r.toString(), 0, r.rc);
    // Rank is the number of query terms found: "driver" gives 1, and "printer driver" later gives
    // 2 for p1.
    String one = "<p>1 page</p>\n<table>\n<tr><td>Printer driver</td><td>p1.html</td><td>%d</td></tr>\n</table>\n";
    assertEquals(String.format(one, 1), GuideApiTest.read(results + ".1"));
    assertEquals("<p>0 pages</p>\n<table>\n</table>\n", GuideApiTest.read(results + ".2"));
    // p2 matches "printer" but not the assertion result "tns" (kw, which the assertion map gave, is ns)
    assertEquals(String.format(one, 2), GuideApiTest.read(results));
  }

  @Test
  public void queryTermsAreAlternativesRankedByTheNumberFound()
  {
    SearchQueryParser p = new SearchQueryParser();
    // Matching ignores case and counts whole terms: "Printer" finds one, "print" finds none, and
    // an empty query gives -1.
    assertEquals(1, p.getMatch("printer,driver,", "Printer"));
    assertEquals(2, p.getMatch("printer,driver,", "printer+driver scanner"));
    assertEquals(-1, p.getMatch("printer,driver,", "print"));
    assertEquals(-1, p.getMatch("printer,driver,", ""));
    // An & in the keywords requires the query term tns: tns gives 1 and fns gives -1.
    assertEquals(1, p.getMatch("tns&tt", "tns"));
    assertEquals(-1, p.getMatch("tns&tt", "fns"));
    // Eleven matching terms give 10.
    assertEquals(10, p.getMatch("a b c d e f g h i j k", "a b c d e f g h i j k"));
  }

  @Test
  public void andJoinsTermsThatMustAllBeFound()
  {
    SearchQueryParser p = new SearchQueryParser();
    // AND makes each joined term required, in either case; with OR, finding toner alone is enough.
    assertEquals(-1, p.getMatch("printer", "printer AND driver"));
    assertEquals(2, p.getMatch("printer,driver", "printer and driver"));
    assertEquals(1, p.getMatch("toner", "printer AND driver OR toner"));
    assertEquals(2, p.getMatch("printer,toner", "printer AND driver toner"));
  }
}
