/*
 * Runs a keyword search over locally installed vendor content, optionally narrowed by assertions,
 * and renders the hits into an HTML results page. The ApiContext constructor fills static fields
 * that Search, RunLocalMap and SwizzleSearchResultsPage later read, so it must run before them:
 * install folder, vendor, incident and guide helpers, and the query parser. Search reads the
 * vendor's local_index.txt and may run a category's assertion map, taken from a .mzp zip archive,
 * to get incident results. It then scans each listed page's HTML head for keywords, assertions,
 * description and title, and passes the hits to SwizzleSearchResultsPage. extractMapFromArchive
 * reads map entries from archives and unmasks entries carrying the XOR marker.
 */
package com.valralia.api;

import com.valralia.util.Log;
import com.valralia.util.UTF8InputStreamReader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

//------------------------------------------------------------------------------
// OfflineSearchApi - OfflineSearch API
//------------------------------------------------------------------------------

public class OfflineSearchApi {
	
    //==========================================================================
    // Static fields
    //==========================================================================

	private static boolean DEBUG = false;
	/**
	 * Every field is static, so all instances share one set, and each ApiContext constructor call
	 * overwrites them for every instance.
	 */
	private static SearchQueryParser queryParser = null;
	private static GuideApi guideApi = null;
	private static IncidentDataApi incidentApi = null;
	private static ApiContext ctx = null;
	
	private static String installDir;
	private static String vendorId;
	private static String guideContainerMapName;
	private static String mapName;
	private static String mapDir;
	private static String pageDir;
	private static String mainGuideMapName;
	private static String mapPath;
	private static MapArgs mapArgs;
	
	/**
	 * Leaves all static state untouched. Search and RunLocalMap rely on values set by an earlier
	 * ApiContext constructor call, and SwizzleSearchResultsPage returns at once while guideApi is
	 * still null.
	 */
	public OfflineSearchApi(){		
		
	}
	
	public OfflineSearchApi(ApiContext context){
		ctx = context;
		ApiLog.log.println("*** OfflineSearchApi ***");
		installDir = context.getInstallDir();
		vendorId = context.getVendor();
		mapArgs = ctx.getMapArgs();
		mapName = ctx.getMapPath();
		guideContainerMapName = ctx.getMapPath();	
		incidentApi = new IncidentDataApi(mapArgs,false);
		if(incidentApi != null){
			// The file name matches the template name that SwizzleSearchResultsPage passes to
			// GuideApi.
			incidentApi.SetIncidentArg("SearchResultsPage", installDir + "/wwwroot/guides/offline_search_results.html", false);
		}else{
			ApiLog.log.println("Unable to retrieve incident args");
		}		
		guideApi = new GuideApi(context);
		queryParser = new SearchQueryParser();
		int mapDirBusIndex = -1;
		// Resolved once here; getMapPath shows how the context's map name becomes an archive path.
		mapPath = getMapPath(mapName);
		ApiLog.log.println("Map archive path is "+mapPath);
	}
	
	/**
	 * Turns a map name into a .mzp archive path: it cuts the name at the first ".mzp" (any case),
	 * turns dots in the last path segment into slashes, and re-adds ".mzp". Example:
	 * "guides.printer.mzp" gives "guides/printer.mzp", placed under the vendor maps folder, while
	 * "/opt/m/a.b" stays absolute as "/opt/m/a/b.mzp".
	 */
	private static String getMapPath(String localMapName){
		String mapP = "";
		int index = localMapName.toLowerCase().indexOf(".mzp");
		if(index != -1){
			mapP = localMapName.substring(0,index);
		}else{
			mapP = localMapName;
		}
		int nameStart = mapP.lastIndexOf('/') + 1;
		// Dots before the last '/' are kept, so folder names with dots survive and only the final
		// segment is split.
		mapP = mapP.substring(0,nameStart) + mapP.substring(nameStart).replace('.','/');
		mapP = mapP + ".mzp";
		
		// A name with ':' as its second character, as in "C:...", or starting with '/' is treated as
		// absolute and kept. Any other name is placed under installDir/vendors/<vendorId>/maps/. mapP
		// always ends in ".mzp", so charAt(1) has a character to read.
		if(mapP.charAt(1) == ':' || mapP.charAt(0) == '/') return mapP;
		else return installDir+"/vendors/"+vendorId+"/maps/"+mapP;
	}

	
	/**
	 * DEBUG is static, so this switches extra logging for every instance, including the static
	 * extractMapFromArchive.
	 */
	public void SetDebug(boolean debug){
		DEBUG = debug;
	}
	
