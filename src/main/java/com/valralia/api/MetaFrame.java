package com.valralia.api;

import com.valralia.JSInterp.TextFile;
import com.valralia.util.MotivePrefs;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

// this class represents any interesting data the user wants to write to the top level.
public class MetaFrame{

    TextFile mf ;
    FileOutputStream fileRef;
    boolean bSubSectionStarted;
    String MetaFrameId;		//Which MetaFrame am I a part of?
    String SubFrameId;		//Subframe Identifier
    String encoding;

    int TabCount = 0;

    Stack startendtags; //this allows us to tie startXXX and endXXX tags together
			//so they will match regardless of what is written in the code

    XMLEntity pluginData; // holds xml representation of plugin errors for this subframe
    Vector javascriptErrors; // holds javascript errors.

    static boolean writeEncodingTag = true;

    static {
	try{
	    if (!MotivePrefs.getProperty("GlobalSettings.EMIT_TELEMETRY_ENCODING", "true").equals("true")){
		writeEncodingTag = false;
	    }
	} catch (Throwable t){
	    System.out.println("Error checking telemetry encoding pref : " + t);
	}
    }

    public MetaFrame (String MFId, String SFId){
	MetaFrameId = MFId;
	SubFrameId = SFId;

	bSubSectionStarted = false;
	startendtags = new Stack();

	pluginData = new XMLEntity("Plugins");
	javascriptErrors = new Vector();
    }

    // TEMP use this constructor for temp tests only
    public MetaFrame(String FileName){

	MetaFrameId = "TestMetaFrameId";
	SubFrameId = "0";

	startendtags = new Stack();

	pluginData = new XMLEntity("Plugins");
	javascriptErrors = new Vector();

	Begin(FileName);
    }

    public String getFrameId(){ return MetaFrameId; }

    // opens the file for writing and writes the xml header
    // and the opening SUBFRAME tag
    int Begin(String FileName){

	mf = new TextFile();

	if ( !mf.OpenWrite(FileName, false, "UTF8") ){
	    System.out.println("Error: Opening MetaFrame for writing: " + FileName);
	    return 0;
	}

	encoding = mf.getEncoding();
	if (encoding == null){
	    encoding = System.getProperty("file.encoding"); // in case the property wasn't set
	}

	if( encoding != null &&  writeEncodingTag ) {
	    if( encoding.equalsIgnoreCase("utf8") ){
		encoding = "UTF-8";
	    }
	    mf.Writeln("<?xml version=\"1.0\" encoding=\""+encoding+"\"?>");
	} else {
	    mf.Writeln("<?xml version=\"1.0\"?>");
	}

	mf.Writeln("<SUBFRAME>");
	startendtags.push(new String("SUBFRAME"));
	TabCount++;

	return 1;
    }

    void AddTabs(){ for( int i=0; i<TabCount; i++) mf.Write("\t"); }

    public void AddItem(String name, String value){
	name = XMLEntity.changeInvalidChars(name);
	if ( value == null)
	    return; // do nothing;
	char[] cvalue = value.toCharArray();
	boolean needsCDATASection = false;
	for(int i=0;i<cvalue.length;i++){
	    for( int j=0 ; j<invalidChars.length; j++ ){
		if( cvalue[i] == invalidChars[j] ){
		    cvalue[i] = ' ';
		}
	    }
	    if( cvalue[i] == '<' || cvalue[i] == '>' || cvalue[i] == '&'){
		needsCDATASection = true;
	    }
	}
	String newvalue = new String(cvalue);
	AddTabs();
	if (newvalue.length() > 0 && newvalue.charAt(newvalue.length() - 1) == ']'){
	    newvalue = newvalue + " ";
	}
	if (needsCDATASection){
	    mf.Writeln("<" + name + ">" + "<![CDATA[" + newvalue + "]]></" + name + ">");
	} else {
	    mf.Writeln("<" + name + ">" + newvalue + "</" + name + ">");
	}


    }

     public void AddCharArrayItem(String name, char [] cItem) {
	String svalue = new String(cItem);
	AddItem(name, svalue.trim());
    }

