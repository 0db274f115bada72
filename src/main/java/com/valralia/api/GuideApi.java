package com.valralia.api;

import com.valralia.util.Log;
import com.valralia.util.StringUtils;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * All state is static, so constructing a GuideApi resets the directories, map args and template
 * caches for every instance in the process. Several instances in use at once share and overwrite
 * this state.
 */
public class GuideApi
{
	private static final String GUIDE_DIR = "[motiveroot]/wwwroot/guides/";

	private static final String TEMPLATE_DIR = "[motiveroot]/vendors/[vendorId]/content/template/";

	private static final String MAP_DIR = "[motiveroot]/vendors/[vendorId]/maps/wt/[webtarget]/maps/";

	// Global "state" variables
	private static MapArgs margs;
	private static String installDir, vendorId, webtarget, mapName, mapPath,
			mainGuideMapName, guideContainerMapName;

	private static String mapDir, guideDir, templateDir;
	/**
	 * Filled by ConvertXMLEntitiesToHash and reset by setGuideArgs for each row.
	 */
	private static Hashtable flattenedXMLHash = null;

	// Number of the current row in the guide
	private static int rownum = -1;

	// IncidentDataApi for map arg and incident arg management
	private static IncidentDataApi incApi;

	private static String mainGuideTemplateFileName = "";

	// Property/template files
	private static String GUIDE_ROW_DETAILS_PROPERTIES_TEMPLATE = "guide_row_details.template", GUIDE_ROW_PROPERTIES_TEMPLATE = "guide_row.template", GLOBAL_GUIDE_PROPERTIES_TEMPLATE = "guide_global.template", GUIDE_CONTAINER_PROPERTIES_TEMPLATE = "guide_container.template",
// Encoding
	 DEF_ENCODING = "UTF8",
// template files for the html rendered guide
	GUIDE_HTML_TEMPLATE = "guide_results2.html",
			GUIDE_DETAILS_TABLE_HTML_TEMPLATE = "guide_details_table.html",
			GUIDE_DETAILS_HTML_TEMPLATE = "guide_details.html";

	// Motive args
	private static String GUIDE_VERSION_TAG = "GuideVersion2",
			MAIN_GUIDE_TEMPLATE_TAG = "MainGuideTemplate",
			GUIDE_DETAILS_TEMPLATE_TAG = "GuideDetailsTemplate",
			MAIN_GUIDE_TEMPLATE_PATH_TAG = "MainGuideTemplatePath",
			MAIN_GUIDE_DETAILS_TEMPLATE_PATH_TAG = "MainGuideDetailsTemplatePath",
// Additional Tag names for rendered html guide
	// start a section
	 BEGIN_GUIDE_SECTION_TAG = "StartGuideSection", GUIDE_SECTION_TITLE_TAG = "GuideSectionTitle", GUIDE_IMAGE_TAG = "GuideImage", GUIDE_SECTION_DESC_TAG = "GuideSectionDescription", GUIDE_COLUMN_LABELS_TAG = "GuideColumnLabels", GUIDE_COL1_LABEL_TAG = "GuideHeadingCol1", GUIDE_COL2_LABEL_TAG = "GuideHeadingCol2", GUIDE_COL3_LABEL_TAG = "GuideHeadingCol3", GUIDE_HEADING_TITLE_TAG = "GuideHeadingTitle", END_GUIDE_SECTION_TAG = "EndGuideSection", MAX_GUIDE_DETAIL_COLS_TAG = "MaxDetailColumns", GUIDE_DETAILS_COL_SEP_TAG = "GuideDetailsColSep", GUIDE_DETAILS_COL_SEP = "=", LAST_GUIDE_ROW_TAG = "LastGuideRow",
// guide row tags
	 GUIDE_ROW_NUM_TAG = "GuideRowNum", GUIDE_ROW_STATUS_TAG = "Status", GUIDE_ROW_DETAILS_FILE_TAG = "DetailsFile", GUIDE_ROW_CAT_UUID_TAG = "SearchCategoryUUID", HIDE_GUIDE_ROW_DETAILS_TAG = "HideDetails",
// guide box tags
	 START_GUIDE_BOX_TAG = "StartGuideBox", GUIDE_BOX_TITLE_TAG = "GuideBoxTitle", END_GUIDE_BOX_TAG = "EndGuideBox", GUIDE_BOX_IMAGE_TAG = "GuideBoxImage";

	/**
	 * Maximum [If] nesting depth in SwizzleHashDataIntoTemplate.
	 */
	private static int MAX_CONDITIONAL_LEVELS = 20;

	// cached templates for the html rendered guide, and the files they were read from
	private static Vector vGuideTemplate, vDetailsTemplate;
	private static String guideTemplateFile, detailsTemplateFile;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The API context providing install directory, vendor,
	 *            webtarget, map args and map path
	 */
	public GuideApi(ApiContext context)
	{
		GuideLog.log.println("*** GuideApi ***");

		installDir = context.getInstallDir();
		vendorId = context.getVendor();
		webtarget = context.getWebtarget();

		margs = context.getMapArgs();
		mapName = context.getMapPath();
		guideContainerMapName = context.getMapPath();

		incApi = new IncidentDataApi(context);
		incApi.allowGlobalUpdate = false;

		// A new instance drops the cached templates, so edited templates are reread.
		vGuideTemplate = new Vector();
		vDetailsTemplate = new Vector();

		Properties prop = new Properties();
		prop.put("[motiveroot]", installDir);
		prop.put("[vendorId]", vendorId);
		prop.put("[webtarget]", webtarget);

		// Expands the [motiveroot], [vendorId] and [webtarget] placeholders; for example,
		// GUIDE_DIR becomes installDir + "/wwwroot/guides/".
		guideDir = StringUtils.replace(GUIDE_DIR, prop);
		templateDir = StringUtils.replace(TEMPLATE_DIR, prop);
		mapDir = StringUtils.replace(MAP_DIR, prop);

		// mkdir creates only the last directory; if its parent is missing, the guide directory is
		// not created.
		File f = new File(guideDir);
		if (!f.exists())
			f.mkdir();

		mapPath = getMapPath(mapName);
		GuideLog.log.println("Map archive path is " + mapPath);
	}

	public void SetDebug(boolean debug)
	{
	}

	public String GetGuideContainerName()
	{
		return guideContainerMapName;
	}

	public int GetLastGuideRowNum()
	{
		return rownum;
	}

	/**
	 * This method resolves the path of the map archive for the map name
	 * passed in
	 * 
	 * @param mName
	 *            -The map name, or null to use the current map name
	 */
	private static String getMapPath(String mName)
	{
		String tmpMapName = mName;
		if (tmpMapName == null)
		{
			tmpMapName = mapName;
		}

		int index = tmpMapName.toLowerCase().indexOf(".mzp");
		if (index != -1)
		{
			tmpMapName = tmpMapName.substring(0, index);
		}

		int nameStart = tmpMapName.lastIndexOf('/') + 1;
		tmpMapName = tmpMapName.substring(0, nameStart) + tmpMapName.substring(nameStart).replace('.', '/');
		tmpMapName = tmpMapName + ".mzp";

		String mapPath = "";
		// check to see if it is an absolute path
		if (tmpMapName.charAt(1) == ':' || tmpMapName.charAt(0) == '/')
		{
			mapPath = tmpMapName;
		}
		else
		{
			mapPath = mapDir + tmpMapName;
		}

		return mapPath;
	}

	/**
	 * public method that will build the top level guide map
	 * 
	 * @return A result of true or false for the success of the overall method
	 */
	public boolean CreateGuide()
	{
		GuideLog.log.println("Creating Guide");
		GuideLog.log.println("mapName = " + mapName);
		GuideLog.log.println("template = " + GUIDE_CONTAINER_PROPERTIES_TEMPLATE);

		// clear out existing details file
		try
		{
			String filename = guideDir + GUIDE_DETAILS_HTML_TEMPLATE;
			BufferedWriter out = new BufferedWriter(new FileWriter(filename, false));
			out.newLine();
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			GuideLog.log.println("Exception caught:  " + e.toString());
			Log.printStackTrace(e);
		}

		return setGuideArgs(null, "", mapName, false, false, false,
				GUIDE_CONTAINER_PROPERTIES_TEMPLATE, null);
	}