	/**
	 * Extracts the primary map entry of a vendor archive to a temporary .mcm file, runs it through
	 * the context, then deletes the file. Unlike getMapPath, every dot in the name becomes a
	 * slash, and the name is always placed under the vendor maps folder. Returns false when the
	 * archive is missing or any step throws; otherwise returns true, even when the entry was empty
	 * and nothing ran.
	 */
	public boolean RunLocalMap(String map){
		String tmpMapName = "";
		String mapP = "";
		int index = map.toLowerCase().indexOf(".mzp");
		if(index != -1){
			mapP = map.substring(0,index);
		}else{
			mapP = map;
		}
		mapP = mapP.replace('.','/');
		
		tmpMapName = mapP;
		mapP = installDir+"/vendors/"+vendorId+"/maps/"+mapP;
		mapP = mapP + ".mzp";
		
		// The temp file keeps the slash-split name, so map "a.b" runs from installDir/tmp/a/b.mcm.
		tmpMapName = installDir+"/tmp/"+tmpMapName+".mcm";
		ApiLog.log.println("Running map "+mapP);

		File file = new File(mapP);
		
		if(!file.exists()){
			return false;
		}
	
		try{
			ApiLog.log.println("Extracting map");
			byte src[] = extractMapFromArchive("__PrimaryMap__.mcm", mapP);
			ApiLog.log.println("Extracted map source byte array length is "+src.length);
			// extractMapFromArchive returns an empty array rather than null on failure, so the
			// length test is what skips running.
			if ( src != null && src.length != 0 ) {
				// write to temp map
				FileOutputStream fos = new FileOutputStream(new File(tmpMapName));
				fos.write(src);
				fos.close();
				
				// run map
				ctx.RunMap(tmpMapName);
			}
			// The delete runs whether or not the map ran, but is skipped when writing or running
			// throws.
			File f = new File(tmpMapName);
			f.delete();
		}catch(Exception e){
			ApiLog.log.println("Exception caught: "+e.toString());
			Log.printStackTrace(e);
			return false;
		}		
		return true;
	}
	

