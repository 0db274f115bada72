/*
 * Checks that MapArgs reads one named section of an args file, that a second MapArgs opened on the
 * first reads another section of the same file, and that IncidentDataApi writes set values back
 * into the file in their sections.
 */
package com.valralia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valralia.MapRun;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The args file: its sections, and the arguments a map sets written back. */
public class MapArgsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void eachSectionHoldsItsOwnArgumentsAndSetWritesTheFileBack() throws Exception
  {
    File file = MapRun.write(tmp.newFile("args"),
      "HostId=outside\n[IncidentArgs]\nHostId=host1\nSubFrameId=0\n[MapArgs]\nLastGuideRow=1\nnot an argument\n");
    MapArgs inc = new MapArgs(file.getPath(), "IncidentArgs");
    MapArgs map = new MapArgs(inc, "MapArgs");
    assertEquals("host1", inc.get("HostId"));
    // A section sees only its own keys, and keys must match exactly, so Host finds nothing.
    assertNull(map.get("HostId"));
    assertNull(inc.get("Host"));

    IncidentDataApi data = new IncidentDataApi(map, false);
    data.SetMapArg("LastGuideRow", "2");
    // A value may contain '='; a new key is appended to the end of its section.
    data.SetIncidentArg("results", "a=b", false);
    assertEquals("2", data.GetMapArg("LastGuideRow"));
    assertEquals("[IncidentArgs]\nHostId=host1\nSubFrameId=0\nresults=a=b\n[MapArgs]\nLastGuideRow=2\n",
      new String(Files.readAllBytes(file.toPath()), "UTF-8"));
  }

  @Test
  public void withoutAnArgsFileThereAreNoArguments()
  {
    // A missing args file yields no values rather than an exception.
    assertNull(new MapArgs(new File(tmp.getRoot(), "args").getPath(), "IncidentArgs").get("HostId"));
  }
}