	/**
	 * Creates a guide row without xml data
	 * 
	 * @return
	 */
	public boolean CreateGuideRow()
	{
		return setGuideArgs(null, "", "", false, true, true, null, null);
	}

	/**
	 * Creates a guide row from the given xml data
	 * 
	 * @param xmle
	 * @return
	 */
	public boolean CreateGuideRow(XMLEntity xmle)
	{
		return setGuideArgs(xmle, "", "", false, true, true, null, null);
	}

	/**
	 * Creates a guide row from the given xml data with a status
	 * 
	 * @param xmle
	 * @param status
	 * @return
	 */
	public boolean CreateGuideRow(XMLEntity xmle, String status)
	{
		return setGuideArgs(xmle, status, "", false, true, true, null, null);
	}

	public boolean CreateGuideRow(XMLEntity xmle, String status, String mapName)
	{
		return setGuideArgs(xmle, status, mapName, false, true, true, null, null);
	}

	public boolean CreateGuideRow(String status, String mapName)
	{
		GuideLog.log.println("Creating a guide row without xml entity");
		return setGuideArgs(null, status, mapName, false, true, true, null, null);
	}

	public boolean CreateGuideRow(XMLEntity xmle, String status, String mapName, String detailsPropTemplate)
	{
		return setGuideArgs(xmle, status, mapName, false, true, true, null, detailsPropTemplate);
	}

	public boolean CreateGuideRow(XMLEntity xmle, String status, String mapName, boolean keepUnrslv, String detailsPropTemplate)
	{
		return setGuideArgs(xmle, status, mapName, keepUnrslv, true, true, null, detailsPropTemplate);
	}

	/**
	 * Start guide section a new section title and description at the current
	 * guide position.
	 * 
	 * @param title
	 *            The title of the section.
	 * 
	 * @param description
	 *            A blurb about the section
	 * 
	 * @return True if the method succeeds, false otherwise
	 */
	public boolean StartGuideSection(String title, String description)
	{
		return StartGuideSection(title, description, "");
	}

	/**
	 * Appends a section-start block to the main guide output. The template name comes from
	 * MainGuideTemplate in the row properties, falling back to GUIDE_HTML_TEMPLATE. bsave is
	 * false, so no row number or details path is added and rnum -1 is not used.
	 */
	public boolean StartGuideSection(String title, String description, String image)
	{
		Properties props = null;
		String mainGuideRowTemplateFileName = GUIDE_HTML_TEMPLATE;

		props = ExtractPropertiesFileFromArchive(GUIDE_ROW_PROPERTIES_TEMPLATE, mainGuideMapName);

		// ExtractPropertiesFileFromArchive never returns null, so props can be read directly.
		String templateFileName = (String) props.get(MAIN_GUIDE_TEMPLATE_TAG);
		if (templateFileName != null)
		{
			mainGuideRowTemplateFileName = templateFileName;
		}

		// Now that we have the template file name, build a new property object
		// and swizzle it with the guide row information
		Properties tmpPropObject = new Properties();

		tmpPropObject.put(BEGIN_GUIDE_SECTION_TAG, "true");

		if (title != null)
		{
			tmpPropObject.put(GUIDE_SECTION_TITLE_TAG, title);
		}

		if (image != null && image != "")
		{
			tmpPropObject.put(GUIDE_IMAGE_TAG, image);
		}

		if (description != null)
		{
			tmpPropObject.put(GUIDE_SECTION_DESC_TAG, description);
		}

		SwizzleGuidePropsIntoHTMLGuideTemplate(tmpPropObject, "", -1, mainGuideRowTemplateFileName, true, false);

		return true;
	}

	/**
	 * Generic wrapper method for creating guide boxes
	 * 
	 * @param kind
	 *            A string value specifying "start" or "end"
	 * @param title
	 *            The title of the [optional] heading, may be null
	 * @param image
	 *            The image to attach to [optional] the heading, may be null
	 * 
	 * @return True or false, indicating success or failure of the method
	 */
	private boolean GuideBoxWrapper(String kind, String title, String image)
	{
		if (kind == null)
			return false;

		Properties props = null;
		String mainGuideRowTemplateFileName = GUIDE_HTML_TEMPLATE;

		props = ExtractPropertiesFileFromArchive(GUIDE_CONTAINER_PROPERTIES_TEMPLATE, mainGuideMapName);

		String templateFileName = (String) props.get(MAIN_GUIDE_TEMPLATE_TAG);
		if (templateFileName != null)
		{
			mainGuideRowTemplateFileName = templateFileName;
		}

		// Now that we have the template file name, build a new property object
		// and swizzle it with the guide row information
		Properties tmpPropObject = new Properties();

		if (kind.equals("start"))
		{
			tmpPropObject.put(START_GUIDE_BOX_TAG, "true");

			if (title != null)
			{
				tmpPropObject.put(GUIDE_BOX_TITLE_TAG, title);
			}

			if (image != null && image != "")
			{
				tmpPropObject.put(GUIDE_BOX_IMAGE_TAG, image);
			}
		}
		else if (kind.equals("end"))
		{
			tmpPropObject.put(END_GUIDE_BOX_TAG, "true");
		}

		SwizzleGuidePropsIntoHTMLGuideTemplate(tmpPropObject, "", -1,
				mainGuideRowTemplateFileName, true, false);
		return true;
	}

	/**
	 * Method to start a guide box with optional title
	 * 
	 * @param title
	 *            [optional]
	 * 
	 * @return True or false, indicating success or failure of the method
	 */
	public boolean StartGuideBox(String title, String image)
	{
		return GuideBoxWrapper("start", title, image);
	}

	public boolean StartGuideBox(String title)
	{
		return GuideBoxWrapper("start", title, null);
	}

	/**
	 * End the guide box.
	 * 
	 * @return True or false, indicating success or failure of the method
	 */
	public boolean EndGuideBox()
	{
		return GuideBoxWrapper("end", null, null);
	}

	public boolean CreateGuideHeading(String heading)
	{
		return CreateGuideHeading(heading, null);
	}

	public boolean CreateGuideHeading(String heading, String image)
	{
		// A null heading returns false without writing anything.
		if (heading == null)
			return false;

		Properties props = null;
		String mainGuideRowTemplateFileName = GUIDE_HTML_TEMPLATE;

		props = ExtractPropertiesFileFromArchive(GUIDE_ROW_PROPERTIES_TEMPLATE, mainGuideMapName);

		String templateFileName = (String) props.get(MAIN_GUIDE_TEMPLATE_TAG);
		if (templateFileName != null)
		{
			mainGuideRowTemplateFileName = templateFileName;
		}

		Properties tmpPropObject = new Properties();

		tmpPropObject.put(GUIDE_HEADING_TITLE_TAG, heading);
		if (image != null)
		{
			tmpPropObject.put(GUIDE_IMAGE_TAG, image);
		}

		SwizzleGuidePropsIntoHTMLGuideTemplate(tmpPropObject, "", -1, mainGuideRowTemplateFileName, true, false);
		return true;
	}

	public boolean CreateGuideColumnLabels()
	{
		return CreateGuideColumnLabels(null, null, null);
	}