    /**
     * Fills the results page for one category using two passes over local_index.txt. With
     * useAssertions, the first pass reads the name mapping and the category's assertion archive,
     * runs that map and rewrites its incident results into index names; a failure there turns
     * assertions off for the rest of the call. The second pass visits each index line naming the
     * category and reads the linked page's head. It keeps the page as a hit when its keywords
     * match queryString and, while assertions are on, its assertions match too.
     */
    public void Search(String categoryUUID, String queryString, boolean useAssertions){
    	ApiLog.log.println("Searching catuuid = "+categoryUUID);
    	
    	Vector vSearchResults = new Vector();
    	int position = -1;
    	int descriptionStart = -1;
    	int keywordsStart = -1;
    	int keywordsEnd = -1;
    	int titleEnd = -1;
    	
    	String title = "";
    	String description = "";
    	String contentUrl = "";
    	String contentImage = "";
    	String keywords = "";
    	String type = "";
    	String isActivated = "";
    	String hasMovie = "";
    	String backLinkPage = "";
    	String backLink = "";
    	String assertionsResult = "";
    	int rank = -1;
    	int resultNumber = 0;
    	

    	// the search index file
    	String filename = installDir+"/vendors/"+vendorId+"/content/template/local_index.txt";
    	BufferedReader in = null;
    	try {
    		if(useAssertions){
    			in = getUTF8BufferedReader(filename);
    			String line = null;
    			int index = -1;
    			Hashtable hashtable = new Hashtable();
    			// Lines before "</uuidtons>" or "<mapping>" are key=value pairs split at the first
    			// '=', so "a=b=c" maps "a" to "b=c"; lines without '=' are skipped. The table
    			// later renames assertion result words.
    			while ((line = in.readLine()) != null) {	
    				if(line.startsWith("</uuidtons>")){
    					ApiLog.log.println("Break reached end of uuidtons");
    				    break;
    				}
    				if(line.startsWith("<mapping>")){
    					ApiLog.log.println("Break reached mapping without end of /uuidtons");
    				    break;
    				}
    				index = line.indexOf("=");
    				if(index == -1){
    					continue;
    				}
    				String keyName = line.substring(0,index);
    				String value = line.substring(index+1);
    				hashtable.put(keyName, value);
    			}
    			String webContentTarget = ctx.getWebtarget();
    		    String newMapArchivePath = installDir+"/vendors/"+vendorId + "/maps/wt/"+webContentTarget+"/maps/";
    		    
    			// Continues on the same reader after the mapping section, so section order in the
    			// index file matters. The first line whose text before its first '#' equals
    			// categoryUUID supplies the archive name appended to newMapArchivePath; a line
    			// holding the UUID elsewhere is passed over.
    			while ( (line = in.readLine( )) != null) {
    				if(line.startsWith("</mapping>")){
    					ApiLog.log.println("End of assertions mapping reached, assertion for category not found "+line);
    					break;				// break out of the loop
    				}
    				if( line.indexOf(categoryUUID) == -1){
    					continue;
    				}
    				String contents = line;
    			
    				if( contents.indexOf("#") == -1 ){ continue; } // check for bogus entry in index
    				// split on "#" and deal with each item individually
    				String items = "";
    				String key = contents.substring(0, contents.indexOf("#"));
    				if ( contents.length() > 1 ) {
    					items = contents.substring(contents.indexOf("#")+1, contents.length());
    				}
    				
    				if(key.equals(categoryUUID)){
						newMapArchivePath+=items;
						break;
    				}
    				
    			}
    			ApiLog.log.println("Check assertion map for this category found "+newMapArchivePath);
    			String assertionsResultThisCategory = installDir+"/tmp/"+categoryUUID+".mcm";
    			
    				
    			ApiLog.log.println("Running assertion map "+newMapArchivePath);
    				
    			// If no line matched, newMapArchivePath is still the maps folder itself, which the
    			// isDirectory test catches.
    			File f = new File(newMapArchivePath);
    			if(!f.exists() || f.isDirectory()){
    				ApiLog.log.println("Assertion map could not be found. Setting use assertions to false "+f.getAbsolutePath()); 
    				useAssertions = false;
    			}else if(!isInsideFolder(new File(installDir+"/tmp"), new File(assertionsResultThisCategory))){
    				ApiLog.log.println("Assertion map target is outside the tmp folder. Setting use assertions to false "+assertionsResultThisCategory);
    				useAssertions = false;
    			}else{
					try{
						ApiLog.log.println("Extracting assertion map");
						byte src[] = extractMapFromArchive("__PrimaryMap__.mcm",newMapArchivePath);
						ApiLog.log.println("Extracted map source byte array lenght is "+src.length);
						if ( src != null && src.length != 0 ) {
							// write to temp map
							FileOutputStream fos = new FileOutputStream(new File(assertionsResultThisCategory));
							fos.write(src);
							fos.close();
							ApiLog.log.println("Running assertion "+"mcm map: "+assertionsResultThisCategory);
								
							// run map
							ctx.RunMap(assertionsResultThisCategory);
						}
					}catch(Exception e){
						ApiLog.log.println("Exception caught: "+e.toString());
						Log.printStackTrace(e);
						useAssertions = false;
					}
   				
					try{
						// The assertion map is expected to leave its outcome in the "results"
						// incident argument; null means no outcome, and assertions are turned off.
						if((assertionsResult = incidentApi.GetIncidentArg("results")) != null){
							assertionsResult = assertionsResult.toLowerCase();
							// Both '+' and spaces become '&' separators, and "&tt" is appended as
							// a final term.
							assertionsResult = assertionsResult.replace('+', '&');
							assertionsResult = assertionsResult.replace(' ', '&');
							assertionsResult += "&tt";
							ApiLog.log.println("Assertion result is "+assertionsResult);
						
							// change namespace
							String assertionsResultNewNamespace = "";
							// Each token's first character is kept as its operator and the rest is
							// looked up in the mapping table; a token whose word has no mapping is
							// dropped. Example: "-x&tt" with x mapped to v gives "-v&". The token
							// "tt" is operator "t" with word "t", which adds nothing unless "t" is
							// mapped, and the appended "tt" makes "-v&tt".
							StringTokenizer st1 = new StringTokenizer(assertionsResult,"&");
							while(st1.hasMoreTokens()){
					
					
								String element = st1.nextToken();
								ApiLog.log.println("token in result "+element);
								String word = element.substring(1); // chomp off the operator
								String operator = element.substring(0,1); // extract the operator
								Object object = hashtable.get(word);
								if(object != null){
									element = (String)object;
							
									assertionsResultNewNamespace += operator + element + "&";
								}
							}
							assertionsResultNewNamespace += "tt";
							assertionsResult = assertionsResultNewNamespace;
							ApiLog.log.println("Assertion result in new namespace is "+assertionsResult);
						}else{
							ApiLog.log.println("Assertion result is not available");
							assertionsResult = "";
								useAssertions = false;
						}
					}catch(Exception e){
							ApiLog.log.println("Exception caught: "+e.toString());
							Log.printStackTrace(e);
							useAssertions = false;
					}
    			}
    		}
    	} catch(Exception e){
    		// An exception in the first pass is only logged; useAssertions keeps whatever value it
    		// had when it was thrown.
    		ApiLog.log.println(e.toString());
    		Log.printStackTrace(e);
    	} finally {
    		if ( in != null ) { try { ApiLog.log.println("Closing the manifest file after reading the mapping");in.close(); } catch ( Exception e ) {ApiLog.log.println(e.toString());Log.printStackTrace(e);} }
    	}    	

    	try{
    		//read search index
    		ApiLog.log.println("Opening manifest file again "+filename);
    		in = getUTF8BufferedReader(filename);
    		String line = null;
    		// Everything up to and including the "<pre>" line is header; index entries follow it.
    		while ((line = in.readLine()) != null) {
			        if(line.startsWith("<pre>")){
			        	ApiLog.log.println("Found <pre> breaking");
			        	break;
			        }
			}
    		while ( (line = in.readLine( )) != null) {
    			// Only title, description and keywords are cleared per entry. A line with fewer
    			// fields keeps the url, movie flag, type, activation flag and image of the
    			// previous entry.
    			title = "";
    			description = "";
    			keywords = "";
	
    			if( line.indexOf(categoryUUID) == -1){
    				continue;
    			}
				String contents = line;
				// split on "#" and deal with each item individually
				String items = "";
				int i=0;
				// Walks the fields ended by '#'; text after the last '#' is never read. A matching
				// category field falls through to case 1, but the next field overwrites
				// contentUrl, so either way the second field is the url, followed by hasMovie,
				// type, isActivated and image. Fields past the sixth are ignored. Example:
				// "cat#/v/mots/content/a.html#y#guide#true#i.png#" gives url
				// "/v/mots/content/a.html" and image "i.png".
				que:while ( contents.indexOf("#") != -1 ) {
					String key = contents.substring(0, contents.indexOf("#"));
	
					if ( contents.length() > 1 ) {
						items = contents.substring(contents.indexOf("#")+1, contents.length());
					} else {
						items = "";
					}
	
					if(key==null) key="";
					switch ( i++ ) {
						case 0:
							if(key.indexOf(categoryUUID) == -1){
								contents = items;
								continue que;
							}
							// a matching category item falls through to the url
						case 1:
							contentUrl = key;
							break;
						case 2:
						    hasMovie = key;
							break;
						case 3:
							type = key;
							break;
						case 4:
							isActivated = key;
							break;
						case 5:
							contentImage = key;
							break;
					}
	 				contents = items;
	 			}
	 
	 
		    	ApiLog.log.println("URL = "+contentUrl);
			    ApiLog.log.println("hasMovie = "+hasMovie);
			    ApiLog.log.println("isActivated = "+isActivated);
	    		ApiLog.log.println("contentImage = "+contentImage);
    		
    		

		//open search result
    		    ApiLog.log.println("URL Before = "+contentUrl);
		    
		    // Index urls are site paths; stripping "/<vendorId>/mots/content/" makes them relative
		    // to the local content folder. With vendor v, "/v/mots/content/a.html" opens
		    // installDir/vendors/v/content/a.html.
		    String content_prefix = "/"+vendorId+"/mots/content/";
    		    if( contentUrl.startsWith(content_prefix) ){
		    	contentUrl = contentUrl.substring(content_prefix.length());
		    }
		    ApiLog.log.println("URL After = "+contentUrl);
		    
		    String searchContentPath = installDir+"/vendors/"+vendorId+"/content/"+contentUrl;
    		    ApiLog.log.println("Content Path = "+searchContentPath);
    		    BufferedReader fraf = null; 
			
    		try{
    			boolean keywordsMatched = false;
    			boolean assertionsMatched = false;
			    // A missing page throws FileNotFoundException, an IOException caught below, so
			    // that entry is logged and skipped.
			    fraf = getUTF8BufferedReader(searchContentPath);
			    if( fraf == null ){
			    	ApiLog.log.println("RandomAccessFile object for "+searchContentPath+" is null");
			    	continue;
			    }
			    descriptionStart = -1;
		    	position = 0;
		    	line = "";
		    	int startLocation = 0;
		    	rank = -1;
		    	keywords = "";
		    	String tempKeywords = "";
		    	String keywordsString = "";
			    
		    	// Only the head is scanned; reading stops at the first line holding "</head>" or
		    	// "</HEAD>".
		    	while ((line = fraf.readLine()) != null) {
				    // break at end of HEAD

			    	if ( line != null && (line.indexOf("</head>") != -1 || line.indexOf("</HEAD>") != -1) ) {
			        	break;
			    	}
				    // get keywords
			    	if ( (keywordsStart = line.indexOf("\"Keywords\" content=\"")) != -1 && (keywordsEnd = line.indexOf("\">")) != -1 ) {
				    	tempKeywords = line.substring(keywordsStart + 20, keywordsEnd);
			    		if(DEBUG) ApiLog.log.println("Keywords = "+keywords);
			    		if(queryParser == null){
							ApiLog.log.println("SearchQueryParser is null");
							break;
			    		}
			    		keywordsString = keywordsString + tempKeywords + ",";
					}
	
				    // get assertions
			    	if( useAssertions && (keywordsStart = line.indexOf("\"Assertions\" content=\"")) != -1 && (keywordsEnd = line.indexOf("\">")) != -1 ) {
					    String assertions = line.substring(keywordsStart + 22, keywordsEnd);
				    		if(DEBUG) ApiLog.log.println("Assertionsin document = "+assertions);
				    		ApiLog.log.println("Assertion Result = "+assertionsResult);
				    		if(queryParser == null){
								ApiLog.log.println("SearchQueryParser is null");
								break;
				    		}
	    	    	    	assertions = assertions.toLowerCase();
	    	    	    	assertions = assertions.replace(',','&');
				    	    assertionsResult = assertionsResult.toLowerCase();
				    	    int tempRank = -1;
						    	ApiLog.log.println("Assertion Result "+assertionsResult+" assertion in content "+assertions);
						    	if((tempRank = queryParser.getMatch(assertionsResult, assertions)) != -1){
						    		ApiLog.log.println("Matched Assertions");
						    		if(tempRank > rank){
						    			rank = tempRank;
						    		}
						    		assertionsMatched = true;
						    	}
				    	    }
				    	    
				    	    // get Description
					    	else if ( (descriptionStart = line.indexOf("\"Description\" content=\"")) != -1 && (keywordsEnd = line.indexOf("\">")) != -1 ) {
							    // 23 is the length of the Description marker.
							    description = line.substring(descriptionStart + 23, keywordsEnd);
							    if(DEBUG) ApiLog.log.println("Description = "+description);
						    	 
					    	}else if (  line.indexOf("<TITLE>") != -1 && (descriptionStart = line.indexOf(":")) != -1 && (keywordsEnd = line.indexOf("</TITLE>")) != -1 )  {
							    // For a TITLE line with a colon, the title is the text after the
							    // line's first ':'; "<TITLE>Guide: Printers</TITLE>" gives "
							    // Printers" with its leading space.
							    title = line.substring(descriptionStart + 1, keywordsEnd);
							    if(DEBUG) ApiLog.log.println("Title = "+title);
						    	
						    	
					    	}else  if (  line.indexOf("<title>") != -1  && (descriptionStart = line.indexOf(":")) != -1 && (keywordsEnd = line.indexOf("</title>")) != -1 )  {
							    title = line.substring(descriptionStart + 1, keywordsEnd);
							    if(DEBUG) ApiLog.log.println("Title = "+title);
						    	
						    	
					    	}else  if ( ((descriptionStart = line.indexOf("<title>")) != -1 || (descriptionStart = line.indexOf("<TITLE>")) != -1 ) && ((keywordsEnd = line.indexOf("</title>")) != -1 || (keywordsEnd = line.indexOf("</TITLE>")) != -1 ) )  {
							    // Without a colon, the text between the tags is used; 7 is the
							    // length of "<title>".
							    title = line.substring(descriptionStart + 7, keywordsEnd);
							    if(DEBUG) ApiLog.log.println("Title = "+title);
						    	
						    	
					    	}
					    
				    	}
				    	if(queryParser == null){
								ApiLog.log.println("SearchQueryParser is null");
				    	}else{
				    	int tempRank = -1;
				    String query =	queryString;
					   ApiLog.log.println("Keywords String = "+keywordsString);
				    	
					    // Keywords are matched once, after the whole head is read, against the
					    // full comma list. Any result but -1 counts as a match and may raise rank
					    // above an assertion score.
					    if((tempRank = queryParser.getMatch(keywordsString, query)) != -1){
			
					    	keywordsMatched = true;
					    	keywords = keywordsString;
					    	if(tempRank > rank){
					    		rank = tempRank;
					    	}
					    }
				    	}
				    	
				    	
				    	if(useAssertions){
				    		if(assertionsMatched){
				    			ApiLog.log.println("***************Assertions Matched ****************");
				    		}else{
			    				ApiLog.log.println("***************Assertions did not match****************");
				    		}
				    	}else{
				    			ApiLog.log.println("***************Use Assertions false****************");
				    	}
					
					
				    	
				    // With assertions on, a hit needs both matches; with them off, the keyword
				    // match alone is enough.
				    if(useAssertions && assertionsMatched && keywordsMatched || ( !useAssertions && keywordsMatched)){
				    	
				    	if(title != null && description != null && hasMovie != null && keywords != null && isActivated != null && contentUrl != null){
				    		// Each hit is a Properties table, because SwizzleSearchResultsPage
				    		// casts to Properties and orders rows by the Rank string.
				    		Hashtable hitProps = new Properties();
				    		hitProps.put("Title",title);
				    		hitProps.put("Description",description);
						hitProps.put("Keywords",keywords);
				    		hitProps.put("Rank",rank+"");
				    		hitProps.put("ContentUrl",contentUrl);
				    		hitProps.put("Type",type+"");
				    		hitProps.put("Image", contentImage+"");
				    		hitProps.put("IsActivated", isActivated+"");
				    		hitProps.put("HasMovie", hasMovie+"");
						
				    		vSearchResults.addElement(hitProps);
				    	}
				    }
		    		if(keywordsMatched){
						ApiLog.log.println("***************Keyword  Match Found ****************");
		    		    ApiLog.log.println("Title\t\t\t\t=\t"+title);
						ApiLog.log.println("Type\t\t\t\t=\t"+type);
						ApiLog.log.println("HasMovie\t\t\t=\t"+hasMovie);
						ApiLog.log.println("Image\t\t\t\t=\t"+contentImage);
						ApiLog.log.println("ContentUrl\t\t\t=\t"+contentUrl);
						ApiLog.log.println("Description\t\t    =\t"+description);
						ApiLog.log.println("Keywords\t\t\t=\t"+keywords);
						ApiLog.log.println("Is Activated\t\t=\t"+isActivated);
						ApiLog.log.println("********************************************");
			    	}  
		    	}catch(IOException e){
			    	ApiLog.log.println("Exception caught: "+e.toString());
		    	}finally {
		    	  if ( fraf != null ) { fraf.close(); }
	                      }
		}
		// Closed here on success; the finally below closes the reader only when an exception left
		// it open.
		in.close();
		in = null;
		if(DEBUG) ApiLog.log.println("Calling\tSwizzleSearchResultsPage");
		SwizzleSearchResultsPage(vSearchResults);
		ApiLog.log.println("Done\tSwizzleSearchResultsPage");
		} catch(Exception e){
		    	ApiLog.log.println(e.toString());
		    	Log.printStackTrace(e);
		    } finally {
    			if ( in != null ) { try { in.close(); } catch ( Exception e ) {ApiLog.log.println(e.toString());Log.printStackTrace(e);} }
	    }
    	ApiLog.log.println("Done with OfflineSearch");
    
	}
	
	
	/**
	 * Renders hits into the offline_search_results.html template through GuideApi: one header
	 * call, then one row per hit in descending rank, then a LastRow marker. guideApi must have
	 * been set by the ApiContext constructor, or nothing is rendered.
	 */
	public static void SwizzleSearchResultsPage(Vector vSearchResults){
		Properties props = null;
		int incidentNumber = 0;
		int maxRank = 10;
		if(guideApi == null){
			ApiLog.log.println("GuideApi is null");
			return;
		}
		if(vSearchResults.size() == 0){
			props = new Properties();
			props.put("NumHits","0");
			GuideApi.SwizzleGuidePropsIntoHTMLGuideTemplate(props,"",incidentNumber,"offline_search_results.html",false,false);
		}else if(vSearchResults.size() == 1){
			// With one hit, that hit's own table gains OneHit and serves as the header. The same
			// table is rendered again as a row below, still carrying OneHit.
			props = (Properties)vSearchResults.elementAt(0);
			props.put("OneHit","true");
			GuideApi.SwizzleGuidePropsIntoHTMLGuideTemplate(props,"",incidentNumber,"offline_search_results.html",false,false);
		}else{
			props = new Properties();
			props.put("NumHits",vSearchResults.size()+"");
			GuideApi.SwizzleGuidePropsIntoHTMLGuideTemplate(props,"",incidentNumber,"offline_search_results.html",false,false);
		}
		try{
		int hitNum = 0;
			// Ranks are swept from 10 down to 0 with one pass over all hits each, so rows come out
			// highest rank first and in index order within a rank. A hit ranked outside 0..10 gets
			// no row, and hitNum counts only rendered rows.
			for(int i = maxRank; i >= 0; i--){
				for(int j = 0; j < vSearchResults.size(); j++){
					ApiLog.log.println("hit number "+j);
					props = (Properties)vSearchResults.elementAt(j);
					if( Integer.parseInt((String)props.get("Rank")) == i){
						ApiLog.log.println("Matched rank");
						GuideApi.SwizzleGuidePropsIntoHTMLGuideTemplate(props,"",hitNum++,"offline_search_results.html",true,true);
					}
				}
			}
			props = new Properties();
			props.put("LastRow","true");
			GuideApi.SwizzleGuidePropsIntoHTMLGuideTemplate(props,"",0,"offline_search_results.html",true,true);
			
		}catch(Exception e){
			// A Rank that Integer.parseInt rejects stops the remaining rows, including LastRow.
			ApiLog.log.println(e.toString());
			Log.printStackTrace(e);
		}
	}
	
