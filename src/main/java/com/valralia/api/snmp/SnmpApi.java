package com.valralia.api.snmp;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;
import com.valralia.util.NestedProperties;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 
 Base class for SNMP support: Get, GetNext and Set requests against one
 agent, plus lookups of the OIDs and names bound to tags in oid.properties.
 
******************************************************************************/

public abstract class SnmpApi extends MapError
{
	// instance variables

	/// utility stuff

	private static SnmpSession session;                 // Agent communication/state info.
	private static String ip;

	/**
	 * Default for the Vector Get overload; true asks the session to fetch OIDs one at a time.
	 */
	private static boolean getOidsOneByOne = true;

	/// holds our OIDS, by name, and any OIDs/Names added by callers

	private static NestedProperties privateOidData = new NestedProperties(null);
	/**
	 * Starts as the dictionary loaded from oid.properties; AddSnmpData replaces it with a layer
	 * that wraps the previous one.
	 */
	private static NestedProperties oidsAndNames = privateOidData;

	//------------------------------------------------------------------------------

	public static String MIB2 = null;

	/// initialize static class variables

	static
	{
		/// time to load our oid dictionary

		try
		{
			// A null loader means the bootstrap loader, so the system resource lookup is used
			// instead.
			ClassLoader loader	= SnmpApi.class.getClassLoader();

			/// have we got a custom loader?

			if (loader != null)
			{
				InputStream in = loader.getResourceAsStream("oid.properties");
		
				// Only logged; load(null) then throws and lands in the catch below, leaving the
				// dictionary empty.
				if (in == null)
					ApiLog.log.println("null input stream 1");
									
				((Properties) oidsAndNames).load(in);
		
				// MIB2 is set only on the custom-loader path and stays null otherwise.
				MIB2		= oidsAndNames.getProperty("mib2");		// stash our mib2 var
			}
			else
			{
				InputStream in = ClassLoader.getSystemResourceAsStream("oid.properties");
		
				if (in == null)
					ApiLog.log.println("null input stream 2");
					
				((Properties) oidsAndNames).load(in);
			}
		}
		catch (Exception e)
 		{
			ApiLog.log.println("SnmpApi: Error loading OIDs : "+e);
		}
	}

	//------------------------------------------------------------------------------
	//
	// Constructor
	//
	//------------------------------------------------------------------------------

	public SnmpApi(ApiContext context)
	{
	}
	
	//------------------------------------------------------------------------------
	//
	// Security check to see if net access is okay.
	//
	//------------------------------------------------------------------------------

	protected abstract boolean isNetAccessAllowed();	// defined in extension classes.

	//------------------------------------------------------------------------------
	//
	// StartSession
	//
	//------------------------------------------------------------------------------

	public boolean StartSession(String agentAddr)
	{
		if(agentAddr == null)
				return false;

		return(StartSession(agentAddr, "public"));
	}

	/**
	 * Session and agent address are static, so starting a session here replaces the one used by
	 * every instance.
	 */
	public boolean StartSession(String agentAddr, String comString, int agentPort, int ClntPort)
	{
		if (agentAddr == null || comString == null)
			return false;

		// The address is stored before the permission check, so a denied start still changes it.
		this.ip = agentAddr;

		if(!isNetAccessAllowed())	// PERMISSION CHECK!
		{
			ApiLog.log.println("Net Access Denied:  Cannot open "+ agentAddr);
			return false;
		}

		session = new SnmpSession();
		session.setCommunity(comString);
		session.setRemotePort(agentPort);

		return true;
	}

	public boolean StartSession(String agentAddr, String comString)
	{
		if (agentAddr == null || comString == null)
			return false;

		this.ip = agentAddr;

		if(!isNetAccessAllowed())	// PERMISSION CHECK!
		{
			ApiLog.log.println("Net Access Denied:  Cannot open "+ agentAddr);
			return false;
		}

		session = new SnmpSession();

		session.setCommunity(comString);

		// The community string is a credential and stays out of the log.
		ApiLog.log.println("Started SNMP session with:  ip = " + agentAddr);

		return true;
	}

	//------------------------------------------------------------------------------
	//
	// SnmpGetNext Methods
	//
	//------------------------------------------------------------------------------

	public XMLEntity GetNext(Vector oids, String entityLabel)
	{
		XMLEntity response = new XMLEntity("GetNext");		// initialize error entity

		if (oids == null)
			return(MapError.paramError(response, "oids"));

		if (entityLabel == null)
			return(MapError.paramError(response, "entityName"));

		String [] nlist = new String[oids.size()];

		oids.copyInto(nlist);
		return(GetNext(nlist,entityLabel));
	}