	public boolean CreateGuideColumnLabels(String heading1, String heading2, String heading3)
	{
		Properties props = null;
		String mainGuideRowTemplateFileName = GUIDE_HTML_TEMPLATE;

		props = ExtractPropertiesFileFromArchive(GUIDE_ROW_PROPERTIES_TEMPLATE, mainGuideMapName);

		String templateFileName = (String) props.get(MAIN_GUIDE_TEMPLATE_TAG);
		if (templateFileName != null)
		{
			mainGuideRowTemplateFileName = templateFileName;
		}

		// Now that we have the template file name, build a new property object
		// and swizzle it with the guide row information
		Properties tmpPropObject = new Properties();

		tmpPropObject.put(GUIDE_COLUMN_LABELS_TAG, "true");

		if (heading1 != null && heading1 != "")
		{
			tmpPropObject.put(GUIDE_COL1_LABEL_TAG, heading1);
		}
		if (heading2 != null && heading2 != "")
		{
			tmpPropObject.put(GUIDE_COL2_LABEL_TAG, heading2);
		}
		if (heading3 != null && heading3 != "")
		{
			tmpPropObject.put(GUIDE_COL3_LABEL_TAG, heading3);
		}

		SwizzleGuidePropsIntoHTMLGuideTemplate(tmpPropObject, "", -1, mainGuideRowTemplateFileName, true, false);
		return true;
	}

	/**
	 * End the guide section at the current guide position.
	 * 
	 * @return True if the method succeeds, false otherwise
	 */
	public boolean EndGuideSection()
	{
		Properties props = null;
		String mainGuideRowTemplateFileName = GUIDE_HTML_TEMPLATE;

		props = ExtractPropertiesFileFromArchive(GUIDE_ROW_PROPERTIES_TEMPLATE, mainGuideMapName);

		String templateFileName = (String) props.get(MAIN_GUIDE_TEMPLATE_TAG);
		if (templateFileName != null)
		{
			mainGuideRowTemplateFileName = templateFileName;
		}

		Properties tmpPropObject = new Properties();
		tmpPropObject.put(END_GUIDE_SECTION_TAG, "true");

		SwizzleGuidePropsIntoHTMLGuideTemplate(tmpPropObject, "", -1, mainGuideRowTemplateFileName, true, false);
		return true;
	}

	/**
	 * This method sets the arg values for a row on the guide. The parameters
	 * used here may be null values.
	 * 
	 * @param xmle
	 *            -parent of the xml dataset
	 * @param status
	 *            -visible status of the guide row
	 * @param mName
	 *            -the name of the map archive to use
	 * @param keepUnresolved
	 *            -keep tags that can't be resolved in details output
	 * @param incr
	 *            -increment the row number
	 * @param save
	 *            -save the row number as a map arg
	 * @param rowTmpl
	 *            -row properties template, or null for the default
	 * @param detailsTmpl
	 *            -details properties template, or null for the default
	 */
	private static boolean setGuideArgs(XMLEntity xmle, String status, String mName, boolean keepUnresolved, boolean incr, boolean save, String rowTmpl, String detailsTmpl)
	{
		Hashtable prop = new Properties();

		GuideLog.log.println("setGuideArgs");

		// If status or map name passed in are null value abort
		if (status == null || mName == null)
		{
			return false;
		}

		// Vector for Details properties
		Vector vDetailsProps = null;

		// Mark the guide version
		if (incApi != null)
		{
			incApi.SetMapArg(GUIDE_VERSION_TAG, "true");
			incApi.SetIncidentArg(GUIDE_VERSION_TAG, "true", false);
		}

		// Guide row template; use the default if none was passed in
		String rtName = "";
		if (rowTmpl == null)
		{
			rtName = GUIDE_ROW_PROPERTIES_TEMPLATE;
		}
		else
		{
			rtName = rowTmpl;
		}

		GuideLog.log.println("setGuideArgs: Extracting " + rtName);

		Vector vRowProps = ExtractTextFileFromArchive(rtName, mName);

		// Global guide properties
		GuideLog.log.println("setGuideArgs: Guide container map name = " + guideContainerMapName);

		Vector vGlobalProps = new Vector();

		if (guideContainerMapName != null)
		{
			vGlobalProps = ExtractTextFileFromArchive(GLOBAL_GUIDE_PROPERTIES_TEMPLATE, guideContainerMapName);

			if (vRowProps == null)
			{
				vRowProps = new Vector();
			}

			// Global lines come after the row lines, so when both define a key, the global value
			// wins in guidePage.
			for (int i = 0; i < vGlobalProps.size(); i++)
			{
				GuideLog.log.println("Adding global data: " + vGlobalProps.elementAt(i));
				vRowProps.addElement(vGlobalProps.elementAt(i));
			}
		}

		// Guide Details properties
		String dName = "";
		if (detailsTmpl == null)
		{
			dName = GUIDE_ROW_DETAILS_PROPERTIES_TEMPLATE;
		}
		else
		{
			dName = detailsTmpl;
		}

		GuideLog.log.println("setGuideArgs: Extracting details file " + dName);

		// The details template comes from the row's own map archive, not the container's.
		vDetailsProps = ExtractTextFileFromArchive(dName, mName);

		if (vDetailsProps == null || vDetailsProps.size() == 0)
		{
			// we have no details template or this row has no details, hide it
			prop.put(HIDE_GUIDE_ROW_DETAILS_TAG, "true");
		}

		// actual number of columns in the guide detail
		int numdetailcols = 3;

		Hashtable columnHeadings = new Hashtable();

		// Clear out the hashtable
		flattenedXMLHash = new Hashtable();

		// Add guide-global props if they exist
		Hashtable props2 = null;

		if (xmle != null)
		{
			props2 = ConvertXMLEntitiesToHash(xmle);
		}
		else
		{
			GuideLog.log.println("setGuideArgs: No xml data");
			props2 = new Hashtable();
		}

		// first swizzle and the global data into the global template
		if (guideContainerMapName != null && vGlobalProps.size() > 0)
		{
			// Global values are resolved against the XML data first, then merged into props2,
			// overwriting XML attributes of the same name. This lets the row and details templates
			// refer to them.
			Properties globalProp = swizzleHashDataIntoTemplateAndConvertToProperties(props2, vGlobalProps, true);

			Enumeration enuPropertyKeys = globalProp.propertyNames();
			String propertyKey = "";
			String propertyValue = "";
			while (enuPropertyKeys.hasMoreElements())
			{
				propertyKey = (String) enuPropertyKeys.nextElement();

				if (propertyKey != null)
				{
					propertyValue = (String) globalProp.get(propertyKey);

					if (propertyValue != null)
					{
						props2.put(propertyKey, propertyValue);
					}
				}
			}
		}

		// Place status in the hashtable based on which html template
		if (rtName.equals(GUIDE_ROW_PROPERTIES_TEMPLATE))
		{
			props2.put(GUIDE_ROW_STATUS_TAG, status);
		}

		GuideLog.log.println("Template for HTML page properties");
		for (int i = 0; i < vRowProps.size(); i++)
		{
			GuideLog.log.println(vRowProps.elementAt(i));
		}

		// Swizzle the passed in hashtable with the
		// general template for the HTML page
		Properties guidePage = swizzleHashDataIntoTemplateAndConvertToProperties(props2, vRowProps, true);

		String numdetailcolsStr = null;
		// number of detail columns
		if ((numdetailcolsStr = (String) guidePage.get(MAX_GUIDE_DETAIL_COLS_TAG)) != null)
		{
			try
			{
				numdetailcols = Integer.parseInt(numdetailcolsStr.trim());
			}
			catch (NumberFormatException e)
			{
				// keep the default number of columns
			}
		}

		// Swizzle the details template with the passed in
		// hashtable. Get a Vector with the sentences in details.
		Vector vDetails = SwizzleHashDataIntoTemplate(props2, vDetailsProps, keepUnresolved);

		if (vDetails == null || vDetails.size() == 0)
		{
			// we have no details for this row; hide it
			guidePage.put(HIDE_GUIDE_ROW_DETAILS_TAG, "true");
		}

		String lastguiderow = incApi.GetMapArg(LAST_GUIDE_ROW_TAG);
		GuideLog.log.println("setGuideArgs: Last guide row was " + lastguiderow);

		// The last row number is re-read from the map arg on every call, so numbering continues
		// across GuideApi instances. For example, a stored "4" with incr gives row 5, and "5" is
		// saved back. A non-numeric stored value throws NumberFormatException out of this method.
		if (lastguiderow != null && !lastguiderow.equals(""))
		{
			rownum = ((new Integer(lastguiderow))).intValue();
		}

		if (incr)
		{
			rownum++;
		}

		if (save)
		{
			incApi.SetMapArg(LAST_GUIDE_ROW_TAG, rownum + "");
		}

		// Determine the details HTML template and swizzle the details into it
		String dTmpl = null;
		String colSep = null;

		if (guidePage == null || (dTmpl = (String) guidePage.get(GUIDE_DETAILS_TEMPLATE_TAG)) == null)
		{
			dTmpl = GUIDE_DETAILS_TABLE_HTML_TEMPLATE;
		}

		// Get the column separation characters for the details template
		if (guidePage == null || (colSep = (String) guidePage.get(GUIDE_DETAILS_COL_SEP_TAG)) == null)
		{
			colSep = GUIDE_DETAILS_COL_SEP;
		}

		// Details are appended before the row is written. With no details lines nothing is
		// appended, and the row carries HideDetails.
		swizzleDetailsVectorIntoHTMLTemplate(vDetails, dTmpl,
				numdetailcols, status, colSep, rownum);

		// The main template name is also the output file name under guideDir.
		// MainGuideTemplatePath therefore points at the rendered guide, not at the source
		// template.
		String guideRowTemplateFileName = GUIDE_HTML_TEMPLATE;
		if (guidePage == null
				|| (guideRowTemplateFileName = (String) guidePage
						.get(MAIN_GUIDE_TEMPLATE_TAG)) == null)
		{
			guideRowTemplateFileName = GUIDE_HTML_TEMPLATE;
		}

		GuideLog.log.println("Setting " + MAIN_GUIDE_TEMPLATE_PATH_TAG
				+ " to " + guideDir + guideRowTemplateFileName);

		if (incApi != null)
		{
			incApi.SetIncidentArg(MAIN_GUIDE_TEMPLATE_PATH_TAG, guideDir
					+ guideRowTemplateFileName, false);
			incApi.SetIncidentArg(MAIN_GUIDE_DETAILS_TEMPLATE_PATH_TAG,
					guideDir + GUIDE_DETAILS_HTML_TEMPLATE, false);
		}

		// Swizzle most recent guide row into html template
		// html file with props added.
		SwizzleGuidePropsIntoHTMLGuideTemplate(guidePage, status,
				rownum, guideRowTemplateFileName, incr, save);

		return true;
	}