    public void AddIntItem(String name, int iItem){
	AddItem(name, Integer.toString(iItem, 10));
    }
    public void AddLongItem(String name, long lItem){
	AddItem(name, Long.toString(lItem, 10));
    }

    public void AddDoubleItem(String name, double dItem){
	AddItem(name, Double.toString(dItem));
    }

    public void AddFloatItem(String name, float fItem){
	AddItem(name, Float.toString(fItem));
    }

    // add an external reference: i.e. a file somewhere cited by this FCD
    // the item holding the path is named semantically e.g. map for mml, image for images
    public void AddXref(String tagname,
			String entityName,
			String filepath,
			String description,
			boolean fileExists){
	AddXref(tagname, entityName, getSystemEncoding(), filepath, description, fileExists);
    }

    // The method above calls this with the system encoding.
    // This method is called if one wants to override this default behaviour.
    public void AddXref(String tagname,
			String entityName,
			String fEncoding,
			String filepath,
			String description,
			boolean fileExists){
	String attrString = "isExternalReference";
	String attrGood = "YES";
	String attrBad = "FILE_NOT_FOUND";
	if( entityName == null || entityName.equalsIgnoreCase("") ) entityName = "txt";
	// a missing file is flagged as interesting
	if( !fileExists ){
	    StartInterestingEntity(tagname, attrBad);
	} else {
	    if( fEncoding != null){
		StartAttributeEntity(tagname, attrString, attrGood, "encoding", fEncoding);
	    } else {
		StartAttributeEntity(tagname, attrString, attrGood);
	    }
	    StringBuffer refPath = new StringBuffer();
	    refPath.append(MetaFrameId); // e.g. Metacasts_20030526_0615
	    if( !SubFrameId.startsWith("/"))
		refPath.append("/");
	    refPath.append(SubFrameId); // e.g. 3 (for the third metacast)
	    // e.g. /Maps/geography-japan-1-hire.ssd.xml
	    if( !filepath.startsWith("/") ){
		refPath.append("/");
	    }
	    refPath.append(filepath);
	    AddItem(entityName, refPath.toString());
	}
	AddItem("description", description);
	AddItem("metaframe", MetaFrameId);
	EndEntity();
    }

    String changeInvalidChars(String tag) {
	if ( tag == null) return null; // handle null tags (sometimes we would like to add xml tag as attribute - e.g. summary=<map...>...</map>
	char[] ctag = tag.toCharArray();
	for( int i=0 ;i<ctag.length; i++ ){
	    if( ctag[i] == '<' ){
		ctag[i] = '-';
	    }else if( ctag[i] == '&' ){
		ctag[i] = '-';
	    }else if( ctag[i] == '>' ){
		ctag[i] = '-';
	    }else if( ctag[i] == '!'){
		ctag[i] = '_';
	    }
	}
	String newstring = new String(ctag);
	if (newstring.length() > 0 && newstring.charAt(newstring.length() -1 ) == ']'){
	    return newstring + " ";
	}
	return newstring;
    }


    // end the last section...for the last beginsection
    public void FinalEndSection(){
	TabCount--;
	AddTabs();
	String endTag = (String)startendtags.pop();
	mf.Writeln("</"+endTag+">");
    }

    // ends the most recently started section
    public void EndSection(){
	TabCount--;
	AddTabs();
	String endTag = (String)startendtags.pop();
	mf.Writeln("</"+endTag+">");
    }


    public void StartDisplayGroup(String title){
	// this starts a logical grouping of data.
	AddTabs();
	mf.Writeln("<displayGroup TITLE=\"" + title +"\">");
	startendtags.push("displayGroup");
	TabCount++;
    }

    public void EndDisplayGroup(){
	// this method ends the current sub section.
	EndSection();
    }


   // this function begins all entities (sections/subsections)
   public void StartEntity(String EntityName){
       EntityName = XMLEntity.changeInvalidChars(EntityName);
	AddTabs();
	mf.Writeln("<"+EntityName+">");
	startendtags.push(EntityName);
	TabCount++;
    }