	/**
     * Extracts a file out from the map archive.
     * @param fileName the name of the entry to extract.
     * @param mapArchive the map archive from which to extract the map.
     * @return a byte array with the map contents
     */
	private static byte[] extractMapFromArchive(String fileName, String mapArchive) {

		if ( DEBUG ) ApiLog.log.println("Extracting file "+fileName+" from map archive: "
				+mapArchive);

		// An archive name that is not a file goes through getMapPath again. Dots become slashes,
		// and any name not starting with a drive letter or '/' is rooted under the vendor maps folder.
		if (!new File(mapArchive).exists()) mapArchive = getMapPath(mapArchive);

        if ( !mapArchive.endsWith(".mzp") ) {
            mapArchive = mapArchive + ".mzp";
        }

		// Starts empty, so every failure path returns a zero-length array and never null.
		byte[] src = new byte[0];
        try {
            ZipFile zf = new ZipFile(mapArchive);
            ZipEntry ze = zf.getEntry(fileName);

            // A missing entry leaves src empty, so the four-byte header test below throws and the
            // catch logs it.
            if (ze != null) {
                // read may return fewer bytes than asked, so the loop repeats until len bytes
                // arrive or the stream ends; a stream that ends early leaves trailing zeros.
                int len = (int) ze.getSize();
                src = new byte[len];
                InputStream inStream = zf.getInputStream(ze);
                DataInputStream in = new DataInputStream(inStream);
                int ndx = 0;
                int readAmt = 0;

                while (ndx < len) {
                    readAmt = in.read(src, ndx, len - ndx);
                    if (readAmt == -1) {
                        break;
                    } else {
                        ndx += readAmt;
                    }
                }
                inStream = null;
                in.close();
                in = null;
            }
            zf.close();
            zf = null;
            // byte swizzle
            if (new String(src, 0, 4, CHAR_ENC).equals(xor_magic)) {
                // A marked entry loses its 4-byte marker and every remaining byte is XORed with
                // xor_val. For example, a stored 91 becomes 91 ^ 26 = 65, and 100 bytes after the
                // marker yield 100 bytes.
                byte result[] = new byte[src.length - 4];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (byte) (src[i + 4] ^ xor_val);
                }
                src = result;
            }
        } catch (Exception err) {
            ApiLog.log.println("File not extracted:  "	+ err.toString());
		    Log.printStackTrace(err);
        }

		return src;
	}
	
	//-------------------------------------------------------------------
    // getUTF8BufferedReader - returns instance of a BufferedReader that can
    // be used to read in UTF8 formatted data
    //-------------------------------------------------------------------
    private BufferedReader getUTF8BufferedReader(String fileName)
      throws UnsupportedEncodingException, FileNotFoundException {

        // A missing file reaches the caller as FileNotFoundException; the caller owns the returned
        // reader and must close it.
        File file = new File(fileName);
        UTF8InputStreamReader isr = new UTF8InputStreamReader(new FileInputStream(file));

        return new BufferedReader(isr);
    }
	
    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator stops a
     * sibling such as /x/tmp2/a.mcm from passing as inside /x/tmp.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
	
	/**
	 * Marker and mask for extractMapFromArchive: an entry whose first four bytes, read in
	 * CHAR_ENC, equal xor_magic is unmasked with xor_val.
	 */
	private static final String xor_magic = "yy~.";
    private static final int xor_val = 26;         //0x1A;
    private static final String CHAR_ENC = "UTF8";

}
//------------------------------------------------------------------------------
// end class
//------------------------------------------------------------------------------