	private static void debugPrintProperties(Properties prop)
	{
		Enumeration enuPropertyKeys = prop.propertyNames();
		String propertyKey = "";
		String propertyValue = "";

		while (enuPropertyKeys.hasMoreElements())
		{
			propertyKey = (String) enuPropertyKeys.nextElement();
			propertyValue = (String) prop.get(propertyKey);

			GuideLog.log.println(propertyKey + " = " + propertyValue);
		}
	}

	/**
	 * This method opens the HTML template, swizzles it with the most recent
	 * guide row properties and adds the results to the template file
	 * 
	 * @param props
	 *            -the Properties object to swizzle into the html template
	 * @param status
	 *            -status of the guide row
	 * @param rnum
	 *            -row number to update on the guide
	 * @param tname
	 *            -name of the html template file
	 * @param bincr
	 *            -append to the output file and add row number and details file
	 * @param bsave
	 *            -unused
	 */
	public static boolean SwizzleGuidePropsIntoHTMLGuideTemplate(Properties props, String status, int rnum, String tname, boolean bincr, boolean bsave)
	{
		GuideLog.log.println("SwizzleGuidePropsIntoHTMLGuideTemplate: templateFileName = " + tname);

		if (props == null)
		{
			GuideLog.log.println("SwizzleGuidePropsIntoHTMLGuideTemplate: props is null");
		}

		String guideRowTemplateFileName = templateDir + tname;
		// 
		// this
		// is
		// the
		// main
		// guide
		// template

		// Now that we have the template file name, build a new property object
		// and swizzle it with the guide row information
		Hashtable tmpVars = new Hashtable();

		// Status is always set, to "" when missing, so a [Status] tag in the template always
		// resolves.
		if (status != null && !status.equals(""))
		{
			tmpVars.put(GUIDE_ROW_STATUS_TAG, status);
		}
		else
		{
			tmpVars.put(GUIDE_ROW_STATUS_TAG, "");
		}

		// Add in path to details file
		if (bsave)
		{
			// For example, rnum 5 gives guideDir + "guide_row5.html".
			String detailsFileName = guideDir + "guide_row" + rnum + ".html";
			tmpVars.put(GUIDE_ROW_DETAILS_FILE_TAG, detailsFileName);
		}

		String catuuid = null;

		// A SearchCategoryUUID in props wins, because the loop below copies it over. The catUUID
		// map arg is only a fallback.
		if ((catuuid = (String) props.get(GUIDE_ROW_CAT_UUID_TAG)) == null)
		{

			//
			// if not defined in properties file, get it from map argument
			//
			if ((catuuid = incApi.GetMapArg("catUUID")) != null)
			{

				tmpVars.put(GUIDE_ROW_CAT_UUID_TAG, catuuid);
			}
		}

		Enumeration enuPropertyKeys = props.propertyNames();
		String propertyKey = null;
		String propertyValue = null;

		if (enuPropertyKeys != null)
		{
			while (enuPropertyKeys.hasMoreElements())
			{
				propertyKey = (String) enuPropertyKeys.nextElement();
				propertyValue = props.getProperty(propertyKey);

				// Keys beginning with "#" are treated as comments and are not passed to the
				// template.
				if (propertyKey != null && propertyValue != null
						&& !propertyKey.startsWith("#"))
				{
					tmpVars.put(propertyKey, propertyValue);
				}
			}
		}

		// Add remaining paramaters to varTable
		if (bsave)
		{
			tmpVars.put(GUIDE_ROW_NUM_TAG, rnum + "");
		}

		// Swizzle the temp properties into the
		// main html template
		BufferedReader in;

		// Template output
		Vector vTmpl = new Vector();

		// Detail line being read
		String sTmp;

		// open template
		GuideLog.log.println("Reading template at " + guideRowTemplateFileName);

		try
		{
			// The template is cached by full path. It is reread only when the path changes or the
			// cache is empty, so alternating between two templates rereads the file each time.
			if ((vGuideTemplate == null) || (vGuideTemplate.size() == 0) || !guideRowTemplateFileName.equals(guideTemplateFile))
			{
				vGuideTemplate = new Vector();
				guideTemplateFile = guideRowTemplateFileName;

				InputStreamReader inf = new InputStreamReader(
						new FileInputStream(guideRowTemplateFileName),
						DEF_ENCODING);
				in = new BufferedReader(inf);

				while ((sTmp = in.readLine()) != null)
				{
					vGuideTemplate.addElement(sTmp);
				}
				inf.close();
			}

			GuideLog.log.println("Calling SwizzleHashDataIntoTemplate");
			vTmpl = SwizzleHashDataIntoTemplate(tmpVars, vGuideTemplate, true);

			FileOutputStream outStream = new FileOutputStream(guideDir + tname, bincr);
			BufferedWriter outwriter = new BufferedWriter(new OutputStreamWriter(outStream, DEF_ENCODING));

			for (int i = 0; i < vTmpl.size(); i++)
			{
				outwriter.write((String) vTmpl.elementAt(i));
				outwriter.newLine();
				outwriter.flush();
			}
			outwriter.close();
		}
		catch (Exception e)
		{
			GuideLog.log.println(e.toString());
			Log.printStackTrace(e);
		}
		return true;
	}