	public XMLEntity GetNext(String [] oids, String entityLabel)
	{
		XMLEntity response = new XMLEntity("GetNext"); // initialize error entity

		if (oids == null)
			return(MapError.paramError(response, "oids"));

		if (entityLabel == null)
			return(MapError.paramError(response, "entityName"));

		// Never reached: the null label was already handled above.
		if(entityLabel == null)
			return null;

		XMLEntity xe = new XMLEntity(entityLabel) ; //make output table
		Object oneRequest = null;
		Object list;
		Object requestList = null;

		// Without a prior StartSession the result is an error entity, not null.
		if(session == null)		// er, um, where's our session data?????
			return(MapError.noInitError(xe, "session"));

		try
		{
			if(!isNetAccessAllowed())	// PERMISSION CHECK!
		{
			ApiLog.log.println("Net Access Denied:  Cannot perform SNMP GETNEXT");
			return null;
			}

			// Each element is either an SnmpErrors or an array whose entries are SnmpErrors or
			// SnmpVarBind.
			Vector vector = session.getNext(ip, oids);

			if (vector == null)
			{
				ApiLog.log.println("No response from agent");
				return null;
			}

			Enumeration enumeration = vector.elements();

			while(enumeration.hasMoreElements())
			{
				list = enumeration.nextElement();

				if(list instanceof SnmpErrors)
				{
					oneRequest = list;

					ApiLog.log.println("SNMP Error: Type = " + ((SnmpErrors) oneRequest).getType() + " Code = " + ((SnmpErrors) oneRequest).getCode() + "\n");
				}
				else
				{
					requestList = list;

					Object [] Array = (Object []) requestList;

					for(int i = 0; i < Array.length; i++)
					{
						if(Array[i] instanceof SnmpErrors)
						{ // There was an error
							oneRequest = Array[i];
							ApiLog.log.println("SNMP Error: Type = " + ((SnmpErrors) oneRequest).getType() + " Code = " + ((SnmpErrors) oneRequest).getCode() + "\n");
						}
						else
						{ // Everything OK
							SnmpVarBind snmpvb = (SnmpVarBind) Array[i];

							if ((snmpvb != null) && (snmpvb.getValue() != null) && (snmpvb.getName() != null))
							{
								String key		= snmpvb.getName();
								String value;

								// Byte values become text through the platform default charset.
								if (snmpvb.getValue() instanceof byte[])
									value = new String((byte[]) snmpvb.getValue());
								else
									value = snmpvb.getValue().toString();

								ApiLog.log.println(key + ":  " + value + "\n");

								// Never true: both branches above give a non-null string.
								if (value == null)
									value = "NO DATA";

								// Keys are the OID names, so a repeated OID writes to the same
								// attribute.
								xe.AddAttribute(key, value);	// add SNMP response to XML table
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ApiLog.log.println("Exception caught performing SNMP GETNEXT:  " + ex.toString());
			ex.printStackTrace(ApiLog.log);
		}

		return xe;
	}

	//------------------------------------------------------------------------------
	//
	// SnmpSet Method
	//
	//------------------------------------------------------------------------------

	public XMLEntity Set(String [] oids, String entityLabel, SnmpVar [] values)
	{
		if(entityLabel == null)
			return null;

		XMLEntity xe = new XMLEntity(entityLabel) ; //make output table
		SnmpVarBind snmpvb;			// incoming snmp vars
		int i;
		Object oneRequest = null;
		Object  requestList = null;

		if(session == null)			// er, um, where's our session data?????
			return(MapError.noInitError(xe, "session"));

		try
		{
			if(!isNetAccessAllowed())	// PERMISSION CHECK!
		{
			ApiLog.log.println("Net Access Denied:  Cannot perform SNMP SET");
			return null;
			}

			// Entries line up with oids and values; each is an SnmpErrors or SnmpVarBind.
			Object [] setArray = session.set(ip, oids, values);

			if (setArray == null)
			{
				ApiLog.log.println("\nError: No response from agent.\n");
				return null;
			}

			for(i = 0; i < setArray.length; i++)
			{
				requestList = setArray[i];
					if(requestList instanceof SnmpErrors)
					{ // There was an error
						oneRequest = requestList;
						ApiLog.log.println("SNMP Error: Type = " + ((SnmpErrors) oneRequest).getType() + " Code = " + ((SnmpErrors) oneRequest).getCode() + "\n");
					}
					else
					{ // Everything OK

						snmpvb = (SnmpVarBind) requestList;

						if ((snmpvb != null) && (snmpvb.getValue() != null) && (snmpvb.getName() != null))
						{
							String key,value;
							key = snmpvb.getName();  // oid address
							if(snmpvb.getValue() instanceof byte[])
								value = new String((byte[]) snmpvb.getValue());
							else
								value = snmpvb.getValue().toString();

							ApiLog.log.println(key + ":  " + value + "\n");

							if (value == null)
								value = "NO DATA";

							xe.AddAttribute(key, value);	// add SNMP response to entity table
						}
					}
			}
		}

		catch(Exception ex)
		{
			ApiLog.log.println("Exception caught performing SNMP SET" + ex.toString());
		}

		return xe;
	}

	//------------------------------------------------------------------------------
	//
	// SnmpGet Methods
	//
	//------------------------------------------------------------------------------

	public XMLEntity Get(Vector oids, String entityLabel)
	{
		XMLEntity response = new XMLEntity("Get");			// initialize error entity

		if (oids == null)
			return(MapError.paramError(response, "oids"));

		if (entityLabel == null)
			return(MapError.paramError(response, "entityName"));

		String [] nlist = new String[oids.size()];

		oids.copyInto(nlist);
		// Uses the class default getOidsOneByOne (true).
		return(Get(nlist, entityLabel, getOidsOneByOne));
	}

	public XMLEntity Get(Vector oids, String entityLabel, boolean getOneByOne)
	{
		XMLEntity response = new XMLEntity("Get");			// initialize error entity

		if (oids == null)
			return(MapError.paramError(response, "oids"));

		if (entityLabel == null)
			return(MapError.paramError(response, "entityName"));

		String [] nlist = new String[oids.size()];

		oids.copyInto(nlist);
		return(Get(nlist, entityLabel, getOneByOne));
	}

	public XMLEntity Get(String [] oids, String entityLabel, boolean getOneByOne)
	{
		XMLEntity response = new XMLEntity("Get");			// initialize error entity

		if (oids == null)
			return(MapError.paramError(response, "oids"));

		if (entityLabel == null)
			return(MapError.paramError(response, "entityName"));

		XMLEntity xe = new XMLEntity(entityLabel) ; //make output table
		Object oneRequest;

		if(session == null)			// er, um, where's our session data?????
			return(MapError.noInitError(xe, "session"));

		try
		{
			if(!isNetAccessAllowed())	// PERMISSION CHECK!
		{
			ApiLog.log.println("Net Access Denied:  Cannot perform SNMP GET");
			return null;
			}

			// A null array means no response and gives null, unlike a missing session, which gives
			// an error entity.
			Object [] snmpAr = session.get(ip, oids, getOneByOne);

			if (snmpAr == null)
			{
				ApiLog.log.println("\nError: No response from agent.\n");
				return null;
			}

			for(int i = 0; i < snmpAr.length; i++)
			{
				oneRequest = snmpAr[i];

				if (oneRequest instanceof SnmpErrors)
				{ // There was an error
					SnmpErrors err = (SnmpErrors) oneRequest;
					ApiLog.log.println("SNMP Error: Type = " + err.getType() + " Code = " + err.getCode() + "\n");
					// Failed OIDs get no attribute; convert2ColTo3ColXML later labels them "NO
					// DATA".
					continue;
				}

				// Everything OK

				SnmpVarBind snmpvb = (SnmpVarBind) oneRequest;

				if ((snmpvb != null) && (snmpvb.getValue() != null) && (snmpvb.getName() != null))
				{
					String key = snmpvb.getName();
					String value;

					if (snmpvb.getValue() instanceof byte[])
						value = new String((byte[]) snmpvb.getValue());
					else
						value = snmpvb.getValue().toString();

					if (value == null)
						value = "NO DATA";

					xe.AddAttribute(key, value);	// add SNMP response to entity table
				}
			}
		}
		catch(Exception ex)
		{
			ApiLog.log.println("Exception caught performing SNMP GET" + ex.toString());
			ex.printStackTrace(ApiLog.log);
		}

		return xe;
	}

	//------------------------------------------------------------------------------
	//
	//  The tag value lookup workhorse.  Looks up the oid and name tags for whatever
	//  one passes into tagName.  It then tries to read the output as a 2-column table.
	//  If it doesn't get that, it formats it as a 3-column table.  It creates as many
	//  entities called "SNMP Response" as there are OIDs/names associated with the
	//  tag.
	//
	//------------------------------------------------------------------------------

	public XMLEntity GetTagValues (String nodename, String tagName)
	{
		XMLEntity response = new XMLEntity("GetTagValues");			// initialize error entity

		if (nodename == null)
			return(MapError.paramError(response, "label"));

		if (tagName == null)
			return(MapError.paramError(response, "tag"));

		// An unknown tag gives an empty OID list, so the request carries no OIDs.
		String[] oids = this.bindOidTag(tagName);

		XMLEntity ent = Get(oids, nodename, false);

		if(ent == null)		return null;
		// An interesting entity is returned as it is; otherwise it is reshaped into one SNMP
		// Response per OID.
		if(ent.IsInteresting())	return ent;

		return(convert2ColTo3ColXML(bindNameTag(tagName), oids, ent));
	}

	//------------------------------------------------------------------------------
	//
	//  Looks up the values bound to the "system" tag.
	//
	//------------------------------------------------------------------------------

	public XMLEntity GetSystemValues ()
	{
		return(this.GetTagValues("System Values", "system"));
	}

	//------------------------------------------------------------------------------
	//
	// Add more oid data by messing with our private dictionary.
	//
	//------------------------------------------------------------------------------

	public void AddSnmpData (String path)
	{
		if (path == null)
			return;

		File f = new File(path);

		// A missing file is silently ignored and the dictionary stays as it was.
		if (f.exists())
			oidsAndNames = new NestedProperties(f, oidsAndNames);
	}

	//------------------------------------------------------------------------------
	//
	// Add oid data by messing with our private dictionary.  (Silly way to get data)
	//
	//------------------------------------------------------------------------------

	public void bindTagToOid (String tag, String oid)
	{
		if (tag == null || oid == null)
			return;

		// Writes into the current top layer, which is the loaded dictionary until AddSnmpData adds
		// one.
		oidsAndNames.setProperty(tag, oid);
	}

	//------------------------------------------------------------------------------
	//
	//  Utility function that tries to build a 3 column table based upon two
	//  cols of name/cols.
	//
	//------------------------------------------------------------------------------

	private static XMLEntity convert2ColTo3ColXML (String [] names, String [] oids, XMLEntity xml)
	{
		if(xml == null)
			return null;

		String key;
		String value;
		XMLEntity results = null;

		// creating a table to hold multiple SNMP oid/value pairs,
		// named after the incoming entity, or "SNMP Query" if it has no name

		if((key = xml.GetName()) != null)
			results =  new XMLEntity(key);
		else
			results = new XMLEntity("SNMP Query");

		// loop through the oids, get their values from the xml
		// structure of responses, and add them to a new table
		// along with their human readable name (which we have
		// from the start of this whole thing)

		try {

		 	XMLEntity snmpResult = null;
			String oid;

		 	// names and oids are matched by index; extra OIDs get the name "undefined".
		 	for(int i=0; i < oids.length; i++)
		 	{

				// create an entity in which to store the snmp response

				if ((value = xml.GetAttribute(oids[i])) == null)
					value = "NO DATA";	// better label than no data?

				// Null OIDs are skipped, so results can hold fewer entries than oids.
				if((oid = oids[i]) != null)
				{
					snmpResult = new XMLEntity("SNMP Response");

					// add the name/value pairs, if they exist

					if(names != null && names.length > i && names[i] != null)
			 			snmpResult.AddAttribute("Name", names[i]);
	            else
	             snmpResult.AddAttribute("Name", "undefined"); // better label?

		 			snmpResult.AddAttribute("OID", oid);
		 			snmpResult.AddAttribute("Value", value);

					results.AddEntity(snmpResult);
				}
			}
		} catch (Exception e)
		  {
		  	ApiLog.log.println("Exception caught creating SNMP results XML Entity:  " + e.toString());
		  }
		return results;
	}

	/// utility stuff

	protected String [] bindOidTag(String tagName)
	{
		String [] list;

		// "<tag>Oid" wins over "<tag>OidList"; macros in each entry are expanded through the
		// dictionary.
		if ((list = bindTag(tagName, "Oid")) != null)
		{
			String [] jlist = new String[list.length];

			for (int j=0; j<list.length; j++)
				jlist[j] = oidsAndNames.expandMacros(list[j]);

			return(jlist);
		}

		if ((list = bindTag(tagName, "OidList")) != null)
		{
			String [] jlist = new String[list.length];

			for (int j=0; j<list.length; j++)
				jlist[j] = oidsAndNames.expandMacros(list[j]);

			return(jlist);
		}

		// Returns an empty array, never null, when neither key is bound.
		return(new String[0]);
	}

	protected String [] bindNameTag(String tagName)
	{
		String [] list;

		if ((list = bindTag(tagName, "Name")) != null)
			return(list);

		if ((list = bindTag(tagName, "NameList")) != null)
			return(list);

		return(new String[0]);
	}

	private String [] bindTag(String base, String qualifier)
	{
		String tagName;
		String tagValue;
		StringTokenizer st;
		String [] list;

		if (base == null)
			return(new String[0]);

		/// tackle the associated tags properties

		tagName	= base;

		if (qualifier != null)
			tagName += qualifier;

		// null here tells the callers to try the next qualifier; a null base gives an empty array.
		if ((tagValue = oidsAndNames.getProperty(tagName)) == null)
			return(null);

		if (tagValue.indexOf(",") < 0)
		{
			list	= new String[1];
			list[0]	= tagValue.trim();
			return(list);
		}

		// Empty items between commas are dropped by StringTokenizer.
		st = new StringTokenizer(tagValue, ",");
		list = new String[st.countTokens()];

		for (int i=0; i<list.length; i++)
			list[i] = st.nextToken().trim();

		return(list);
	}
}