    // this function is similar to StartEntity, only that it adds an attribute to the Entity
    public void StartAttributeEntity(String EntityName, String iName, String iValue){
	EntityName = XMLEntity.changeInvalidChars(EntityName);
	AddTabs();
	mf.Writeln("<"+EntityName+" "+iName+"=\""+iValue+"\" >");
	startendtags.push(EntityName);
	TabCount++;
    }

    // this function is similar to StartEntity, only that it adds an attribute to the Entity
    public void StartAttributeEntity(String EntityName, String iName, String iValue, String iName2, String iValue2){
	EntityName = XMLEntity.changeInvalidChars(EntityName);
	AddTabs();
	mf.Writeln("<"+EntityName+" "+iName+"=\""+iValue+"\" "+iName2+"=\""+iValue2+"\" >");
	startendtags.push(EntityName);
	TabCount++;
    }

    // this function is used when we have certain attributes worth logging.
    // the EntityName will still have attribute interestingness=YES
    public void StartInterestingEntity(String EntityName, String annotation){
        EntityName = XMLEntity.changeInvalidChars(EntityName);
	AddTabs();
	mf.Writeln("<" + EntityName + " ISINTERESTING=\"YES\"" + " ANNOTATION=\"" + annotation + "\">");
	startendtags.push(EntityName);
	TabCount++;
    }

    // this is a little unreadable so, I am adding the same function
    // with a different name
    public void EndEntity(){
	EndSection();
    }


    // ends the metaframe. doesn;t disconnect it. should be invoked for a normal exit or crash
    void End(){
	// flush stored error data into metaframe and log it.
	// errors are stored in memory until the end, so that we do not waste
	// resources writing to a temp file when the majority of the time it is not needed

	pluginData.log(this);

	// log javascript errors
	if (javascriptErrors.size() > 0){
	    XMLEntity levBlock = new XMLEntity("Javascript Errors");
	    levBlock.SetInteresting("Map Has Javascript Errors");
	    for (int i=0;i<javascriptErrors.size();i++){
		levBlock.AddEntity( (XMLEntity) javascriptErrors.elementAt(i));
	    }
	    levBlock.log(this);
	}

	FinalEndSection();
	mf.Close();
    }

    // this is used to mark when a class causes a crash.
    int AddInterestingEntity(String EntityName, String annotation){
	StartInterestingEntity(EntityName, annotation);
        EndEntity();
	return 1;
    }

    public void AddEntity(XMLEntity entity){
	entity.log(this);
    }

    public void AddEntity(Enumeration entities){
	while (entities.hasMoreElements()){
	    ((XMLEntity) entities.nextElement()).log(this);
	}
    }

    public void reportException(String where, Exception e){
	StartInterestingEntity(where, "failed");
	AddItem("error_Message", e.toString());
	EndEntity();
    }

    public void reportException(String where, Exception e, String Name1, String Value1){
	StartInterestingEntity(where, "failed");
	AddItem(Name1, Value1);
	AddItem("error_Message", e.toString());
	EndEntity();
    }

    public void reportException(String where, Exception e, String Name1, String Value1, String Name2, String Value2){
	StartInterestingEntity(where, "failed");
	AddItem(Name1, Value1);
	AddItem(Name2, Value2);
	AddItem("error_Message", e.toString());
	EndEntity();
    }

    public void reportException(String where, Exception e, String Name1, String Value1, String Name2, String Value2, String Name3, String Value3){
	StartInterestingEntity(where, "failed");
	AddItem(Name1, Value1);
	AddItem(Name2, Value2);
	AddItem(Name3, Value3);
	AddItem("error_Message", e.toString());
	EndEntity();
    }


    // ----------
    // used to retrieve statistics for a loaded metaframe

    static String parseName(String line){
	int rightidx = line.indexOf('>');
	if( rightidx == -1 ) return null;
	return line.substring( 1, rightidx);
    }