	/**
	 * Doubles every backslash in column and heading values; for example, a\b becomes a\\b.
	 */
	private static String convertSlashes(String text)
	{
		if (text == null)
			return null;
		// convert "\" to "\\"
		if (text.indexOf((char) 0x5C) > 0)
		{
			String backslash = "\\";
			String token = null;
			StringBuffer sb = new StringBuffer();
			StringTokenizer st = new StringTokenizer(text, backslash, true);

			while (st.hasMoreElements())
			{
				token = st.nextToken();
				if (token.equals(backslash))
				{
					sb.append(backslash + backslash);
				}
				else
				{
					sb.append(token);
				}
			}

			return sb.toString();
		}

		return text;
	}

	/**
	 * This method opens the HTML Details template, swizzles the details lines
	 * into it and appends the result to the details file
	 * 
	 * @param vDetails
	 *            -the swizzled details lines
	 * @param tmpl
	 *            -details template file name
	 * @param numdetailcols
	 *            -maximum number of columns to embed into html template
	 * @param status
	 *            -status of the most recent guide row
	 * @param colSep
	 *            -column separator in the details lines
	 * @param rnum
	 *            -row number of the guide row
	 */
	private static boolean swizzleDetailsVectorIntoHTMLTemplate(Vector vDetails, String tmpl, int numdetailcols, String status, String colSep, int rnum)
	{

		if (vDetails == null || vDetails.size() == 0)
		{
			GuideLog.log.println("Details vector is null or zero length");
			return false;
		}

		// Template file name
		String detailsTemplateFileName = templateDir + tmpl;

		GuideLog
				.log
				.println("swizzleDetailsVectorIntoHTMLTemplate():  Opening and swizzling details template:  "
						+ detailsTemplateFileName);
		GuideLog
				.log
				.println("swizzleDetailsVectorIntoHTMLTemplate():  column separator = "
						+ colSep);
		GuideLog.log.println("swizzleDetailsVectorIntoHTMLTemplate(): "
				+ vDetails.size() + " details");

		// Details html template output
		Vector vTmpl = new Vector();

		try
		{
			BufferedReader in;

			// Detail line being read
			String sTmp;

			// Open the details template file, read it and perform swizzle
			RE patternmatcher;

			int index = -1;
			String foundTagString = "";
			String foundToken = "";

			// a map for tag value pairs
			Hashtable tagValues = new Hashtable();

			// Matches any letter, digit or space. A line without colSep becomes a heading only if
			// it has one of these, so lines of pure punctuation are dropped.
			patternmatcher = new RE("[a-zA-Z0-9 ]");

			// swizzle in each line of sorted detail and status image
			for (int i = 0; i < vDetails.size(); i++)
			{
				sTmp = ((String) vDetails.elementAt(i)).trim();
				index = -1;
				// column counter
				int j = 1;
				if (!sTmp.startsWith("#"))
				{
					if (sTmp.startsWith("**"))
					{
						tagValues.put("DetailsStatusRow" + i, status);
						sTmp = sTmp.substring(2, sTmp.length());
					}
					// Handling for details file where tokens have colSep chars
					// between them.
					if ((index = sTmp.indexOf(colSep)) != -1)
					{
						// StringTokenizer treats each character of colSep as a delimiter and skips
						// empty fields, so with "=" the line "a==b" gives two columns. Columns
						// past numdetailcols are dropped. For example, "Name=Value=Extra" with
						// numdetailcols 2 gives DetailsCol1Row0 "Name" and DetailsCol2Row0
						// "Value".
						StringTokenizer st2 = new StringTokenizer(sTmp, colSep);
						while (st2.hasMoreElements() && j <= numdetailcols)
						{
							if (j <= numdetailcols)
							{
								foundToken = (String) st2.nextElement();
								if (foundToken != null)
								{
									tagValues.put("DetailsCol" + j + "Row" + i, convertSlashes(foundToken.trim()));
								}
							}
							j++;
						}
					}
					else
					// Handling for when there are no colSep chars
					{
						// Store the line as a heading if it has any
						// letters, digits or spaces
						if (patternmatcher.getMatch(sTmp) != null)
						{

							tagValues.put("DetailsHeadingRow" + i, convertSlashes(sTmp));
						}
					}
				}
			}

			// Add remaining paramaters to varTable
			tagValues.put("GuideRowNum", rnum + "");

			if ((vDetailsTemplate == null) || (vDetailsTemplate.size() == 0) || !detailsTemplateFileName.equals(detailsTemplateFile))
			{
				vDetailsTemplate = new Vector();
				detailsTemplateFile = detailsTemplateFileName;

				InputStreamReader inf = new InputStreamReader(
						new FileInputStream(detailsTemplateFileName),
						DEF_ENCODING);
				in = new BufferedReader(inf);

				GuideLog.log.println("Reading Template");
				while ((sTmp = in.readLine()) != null)
				{
					vDetailsTemplate.addElement(sTmp);
				}
				inf.close();
			}
			else
			{
				GuideLog.log.println("Using Cached Template");
			}

			GuideLog
					.log
					.println("swizzleDetailsVectorIntoHTMLTemplate(): Swizzling swizzled properties into HTML template.");

			// keepUnresolved is false, so template lines for rows and columns not filled above are
			// dropped.
			vTmpl = SwizzleHashDataIntoTemplate(tagValues, vDetailsTemplate, false);

			GuideLog.log.println("swizzleDetailsVectorIntoHTMLTemplate(): Done swizzling HTML page.");

			// This is the same file that CreateGuide empties; each row appends to it.
			String detailsFileName = installDir + "/wwwroot/guides/" + GUIDE_DETAILS_HTML_TEMPLATE;

			GuideLog
					.log
					.println("swizzleDetailsVectorIntoHTMLTemplate(): Writing out swizzled details file.");
			FileOutputStream outStream = new FileOutputStream(detailsFileName,
					true);
			BufferedWriter outwriter = new BufferedWriter(
					new OutputStreamWriter(outStream, DEF_ENCODING));

			GuideLog
					.log
					.println("swizzleDetailsVectorIntoHTMLTemplate(): Created PrintWriter");
			for (int i = 0; i < vTmpl.size(); i++)
			{
				outwriter.write((String) vTmpl.elementAt(i));
				outwriter.newLine();
				outwriter.flush();
			}
			outwriter.close();
		}
		catch (Exception e)
		{
			GuideLog
					.log
					.println("swizzleDetailsVectorIntoHTMLTemplate(): Exception Caught: "
							+ e.toString());
			Log.printStackTrace(e);
		}
		return true;
	}

	/**
	 * This method is called when XML data is passed into setGuideArgs in order
	 * to store the data in a "flattened" state in a hashtable
	 * 
	 * @param xmle
	 *            -the xml entity to parse
	 */
	public static Hashtable ConvertXMLEntitiesToHash(XMLEntity xmle)
	{
		if (flattenedXMLHash == null)
		{
			flattenedXMLHash = new Hashtable();
		}

		if (xmle != null)
		{
			// Add the attributes to the hashtable
			for (Enumeration enu = xmle.GetAttributes(); enu.hasMoreElements();)
			{
				XMLAttribute attrib = (XMLAttribute) enu.nextElement();

				if (attrib.name != null && attrib.value != null)
				{
					flattenedXMLHash.put(attrib.name, attrib.value);
				}
			}

			// If there is another entity, go down the tree
			for (Enumeration enu = xmle.GetEntities(); enu.hasMoreElements();)
			{
				ConvertXMLEntitiesToHash((XMLEntity) enu.nextElement());
			}
		}
		return flattenedXMLHash;
	}

