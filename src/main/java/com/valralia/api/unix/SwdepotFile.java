/*
 * Holds one file record parsed from a tokenizer already positioned at that file's line, and
 * renders it as an XMLEntity carrying name, size, mode, owner and group.
 */
package com.valralia.api.unix;

import com.valralia.api.XMLEntity;

import java.util.StringTokenizer;

class SwdepotFile
{
  // Package file
  //------------------------------------------------------------------------------
  String  xmlName;
  String  name;
  String  size;
  String  mode;
  String  owner;
  String  group;

  SwdepotFile (String xmlName, StringTokenizer tok)
  {
    mode = owner = group = "";
    size = "0";
    this.xmlName = xmlName;

    // A first token containing a colon is treated as a label, and the token after it is the name.
    String frag = tok.nextToken ();
    if (frag.indexOf (':') < 0)
      name = frag;
    else
      name = tok.nextToken ();
    // After the name, four remaining tokens mean size comes first and is followed by mode, owner
    // and group. Any other positive count reads only those three, and none keeps "" with size "0".
    // For example, "f: /a/b 120 0644 root sys" gives size "120".
    if (tok.countTokens() <= 0)
      return;
    if (tok.countTokens() == 4)
      size = tok.nextToken ();
    mode = tok.nextToken ();
    owner = tok.nextToken ();
    group = tok.nextToken ();
  }

  void render (XMLEntity entity)
  {
    XMLEntity xmlFile = new XMLEntity (xmlName);
    entity.AddEntity (xmlFile);
    xmlFile.AddAttribute ("name", name);
    if (size != null)
      xmlFile.AddAttribute ("size", size);
    xmlFile.AddAttribute ("mode", mode);
    xmlFile.AddAttribute ("owner", owner);
    xmlFile.AddAttribute ("group", group);
  }
}