    static String parseValue(String line){
	String rc = null;
	int rightidx = line.indexOf('>');
	if( rightidx == -1 ) return null;
	int leftidx  = line.lastIndexOf('<');
	if( leftidx == -1 ) return null;
	rc = line.substring( rightidx+1, leftidx);
	if( rc.startsWith("<![CDATA[") && rc.endsWith("]]>") ) rc = rc.substring(9, rc.length()-3);
	return rc;
    }

    static boolean isEntity(String name, String line){
	if( name.charAt(0) == '/' )  return false;
	int idx = line.indexOf("</"+name+">");
	return idx == -1;
    }

    // this function is used to load a metaframe into memory and return a XMLEntity.
    public static XMLEntity load(String filename){
	XMLEntity current = null;
	Stack parents = new Stack();
	TextFile mf = new TextFile();
	mf.OpenRead(filename, "UTF8");
	String line = mf.Readln(); // always ignore the first line
	line = mf.Readln();
	if( line == null || ! line.equals("<SUBFRAME>") ) return null;
	current = new XMLEntity("SUBFRAME");
	while( true ){
	    line = mf.Readln();
	    if( line == null ){ break; }
	    int idx = line.indexOf('<');
	    if( idx == -1 ) return null;
	    String rawvalue = line.substring(idx);
	    String name = parseName(rawvalue);
	    if( isEntity(name, rawvalue) ){
		parents.push(current);
		current = new XMLEntity(name);
	    }else{
		if( rawvalue.startsWith("</") ){
		    //else an entity terminator...done with an entity now....
		    //so add it as a child of the parent.
		    if( parents.isEmpty() == false){
			XMLEntity parent = (XMLEntity)parents.pop();
			parent.AddEntity(current);
			current = parent;
		    }//if
		}else if( rawvalue.startsWith("</") == false) {
		    // it's an attribute...
		    current.AddAttribute(name, parseValue(rawvalue));
		}
	    }//else
	}//while
	mf.Close();
	//there should only be one....return it.
	return current;
    }


    // ----------
    // the code below is for writing errors accumulated while plugin is executing
    // the errors will not be written out to disk unless the api writes to the log.

    void recordPlugin(String className, String version){
	pluginData.AddAttribute(className, version != null ? version : "no version");
    }

    void recordPluginError(String error){
	XMLEntity levEntity = new XMLEntity("Error");
	levEntity.AddAttribute("Error", error);
	javascriptErrors.addElement(levEntity);
    }

    void recordPluginWarning(String error){
	XMLEntity levEntity = new XMLEntity("Warning");
	levEntity.AddAttribute("Warning", error);
	javascriptErrors.addElement(levEntity);
    }


    void recordPluginWarning(String mapname, int line, String error){
	if (mapname == null) mapname = "<null map name>";
	if (error == null) error = "<null warning>";
	XMLEntity levEntity = new XMLEntity("Warning");
	levEntity.AddAttribute("Map", mapname);
	levEntity.AddAttribute("Line Number", line);
	levEntity.AddAttribute("Warning", error);
	javascriptErrors.addElement(levEntity);
    }


    void recordPluginError(String mapname, int line, String error){
	if (mapname == null) mapname = "<null map name>";
	if (error == null) error = "<null error>";
	XMLEntity levEntity = new XMLEntity("Error");
	levEntity.AddAttribute("Map", mapname);
	levEntity.AddAttribute("Line Number", line);
	levEntity.AddAttribute("Error", error);
	javascriptErrors.addElement(levEntity);
    }

    void printPluginErrors(PrintWriter out){
	pluginData.Print(out);
	if (javascriptErrors.size() > 0){
	    XMLEntity levBlock = new XMLEntity("Javascript Errors");
	    levBlock.SetInteresting("Map Has Javascript Errors");
	    for (int i=0;i<javascriptErrors.size();i++){
		levBlock.AddEntity( (XMLEntity) javascriptErrors.elementAt(i));
	    }
	    levBlock.Print(out);
	}
    }

    protected String getEncoding(){
	return encoding;
    }

    protected String getSystemEncoding(){
	return (new InputStreamReader(System.in)).getEncoding();
    }

    static final char[] invalidChars = new char[] {
    };

}