	/**
	 * Drops the listed punctuation and spaces and rejoins the pieces. The delimiter goes in only
	 * when both the text built so far and the next piece are longer than one character. For
	 * example, "foo bar's" with " " gives "foo bars", and "a b c" gives "abc". Input made only of
	 * separators is returned unchanged.
	 */
	public static String ReplaceSpecialChars(String s, String delimeter)
	{
		String currentToken = "";
		String orgi = s; // original string before being mangled
		String procStr = orgi;
		StringTokenizer st;

		// break up the string on special characters and spaces
		st = new StringTokenizer(orgi, ",.()&!<>~/:'\\$#{}\"%*`? ", false);
		// prefetch the first token
		if (st.hasMoreElements())
		{
			currentToken = (String) st.nextElement();
			procStr = currentToken;
		}
		// concat the remainder tokens
		while (st.hasMoreElements())
		{
			currentToken = (String) st.nextElement();
			// insert the delimiter only between multi-character tokens
			if (procStr.length() > 1 && currentToken.length() > 1)
			{
				procStr = procStr + delimeter + currentToken;

			}
			else
			{
				procStr = procStr + currentToken; // convert for broken out
													// single chars
			}
		}
		return procStr;
	}

	/**
	 * Keeps the first space-separated word and joins further words with relOp in upper case.
	 * splitTo -1 takes one more token; any other value takes up to splitTo - 1 more. AND and OR
	 * tokens, in any case, use up a slot but are not added. For example, "red and blue" with
	 * splitTo 3 and relOp "or" gives "red OR blue", and with splitTo -1 gives "red". Null inStr or
	 * relOp returns null. Input without a space skips the split but is still scrubbed when
	 * removeScrubChars is true.
	 */
	public String SplitWithBoolean(String inStr, int splitTo, String relOp, boolean removeScrubChars)
	{
		StringTokenizer st;
		String currentToken;
		String procStr = "";
		String retStr = "";
		if (inStr == null || relOp == null)
		{
			return null;
		}
		relOp = relOp.toUpperCase();

		// if inStr has a space, split it
		if (inStr.indexOf(" ") != -1)
		{
			st = new StringTokenizer(inStr, " ");
			// prefetch first token
			if (st.hasMoreElements())
			{
				currentToken = (String) st.nextElement();
				procStr = currentToken;
				retStr = procStr;
			}

			if (splitTo == -1)
			{
				// cap off the split at the next token
				if (st.hasMoreElements())
				{
					currentToken = (String) st.nextElement();
					// concat the term to the retStr only if
					// it's not a relOp
					if (currentToken != null
							&& (!currentToken.equalsIgnoreCase("AND") && !currentToken.equalsIgnoreCase("OR")))
					{
						procStr = " " + relOp + " " + currentToken;
						retStr = retStr + procStr;
					}
				}
			}
			else
			{
				// split for as many terms as we tell you!
				for (int i = 1; i < splitTo; ++i)
				{
					if (st.hasMoreElements())
					{
						currentToken = (String) st.nextElement();
						// concat the term to the retStr only if
						// it's not a relOp
						if (currentToken != null
								&& (!currentToken.equalsIgnoreCase("AND") && !currentToken.equalsIgnoreCase("OR")))
						{
							procStr = " " + relOp + " " + currentToken;
							retStr = retStr + procStr;
						}
						// else don't concat a relop
					}
				}
			}
		}
		else
		{
			// there is no space to split on, so pass the string
			// straight thru
			retStr = inStr;
		}
		
		if( removeScrubChars == true )
		{
		    // send whatever string we got back thru replace special chars
		    retStr = ReplaceSpecialChars(retStr, " ");
		}
		return retStr;
	}

	/**
	 * Each resolved line is split at its first "=". The key is trimmed but the value is not, and
	 * lines without "=" are dropped. Tags are resolved before splitting, so keys may hold tags
	 * too. Returns null only when data or tmpl is null.
	 */
	private static Properties swizzleHashDataIntoTemplateAndConvertToProperties(Hashtable data, Vector tmpl, boolean keepUnresolved)
	{
		GuideLog.log.println("swizzleHashDataIntoProperties");
		
		if (data == null || tmpl == null)
		{
			return null;
		}

		Vector vSwizzled = new Vector();

		vSwizzled = SwizzleHashDataIntoTemplate(data, tmpl, keepUnresolved);

		// Convert vector into a property file
		Properties prop = new Properties();

		String sTmp = null;

		String theVal = null;
		String theKey = null;

		int index = -1;

		try
		{
			String prefix = "";
			String postfix = "";

			GuideLog.log.println("************************************************");
			GuideLog.log.println("Swizzled template:");
			for (int i = 0; i < vSwizzled.size(); i++)
			{
				sTmp = (String) vSwizzled.elementAt(i);
				if ((index = sTmp.indexOf("=")) != -1)
				{
					theKey = sTmp.substring(0, index).trim();
					theVal = sTmp.substring(index + 1, sTmp.length());

					GuideLog.log.println(theKey + " = " + theVal);

					prop.put(theKey, theVal);
				}
			}
			GuideLog.log.println("************************************************");
		}
		catch (Exception e)
		{
			GuideLog.log.println("Exception caught:  " + e.toString());
		}
		return prop;
	}

	private static Properties convertVectorToProperties(Vector vProps)
	{
		if (vProps == null)
		{
			return null;
		}

		String sTmp = null;

		String theVal = null;
		String theKey = null;

		// create an empty properties object
		Properties prop = new Properties();

		// index of where an '=' sign is in the string
		int index = -1;

		for (int i = 0; i < vProps.size(); i++)
		{
			sTmp = (String) vProps.elementAt(i);
			if ((index = sTmp.indexOf("=")) != -1)
			{
				theKey = sTmp.substring(0, index).trim();
				theVal = sTmp.substring(index + 1, sTmp.length());

				prop.put(theKey, theVal);
			}
		}
		return prop;
	}

	public static Vector SwizzleHashDataIntoTemplate(Hashtable data, Vector tmpl)
	{
		return SwizzleHashDataIntoTemplate(data, tmpl, true);
	}

