package com.valralia.api;

import com.valralia.JSInterp.ArgsSection;
import com.valralia.JSInterp.TextFile;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One section of a map's args file (UTF-8): "name=value" lines under a "[section]" line, e.g.
 * <pre>
 * [IncidentArgs]
 * HostId=host1
 * MetaFrameId=MF1
 * SubFrameId=0
 * [MapArgs]
 * MetaFrameFile=subframe.xml
 * </pre>
 * Lines outside a section are ignored. The sections of one file are shared by the MapArgs made
 * from each other; set() writes the whole file back.
 */
public class MapArgs
{
	String fileName;
	Vector sections;	// ArgsSection, in file order
	ArgsSection section;

	/** Reads the file (none: no arguments) and gives its section sectionName. */
	public MapArgs(String fileName, String sectionName)
	{
		this.fileName = fileName;
		sections = new Vector();
		TextFile f = new TextFile();
		if (f.OpenRead(fileName, "UTF8")) {
			ArgsSection s = null;
			String line;
			while ((line = f.Readln()) != null) {
				// An entry needs a name before '='. Lines without one, and lines before the first
				// header, are dropped and are gone once set() rewrites the file.
				if (line.startsWith("[") && line.endsWith("]")) {
					s = new ArgsSection(line.substring(1, line.length() - 1));
					sections.addElement(s);
				} else if (s != null && line.indexOf('=') > 0)
					s.add_entry(line);
			}
			f.Close();
		}
		section = getSection(sectionName);
	}

	/** The section sectionName of the same file. */
	public MapArgs(MapArgs file, String sectionName)
	{
		fileName = file.fileName;
		// Same Vector, not a copy: a section one view adds is seen and written by the others.
		sections = file.sections;
		section = getSection(sectionName);
	}

	ArgsSection getSection(String sectionName)
	{
		Enumeration e = sections.elements();
		while (e.hasMoreElements()) {
			ArgsSection s = (ArgsSection) e.nextElement();
			// With a repeated header the first section wins, but set() writes both.
			if (s.get_name().equals(sectionName))
				return s;
		}
		// The next set() writes this header even if the section stays empty.
		ArgsSection s = new ArgsSection(sectionName);
		sections.addElement(s);
		return s;
	}

	/** The value of name, or null. */
	public String get(String name)
	{
		return section.get_val(name);
	}

	/** Sets name to value and writes the file. */
	public void set(String name, String value)
	{
		section.set_val(name, value);
		TextFile f = new TextFile();
		// If the file cannot be opened, the value is set in memory only and the caller is not
		// told.
		if (!f.OpenWrite(fileName, false, "UTF8"))
			return;
		Enumeration e = sections.elements();
		while (e.hasMoreElements()) {
			ArgsSection s = (ArgsSection) e.nextElement();
			f.Writeln("[" + s.get_name() + "]");
			Enumeration entries = s.get_entries();
			while (entries.hasMoreElements())
				f.Writeln((String) entries.nextElement());
		}
		f.Close();
	}
}