	/**
	 * This method is passed a vector from the generic html page template and
	 * swizzles the passed in data into it
	 * 
	 * @param data
	 *            -the data to swizzle into the template
	 * @param tmpl
	 *            -the vector holding the contents of the html template file
	 * @param keepUnresolved
	 *            -keep lines whose tags can't all be resolved
	 */
	public static Vector SwizzleHashDataIntoTemplate(Hashtable data, Vector tmpl, boolean keepUnresolved)
	{

		GuideLog.log.println("SwizzleHashDataIntoTemplate: Start");
		if (tmpl == null || tmpl.size() == 0)
		{
			GuideLog.log.println("SwizzleHashDataIntoTemplate(): template vector was null or zero length");
		}

		// Has value of the tag being requested (if
		// it exists in the hashtable)
		String foundTagValue = "";

		// Used to hold temp Strings
		String sTmp = "";

		String dottedLine = "";

		// Name of the current tag in the template
		String tag = "";

		// stack of flags indicating whether an [If] tag at each level
		// has been true
		int[] ifBooleanLevel = new int[MAX_CONDITIONAL_LEVELS];

		// current "if level"
		int ifLevel = -1;

		// column separator
		String colSep = "";

		String foundToken = "";
		// contents of the resulting template after swizzling
		Vector vResults = new Vector();

		// Log all the fields of the data hash
		Enumeration enuPropertyKeys = data.keys();
		String propertyKey = "";
		String propertyValue = "";

		while (enuPropertyKeys.hasMoreElements())
		{
			propertyKey = (String) enuPropertyKeys.nextElement();
			GuideLog.log.println(propertyKey + " = "
					+ ((String) data.get(propertyKey)));
		}

		for (int i = 0; i < tmpl.size(); i++)
		{
			// Get line from file, strip it of [ and ]
			// then write it out
			sTmp = (String) tmpl.elementAt(i);

			// Check for special [If] and [EndIf] tag
			int index;
			// [EndIf] is tested before [Else], and [Else] before [If. A line holding several
			// directives is handled as the first of these, and the rest of that line is dropped.
			if ((index = sTmp.indexOf("[EndIf]")) != -1)
			{
				if (ifLevel >= 0)
				{
					ifLevel--;
				}
				else
				{
					GuideLog.log.println("Template Error:  Mismatched If/EndIf at line " + i);
				}
			}
			else if ((index = sTmp.indexOf("[Else]")) != -1)
			{

				// [Else] turns a true level false. It turns a false level true only when the
				// parent level is true, so an else branch inside a skipped block stays skipped.
				if (ifLevel >= 0)
				{
					if (ifBooleanLevel[ifLevel] == 1)
					{
						ifBooleanLevel[ifLevel] = 0;
					}
					else if (ifBooleanLevel[ifLevel] == 0
							&& (ifLevel == 0 || ifBooleanLevel[ifLevel - 1] == 1))
					{
						ifBooleanLevel[ifLevel] = 1;
					}
				}
				else
				{
					GuideLog.log.println("Template Error:  Mismatched Else at line " + i);
				}
			}
			else if (ifLevel >= 0 && ifBooleanLevel[ifLevel] == 0)
			{
				// Here we check if we should ignore a line - to catch if
				// tags that were not met
				// and any sub-tags while ifBoolean is false
				// if ignore line
				if ((index = sTmp.indexOf("[If ")) != -1)
				{
					if (ifLevel + 1 < ifBooleanLevel.length)
					{
						// ifLevel represents the current nesting level
						ifLevel++;

						// start off with boolean value set to false.
						// previous
						// levels should already be false
						ifBooleanLevel[ifLevel] = 0;
					}
					else
					{
						GuideLog.log.println("Too much nesting of [If] statements.");
					}
				}
			}
			else
			{
				try
				{
					String origLine = sTmp;

					if ((index = sTmp.indexOf("[If ")) != -1)
					{

						// strip the tag to get if[*], of the if tag we
						// find.

						String ifTag = sTmp.substring(sTmp.indexOf("["), sTmp.lastIndexOf("]") + 1);

						// Need to trim the [] off one more time as to
						// isolate the actual if-tag
						if (ifTag.startsWith("[") && ifTag.endsWith("]") && ifTag.length() > 2)
						{
							ifTag = ifTag.substring(1, ifTag.length() - 1);
						}

						if (ifTag.startsWith("If "))
						{
							ifTag = ifTag.substring(3, ifTag.length());
						}

						GuideLog.log.println("Checking data hash for if-tag value of " + ifTag);

						// if the nested level is not too deep
						if (ifLevel + 1 < ifBooleanLevel.length)
						{
							ifLevel++; // increase the nesting level
							ifBooleanLevel[ifLevel] = 0; // this will be
															// correct if we
															// have a value
															// returned and
															// it's a
															// comparison of
															// 2 args like:
															// "foo" =
															// "bar"

							// variables for the Equals and Contains
							// functions
							String[] args = new String[2];

							// the syntax is [If <arg> Equals <arg>] or
							// [If <arg> Contains <arg>], where an arg is
							// either a quoted string or a key in the data
							// hash
							String funcPropTag = "";
							String funcPropVal = "";
							String EQUALS_tag = " Equals ";
							String CONTAINS_tag = " Contains ";
							int exp_index = -1;

							String foundOp = null;

							// Equals is looked for before Contains, so the first " Equals " in the
							// tag splits the arguments. Both operators need a space on each side
							// and this exact case.
							if ((exp_index = ifTag.indexOf(EQUALS_tag)) != -1 && (ifTag.length() > EQUALS_tag.length()))
							{
								foundOp = EQUALS_tag;

							}
							else if ((exp_index = ifTag.indexOf(CONTAINS_tag)) != -1 && (ifTag.length() > CONTAINS_tag.length()))
							{
								foundOp = CONTAINS_tag;
							}

							// If we found one of the expressions process it
							if (foundOp != null)
							{

								// first part of tag - to the left of the
								// operator
								args[0] = ifTag.substring(0, exp_index);

								// second part of tag - to the right of the
								// operator
								args[1] = ifTag.substring(
										exp_index + foundOp.length(),
										ifTag.length());

								// Results from the args; an arg that is
								// neither quoted nor in the hash stays as is
								String argResults[] = { args[0], args[1] };

								for (int l = 0; l < 2; l++)
								{
									if (args[l] != null
											&& args[l].length() > 0)
									{
										// check to see if the value is
										// enclosed in quotes, if it's not
										// quoted it
										// is a field
										if (args[l].startsWith("\"")
												&& args[l].endsWith("\"")
												&& args[l].length() >= 2)
										{
											// Remove the quotes
											argResults[l] = args[l]
													.substring(
															1,
															args[l].length() - 1);
										}
										else
										{
											String valueFromObect;

											// Take the value from the
											// hash, and use it as the arg
											if ((valueFromObect = (String) data
													.get(args[l])) != null)
											{
												argResults[l] = valueFromObect;
											}
										}
									}
								}

								if ((foundOp.equals(EQUALS_tag) && argResults[0].equalsIgnoreCase(argResults[1]))
										|| (foundOp.equals(CONTAINS_tag) && argResults[0].indexOf(argResults[1]) != -1))
								{
									if (ifLevel == 0
											|| ifBooleanLevel[ifLevel - 1] == 1)
									{
										ifBooleanLevel[ifLevel] = 1;
									}
								}
							}
							else
							{
								String valueFromRequest;

								// A key that is present counts as true even when its value is
								// empty.
								if ((valueFromRequest = (String) data
										.get(ifTag)) != null)
								{
									GuideLog.log.println("Value for if-tag from data hash = " + valueFromRequest);

									if (ifLevel == 0
											|| ifBooleanLevel[ifLevel - 1] == 1)
									{
										ifBooleanLevel[ifLevel] = 1;
									}
								}
								else
								{
									GuideLog.log.println("No value found for if-tag " + ifTag + " from data hash");
								}
							}
						}
						else
						{
							GuideLog.log.println("Too much nesting of [If] statements.");
							return vResults;
						}
					}
					else
					{
						// The included file's lines are copied without tag replacement. A path
						// without a drive spec or leading '/' is prefixed with installDir + "/".
						// The directive line then goes through tag replacement like any other
						// line.
						if ((index = sTmp.indexOf("[IncludeDetails ")) != -1)
						{
							String inc = sTmp.trim();

							GuideLog.log.println("Include line = " + sTmp);

							// If brackets are around this tag, need to remove
							// them
							if (inc.startsWith("[") && inc.endsWith("]")
									&& inc.length() > 2)
							{
								inc = inc.substring(1, inc.length() - 1);
							}

							if (inc.startsWith("IncludeDetails "))
							{
								inc = inc.substring(15, inc.length());
							}

							// Value from the hash
							String valueFromObject = "";

							if (inc.startsWith("\"") && inc.endsWith("\"")
									&& inc.length() >= 2)
							{
								// Remove the quotes
								valueFromObject = inc.substring(1, inc.length() - 1);
							}
							else
							{
								// Take the value from the hash, and use it as
								// the arg; valueFromObject stays "" if no
								// value was found
								String hashValue;
								if ((hashValue = (String) data.get(inc)) != null)
								{
									valueFromObject = hashValue;
								}
							}

							if (valueFromObject != null)
							{
								// Check to see if the value starts with a
								// drive spec or '/'; if not, tack on the
								// install directory
								if (valueFromObject.charAt(1) != ':' && valueFromObject.charAt(0) != '/')
								{
									valueFromObject = installDir + "/" + valueFromObject;
								}

								GuideLog.log.println("Including file = " + valueFromObject);

								InputStreamReader inputFile; // File to include

								inputFile = new InputStreamReader(new FileInputStream(valueFromObject), DEF_ENCODING);

								BufferedReader in = new BufferedReader(
										inputFile);

								// Line read from the included file
								String generalLine = "";

								while ((generalLine = in.readLine()) != null)
								{
									vResults.addElement(generalLine);
								}
								inputFile.close();

								GuideLog.log.println("Done including file");
							}
						}

						// Replace line tags with data from the hashtable
						String foundTag = "";

						// flag to determine whether or not there were non
						// swizzled tags left in the line
						boolean bIsResolved = true;

						// flag to determine whether or not the line may have
						// been modified by a swizzle
						boolean bLineIsSwizzled = false;

						// RE for getting all the possible
						// tag pairs
						RE patternmatcher = new RE("\\[[^\\[^\\]]*\\]");

						REMatch[] foundTags;

						boolean lookedForTagProcessed = true;

						// Tags are collected once from the original line, but the check below runs
						// on the replaced line. A value that itself contains bracketed text
						// therefore makes the line count as unresolved.
						if ((foundTags = patternmatcher.getAllMatches(sTmp, 0)) != null
								&& (foundTags.length > 0))
						{

							bLineIsSwizzled = true;

							// At this point, go through all the tags found and
							// attempt to replace them in the template
							for (int l = 0; l < foundTags.length; l++)
							{

								// get the tag pair from the line
								foundTag = foundTags[l].toString();

								// strip the tag pair to get inner value
								String sValue = foundTag;
								sValue = sValue.substring(
										sValue.indexOf("["),
										sValue.lastIndexOf("]") + 1);

								if (sValue.startsWith("[") && sValue.endsWith("]") && sValue.length() > 2)
								{
									sValue = sValue.substring(1, sValue.length() - 1);
								}
								GuideLog.log.println("SwizzleHashDataIntoTemplate: Checking data hash for value of " + sValue);
								String valueFromObject = null;

								if ((valueFromObject = (String) data.get(sValue)) != null)
								{

									GuideLog.log.println("SwizzleHashDataIntoTemplate: Value from data hash = " + valueFromObject);
									// found a tag, lets replace it
									String tagToSwapOut = foundTag;
									// Every occurrence of this tag on the line is replaced at
									// once.
									String tagToSwapIn = valueFromObject.trim();

									// Replace tag with the value from the hash
									RE r = new RE("\\[" + sValue + "\\]");
									sTmp = r.substituteAll(sTmp, tagToSwapIn, 0);

								}
								else
								{
									GuideLog.log.println("No value found for tag from data hash");
								}
							}

							// check whether any tags are left unresolved
							if (patternmatcher.getMatch(sTmp) != null)
							{
								bIsResolved = false;
							}

						}

						// Write out the line if its [If] level is true
						if (ifLevel == -1 || ifBooleanLevel[ifLevel] == 1)
						{
							// only write out lines with unresolved tags if
							// they are to be kept
							if (bLineIsSwizzled == false
									|| (bLineIsSwizzled == true && (bIsResolved == true || keepUnresolved)))
							{
								vResults.addElement(sTmp);
							}
						}
					}
				}
				catch (Exception e)
				{
					GuideLog.log.println("SwizzleHashDataIntoTemplate: Exception caught:  " + e.toString());
					Log.printStackTrace(e);
				}
			}
		}
		return vResults;
	}

	/**
	 * This method extracts a file from the map archive as a bytestream
	 * 
	 * @param FileName
	 *            -file to get
	 * @param mName
	 *            -map name, or null to use the current map
	 */
	protected static java.io.InputStream extractFromArchive(String FileName, String mName)
	{
		if (FileName == null)
			return null;

		String tmpMapName = getMapPath(mName);

		GuideLog.log.println("extractFromArchive(" + FileName + ", " + tmpMapName + ")");

		// check to see if the map archive exists
		File objFile = new File(tmpMapName);
		if (!objFile.exists())
		{
			GuideLog.log.println("no such map archive : " + tmpMapName);
			return null;
		}

		java.io.InputStream inStream;
		ZipFile thisArchive = null;

		// load content from map archive
		try
		{
			thisArchive = new ZipFile(tmpMapName);

			if (thisArchive == null)
				return null;

			ZipEntry thisEntry = thisArchive.getEntry(FileName);
			if (thisEntry == null)
				return null;

			inStream = thisArchive.getInputStream(thisEntry);

			// Get the file as a byte array
			byte[] b = new byte[(int) thisEntry.getSize()];
			int ofs = 0;
			int len = 0;
			// The loop ends once the buffer is full, because a read of zero length returns 0.
			while ((len = inStream.read(b, ofs, b.length - ofs)) > 0)
			{
				ofs += len;
			}
			thisArchive.close();

			// Create stream to return to caller
			inStream = new ByteArrayInputStream(b);
		}
		catch (IOException e)
		{
			Log.printStackTrace(e);
			return null;
		}
		finally
		{
			try
			{
				if (thisArchive != null)
					thisArchive.close();
			}
			catch (IOException e)
			{
			}
		}

		return inStream;
	}

	/**
	 * This method extracts a properties file from the current map archive as
	 * a Properties object
	 * 
	 * @param String
	 *            FileName -properties file to extract
	 * @return Properties object from the fileName name parameter
	 */
	public static Properties ExtractPropertiesFileFromArchive(String FileName)
	{
		return ExtractPropertiesFileFromArchive(FileName, null);
	}

	/**
	 * This method extracts a properties file from a map archive as a
	 * Properties object. Comment lines are skipped.
	 * 
	 * @param String
	 *            FileName -properties file to extract
	 * @param String
	 *            mName -map name, or null to use the current map
	 * @return Properties object from the fileName name parameter
	 */
	public static Properties ExtractPropertiesFileFromArchive(String FileName, String mName)
	{
		GuideLog.log.println("ExtractPropertiesFileFromArchive(" + FileName + ", " + mName + ")");

		Properties prop = new Properties();

		String grHolder = "";
		int index = -1;
		String propertyName = "";
		String propertyValue = "";
		Vector file = new Vector();

		if (FileName == null)
		{
			return prop;
		}

		try
		{
			InputStream inStream;

			// Get the properties as a stream
			inStream = extractFromArchive(FileName, mName);

			if (inStream == null)
			{
				return prop;
			}

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inStream, DEF_ENCODING));

			while ((grHolder = reader.readLine()) != null)
			{
				if (grHolder != null && grHolder.length() >= 1
						&& !grHolder.startsWith("#"))
				{
					if ((index = grHolder.indexOf("=")) > 0
							&& index < grHolder.length())
					{
						prop.put(grHolder.substring(0, index), grHolder
								.substring(index + 1));
					}
				}
			}
			reader.close();
		}
		catch (Exception e)
		{
			GuideLog.log.println("ExtractPropertiesFileFromArchive: File not extracted:  " + e.toString());
			Log.printStackTrace(e);
		}
		return prop;
	}

	/**
	 * This method extracts a text file from a map archive as a vector of
	 * strings. Each non-comment line of the file is stored as an element in
	 * the vector.
	 * 
	 * @param String
	 *            FileName -the file to extract
	 * @param String
	 *            mName -map name, or null to use the current map
	 * @return Vector of lines
	 */
	public static Vector ExtractTextFileFromArchive(String FileName, String mName)
	{
		GuideLog.log.println("ExtractTextFileFromArchive(" + FileName + ", "
				+ mName + ")");

		String grHolder;

		Vector file = new Vector();

		if (FileName == null)
		{
			return file;
		}

		try
		{
			// Get the file as a stream
			InputStream inStream = extractFromArchive(FileName, mName);

			if (inStream == null)
			{
				return file;
			}

			// read this file into the vector
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inStream, DEF_ENCODING));

			while ((grHolder = reader.readLine()) != null)
			{
				if (grHolder != null && grHolder.length() >= 1
						&& !grHolder.startsWith("#"))
				{
					file.addElement(grHolder);
				}
			}

			reader.close();
		}
		catch (Exception e)
		{
			GuideLog.log.println("File not extracted:  " + e.toString());
			Log.printStackTrace(e);
		}
		GuideLog.log.println("Length of file vector is " + file.size());
		return file;
	}
}
