package com.valralia.api;

import com.valralia.JSInterp.MotSecInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.CRC32;

/**
 *	This class provides access to the system file system.
 *	An appropriate security manager should be present to
 *	ensure that actions carried out using this class do
 *	not violate any security policy.
 *
 *	@see		SecurityManager
 */
public abstract class MapFileApi extends MapError
{
	protected ApiContext ctx;

	public static final String PATH_EXCLUDED			=	"SECURITY_VIOLATION_PATH_EXCLUDED";
	public static final String FILE_EXCLUDED			=	"SECURITY_VIOLATION_FILE_EXCLUDED";
	public static final String SEARCH_NOT_FOUND			=	"STRING_NOT_FOUND";
	public static final String SEARCH_FAILED			=	"SEARCH_FAILED";
	public static final String SEARCHREPLACE_FAILED		=	"SEARCH_REPLACE_FAILED";
	public static final String SEC_FILE_READ			=	"SECURITY_VIOLATION_FILE_READ_DENIED";
	public static final String SEC_FILE_WRITE			=	"SECURITY_VIOLATION_FILE_WRITE_DENIED";
	public static final String SEC_FILE_DELETE			=	"SECURITY_VIOLATION_DELETE_DENIED";
	public static final String APPEND_FAILED			=	"FILE_API_APPEND_FAILED";
	public static final String PREPEND_FAILED			=	"FILE_API_PREPEND_FAILED";
	public static final String FILE_WRITE_FAILED		=	"FILE_WRITE_FAILED";
	public static final String TAIL_FAILED				=	"FILE_API_TAIL_FAILED";
	public static final String HEAD_FAILED				=	"FILE_API_HEAD_FAILED";
	public static final String GREP_FAILED				=	"GREP_FAILED";
	public static final String TMPFILE_CREATE_FAILED	=	"TEMPFILE_CREATION_FAILED";
	public static final String COPY_FILE_FAILED			=	"COPY_FILE_FAILED";
	public static final String MOVE_FILE_FAILED			=	"MOVE_FILE_FAILED";
	public static final String FILE_NOT_FOUND			=	"FILE_NOT_FOUND";
	public static final String MALFORMED_URL			=	"MALFORMED_URL";
	public static final String DIRID_INVALID			=	"DIRID_INVALID";
	public static final String DIR_EXCLUDED				=	"SECURITY_VIOLATION_DIRECTORY_EXCLUDED";
	public static final String NET_ACCESSES_EXCLUDED	=	"SECURITY_VIOLATION_NET_ACCESSES_EXCLUDED";
	public static final String INVALID_FILE				=	"INVALID_FILE";
	public static final String INVALID_DIR				=	"INVALID_DIRECTORY";
	public static final int	RETCODE_SECURITY_VIOLATION		= 1;
	public static final int	RETCODE_INVALID_ARG				= 2;
	public static final int	RETCODE_DELETE_FAILED			= 3;
	public static final int	RETCODE_HEAD_FAILED				= 4;
	public static final int	RETCODE_TAIL_FAILED				= 5;
	public static final int	RETCODE_TMPFILE_CREATE_FAILED	= 6;
	public static final int	RETCODE_FILE_WRITE_FAILED		= 7;
	public static final int	RETCODE_APPEND_FAILED			= 8;
	public static final int	RETCODE_PREPEND_FAILED			= 9;
	public static final int	RETCODE_COPY_FAILED				= 10;
	public static final int	RETCODE_INVALID_DESKTOP_SHORTCUT= 11;
	public static final int	RETCODE_INVALID_STARTMENU_LINK	= 12;
	public static final int	RETCODE_FILE_NOT_FOUND			= 13;
	public static final int	RETCODE_GET_PATH_FAILED			= 14;
	public static final int	RETCODE_DIR_ACCESS_FAILED		= 15;
	public static final int	RETCODE_GET_LOADED_MODULES_FAILED	= 16;
	public static final int	RETCODE_GET_PROPERTIES_FAILED	= 17;
	public static final int	RETCODE_GET_PROPERTIES_AND_VERSIONS_FAILED	= 18;
	public static final int	RETCODE_GET_DLL_INFO_FAILED		= 19;
	public static final int	RETCODE_GET_VERSIONS_FAILED		= 20;
	public static final int	RETCODE_MOVE_FILE_FAILED		= 21;
	public static final int	RETCODE_SEARCH_FAILED			= 22;
	public static final int	RETCODE_SEARCHREPLACE_FAILED	= 23;
	public static final int	RETCODE_SET_ATTR_FAILED			= 24;
	public static final int	RETCODE_MKDIR_FAILED			= 25;
	public static final int	RETCODE_DIR_INVALID				= 26;

	public static final boolean DEBUG = false;

	// constructor
	public MapFileApi(ApiContext apiCtx)
	{
		ctx		= apiCtx;
	}

	/**
	 *	This method determines whether or not the given file or directory
	 *	path is allowed.
	 * 	A security manager must be installed with the security permission
	 *  for checking file read/write/del/exec..
	 *
	 *	@param	path		The file or directory to check
	 *	@param	accessType	The type of access requested.
	 *							<CODE>'r'</CODE> for reads, <CODE>'w'</CODE> for writes,
	 *							<CODE>'d'</CODE> for deletes, or <CODE>'e'</CODE> for executions
	 *	@return		XMLEntity	the status of the request.
	 *	<XML>
	 * 	<ul>
	 *		<ApiName(IsPathExcluded)></ApiName>
	 *		<Return(0)/> <I>0 for success</I>
	 *		<AttributeName(path)/><Value(pathgiven)/>
	 *		<AttributeName(accessRequested)/> <value(read)/>
	 *	</ul>
	 *	</XML>
	 *	Possible return messages:
	 * 	<PRE>
	 *		"INVALID_STRING_ARGUMENT"
	 *		"SECURITY_VIOLATION_PATH_EXCLUDED"
	 * </PRE>
	 *	Possible return codes:
	 *	<PRE>
	 * 		0 - Success
	 *		1 - if excluded
	 *		2 - if parameters are not valid
	 * </PRE>
	 *	@see		SecurityManager
	 */
	public XMLEntity IsPathExcluded(String path, char accessType)
	{
		return IsPathExcluded(path, accessType, null);
	}

	/**
	 * When apiName is given the result is named after it, so a caller can hand it back as its own
	 * result. The access type is checked before the path, so a bad type with a null path reports
	 * only AccessType. A permitted path comes back with no reason set.
	 */
	public XMLEntity IsPathExcluded(String path, char accessType, String apiName)
	{
		XMLEntity top;
		String accessRequested = "unknown";

		if (apiName != null)	top = new XMLEntity(apiName);
		else top = new XMLEntity("IsPathExcluded");

		if (accessType == 'r')
			accessRequested =	"read";
		else if (accessType == 'w')
			accessRequested =	"write";
		else if (accessType == 'd')
			accessRequested =	"delete";
		else if (accessType == 'e')
			accessRequested =	"exec";
		else
		{
			top.AddAttribute("AccessType", "Invalid Access Type");
			top.SetInteresting("INVALID_STRING_ARGUMENT");
			top.SetReturnCode(RETCODE_INVALID_ARG);
			return top;
		}


		if (path == null)
		{
			top.AddAttribute("path", "Invalid Path");
			top.SetInteresting("INVALID_STRING_ARGUMENT");
			top.SetReturnCode(RETCODE_INVALID_ARG);
			return top;
		}

		// correctly parse the path for the OS
		path = path.replace('/', File.separatorChar);
		path = path.replace('\\', File.separatorChar);

		top.AddAttribute("path", path);
		top.AddAttribute("accessRequested", accessRequested);

		MapApi.GetMotiveInstallPath().trim();

		try
		{
			SecurityManager security = System.getSecurityManager();
			// With no security manager installed, every path and access type passes.
			if (security == null)	return top;

			// The MotSecInterface exclusion applies to every access type and is checked first. Its
			// exception is caught below like a denied permission, so both report PATH_EXCLUDED.
			if (security instanceof MotSecInterface && ((MotSecInterface)security).isExcluded(path))
				throw new SecurityException("Not Allowed");

			if(accessType == 'r')
			{
				security.checkRead(path);
			}

			if(accessType == 'w')
			{
				security.checkWrite(path);
			}

			if (accessType == 'd')
				security.checkDelete(path);

			if (accessType == 'e')
				security.checkExec(path);
		}
		catch (SecurityException e)
		{
			// Only SecurityException is mapped here; other runtime exceptions reach the caller.
			top.SetInteresting(PATH_EXCLUDED);
			top.SetReturnCode(RETCODE_SECURITY_VIOLATION);
		}

		return top;
	}

	/**
	 *	This method gets the file from the specified http URL
	 *  and copies to the specified directory/file
	 *
	 *	@param	url				The URL to get
	 *	@param	localFileName	The local file to copy to
	 *  @return				XMLEntity	with the status of the request
	 */
	public XMLEntity CopyFileFromUrl (String url, String localFileName)
	{
		XMLEntity 	top = new XMLEntity("CopyFileFromUrl");
		top.AddAttribute("URL", url);

		return httpconnect(url, localFileName, top, false);
	}
	public XMLEntity CopyFileFromUrl (String url, String localFileName, boolean showProgress)
	{
		XMLEntity 	top = new XMLEntity("CopyFileFromUrl");
		top.AddAttribute("URL", url);

		return httpconnect(url, localFileName, top, showProgress);
	}
	/**
	 * Downloads over plain HTTP into fileName. Only the http scheme is accepted, port 80 is used
	 * unless the URL names one, and a #fragment is refused. A 301 or 302 is followed by calling
	 * this method again with the same top, so attributes from every hop collect on it. Network and
	 * server failures return code 3.
	 */
	protected XMLEntity httpconnect(String urlname, String fileName, XMLEntity top, boolean showProgress)
	{
		Socket sock = null;

		try
		{
			int	dblslash = urlname.indexOf( "://" );
			if ( dblslash < 0 )
			{
				urlname = "http://" + urlname;
			}

			URL url = new URL(urlname);
			String host = url.getHost();
			int port = url.getPort();
			String protocol = url.getProtocol();
			String file = url.getFile();

			// URL.getPort gives -1 when the URL names no port.
			if (port == -1)	port = 80;

			if(!protocol.equals("http"))
			{
				top.SetInteresting("Only HTTP is supported");
				top.SetReturnCode(RETCODE_INVALID_ARG);
				return top;
			}

			if(url.getRef() != null)
			{
				top.SetInteresting("References are not supported");
				top.SetReturnCode(RETCODE_INVALID_ARG);
				return top;
			}

			// Write access to the destination is checked before any connection is made. A null
			// fileName skips this check.
			if (fileName != null)
			{
				XMLEntity access = IsPathExcluded(fileName, 'w', "CopyFileFromUrl");
				if (access.IsInteresting())
				{
					top.AddAttribute("file", fileName);
					top.SetInteresting(SEC_FILE_WRITE);
					top.SetReturnCode(RETCODE_SECURITY_VIOLATION);
					return top;
				}
			}

			try
			{
				SecurityManager security = System.getSecurityManager();
				// Connect permission is checked for the same host and port the socket opens below.
				if (security != null)	security.checkConnect(host, port);
			}
			catch (SecurityException e)
			{
				top.SetInteresting("Security prevents Network access");
				top.SetReturnCode(RETCODE_SECURITY_VIOLATION);
				return top;
			}

			ApiLog.log.println("Connecting to " + host + " at port " + port + " and getting "+ file);
			try
			{
				sock = new Socket(host, port);
			}
			catch(UnknownHostException uhe)
			{
				top.SetInteresting("CopyFile From URL failed");
				top.SetReturnCode(3);
				top.AddAttribute("Error", "Unknown Host " + host);
				return top;
			}
			BufferedWriter out =  new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
			DataInputStream du = new DataInputStream(sock.getInputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(du));

			// HTTP/1.0 makes the server close the connection after the body, so reading until -1
			// below marks the end of the download.
			String query = "GET " + file + " HTTP/1.0" + "\n"
						   + "HOST: " + host  + "\n"
						   + "Accept: */*" + "\n" +"\n";

			ApiLog.log.println("CopyFileFromURL: Connection to " + query);
			out.write(query);
			out.flush();
			String reply_line, location = null;
			String s = du.readLine();
			// The status line is matched by substring. "301" or "302" anywhere in it counts as a
			// redirect, and any line lacking "200" counts as a failure.
			if( s.indexOf( "302" ) != -1 || s.indexOf( "301" ) != -1)
			{

				while((reply_line = du.readLine()).startsWith( "Location:" ) == false );
				// 10 skips "Location:" (9 characters) and the one character after it; trim removes
				// any further spaces.
				location = reply_line.substring( 10 ).trim();
				ApiLog.log.println("CopyFileFromURL: Redirecting to "+location);
				top.AddAttribute("Redirectedto", location);
				return httpconnect(location, fileName, top, showProgress);
			}
			else if (s.indexOf( "200" ) == -1)
			{
				top.SetInteresting("CopyFile From URL failed");
				top.SetReturnCode(3);
				top.AddAttribute("WebServerMessage", s);
				return top;
			}

			int totalcount = -1;
			String str;
			// Headers end at the first blank line; everything after it is the body read below.
			while ((str = du.readLine()).trim().length() != 0)
			{
				if (str.startsWith("Content-Length"))
				{
					// parse number of bytes to download
					ApiLog.log.println("found the length");
					int startIndex = str.indexOf(':') + 1;
					try
					{
						// An unparseable Content-Length leaves totalcount at -1, which turns
						// progress updates off.
						totalcount = Integer.parseInt(str.substring(startIndex).trim());
					}
					catch (Exception numbe)
					{
					}
				}
			}

			IMapProgressBar pb = null;
			final int downloadBufSize = 5 * 1024;
			int number, count=0;
			byte buf[] = new byte[downloadBufSize];

			if(showProgress)
			{
				IGuiApi gui = (IGuiApi)ctx.getApi("guiapi");
				pb = gui.ShowProgressBar("Downloading file",  "Downloading file from " + urlname, 100);
			}

			File destfile = new File(fileName);
			if (destfile.exists())
			{
				// An existing destination file is deleted and written again from scratch.
				destfile.delete();
			}
        	FileOutputStream localout = new FileOutputStream(destfile);
			while((number = du.read(buf)) != -1)
			{
				if(!showProgress || totalcount == -1)
				{
					localout.write(buf,0,number);
					continue;
				}
				count++;
				// Percent counts whole buffers, not the bytes actually read. With totalcount
				// 12000, after two reads it is 2 * 5120 * 100 / 12000 = 85. The long cast keeps
				// count * 5120 * 100 from overflowing int on large files.
				pb.setPercentComplete((int)(((long)count * downloadBufSize * 100) / totalcount));
				localout.write(buf,0,number);
			}

			// pb is only set when showProgress is true.
			if(showProgress)pb.complete();

			du.close();
			in.close();
			out.close();
			localout.close();
			sock.close();
		}
		catch (MalformedURLException e)
		{
			top.SetInteresting(MALFORMED_URL);
			top.SetReturnCode(3);
		}
		catch(Throwable e)
		{
			ApiLog.log.println("Handled Exception : " + e.getMessage() + " " + e.toString());
			e.printStackTrace();
            top.SetInteresting("CopyFileFromURL Failed");
			top.SetReturnCode(3);
		}

		return top;
	}
	// head
	/**
	 * Gets the first n lines of the specified file
	 *
	 *	@param	fileName	Local filename of file to get head of
	 * 	@param	numLines	Number of lines to head
	 *  @return		XMLEntity with
	 *				contents of the lines
	 *
	 */
	public XMLEntity Head(String fileName, int numLines)
	{
		ApiLog.log.println("MapHead ("+fileName +"," + numLines+")");
		XMLEntity top = new XMLEntity("Head");

		// numLines sizes the array below, so values under 1 are rejected before it is allocated.
		if (numLines < 1)
		{
			top.SetInteresting("INVALID_INTEGER_ARGUMENT");
			return top;
		}
		top.AddAttribute("file", fileName);

		File file;
		if ((file = checkFileArg(fileName, top, 'r')) == null)
			return top;

		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(file));
			String lines[]	= new String[numLines];
			int lineCount	=	0;

			// Lines go into attributes Line1..LineN. Reading stops at end of file, so a shorter
			// file gives fewer attributes.
			for (; lineCount < lines.length; ++lineCount)
			{
				lines[lineCount]	=	br.readLine();
				if (lines[lineCount] != null)
					top.AddAttribute("Line" + (lineCount + 1), lines[lineCount]);
				else
					break;
			}

			AuditLog.write(MapError.mc.bind("getFirstNLinesFrom",  "Retrieved first {0} lines from {1}", new Integer(numLines), fileName));
			br.close();
		}
		catch (Exception ex)
		{
			top.SetInteresting(HEAD_FAILED);
			top.SetReturnCode(RETCODE_HEAD_FAILED);
		}

		top.SetReturnCode(0);
		return top;
	}

	// tail
	/**
	 * Gets the last n lines of a file
	 *
	 *	@param	fileName	Local filename of file to get tail of
	 * 	@param	numLines	Number of lines to tail
	 *  @return		XMLEntity with contents of the lines
	 */
	public XMLEntity Tail(String fileName, int numLines)
	{
		XMLEntity top = new XMLEntity("Tail");
		if (numLines < 1)
		{
			top.SetInteresting("INVALID_INTEGER_ARGUMENT");
			top.SetReturnCode(RETCODE_INVALID_ARG);
			return top;
		}

		top.AddAttribute("file", fileName);
		File file;
		if ((file = checkFileArg(fileName, top, 'r')) == null)
			return top;

		BufferedReader br = null;
		try
		{
			// use a circular FIFO queue
			br = new BufferedReader(new FileReader(file));
			// The queue has one slot more than numLines. The extra slot takes the null that ends
			// the read loop, so that null never overwrites one of the last numLines lines.
			String queue[]	= new String[numLines + 1];

			// iterate through the lines
			int k = 0, lineCount = 0;
			// k always points at the slot the next line goes to, and older lines are overwritten
			// in ring order.
			while ((queue[k] = br.readLine()) != null)
			{
				k = (k + 1) % queue.length;
				++lineCount;
			}

			if (lineCount == 0)
			{
				top.AddAttribute("FILE_EMPTY",  "The file " + fileName + " was empty");
				return top;
			}

			// slot holding the terminating null marks the end of the queue
			int end = k;
			k = (k + 1) % queue.length;
			// i counts down from numLines - 1, so the slots after end print as Line(lineCount -
			// numLines + 1) through Line(lineCount). Example with numLines 2 and lines A B C D:
			// the queue is [D, null, C] and end is 1, giving Line3=C and Line4=D.
			int i = queue.length - 2;
			do
			{
				// For a file shorter than numLines, lineCount - i is 0 or less for the slots that
				// were never filled. With numLines 5 and a 2-line file, only Line1 and Line2
				// print.
				if ((lineCount - i) > 0)		//Skip Garbage lines
					top.AddAttribute(new String("Line" + (lineCount - i)), queue[k]);

				--i;
				k = (k + 1) % queue.length;
			}
			while (k != end);

			// The audit entry names numLines, not how many lines the file had.
			AuditLog.write(MapError.mc.bind("getLastNLinesFrom",  "Retrieved last {0} lines from {1}", new Integer(queue.length - 1), fileName));
			br.close();
		}
		catch (Exception ex)
		{
			top.SetInteresting(TAIL_FAILED);
			top.SetReturnCode(RETCODE_TAIL_FAILED);
		}

		top.SetReturnCode(0);
		return top;
	}

	// deletedirectory()
	/**
	 *	This method deletes the specified directory (if it exists
	 *	and if it is an empty directory).
	 * 	A security manager must be installed with the configured
	 *  permissions to delete directories.
	 *
	 *	@param	fullPath	directory whose contents we want to remove
	 *	@return	xml entity containing a return string
	 * 	<UL>
	 *	<PRE>
	 *		"SECURITY_VIOLATION_DELETE_DENIED"
	 *		"DELETE_DIRECTORY_FAILED"
	 *	</PRE>
	 *	</UL>
	 *	@see	SecurityManager
	 */
	public XMLEntity DeleteDirectory(String fullPath)
	{
		try
		{
			XMLEntity result	= new XMLEntity("DeleteDirectory");
			if ((fullPath == null) || (fullPath.length() == 0))
				return paramError(result,  "fullPath");

			// On exclusion the IsPathExcluded result, named DeleteDirectory, is returned as is.
			XMLEntity success	= this.IsPathExcluded(fullPath, 'd', "DeleteDirectory");
			if ( success.IsInteresting() )
				return success;

			File file = new File(fullPath);

			result.AddAttribute("path", fullPath);
			// isDirectory is also false for a missing path, so a nonexistent directory reports Not
			// a Directory.
			if (!file.isDirectory())
			{
				result.SetInteresting("Not a Directory");
				result.SetReturnCode(RETCODE_INVALID_ARG);
				return result;
			}

			File dir = new File(fullPath);

			// Only empty directories are deleted. list() returns null if the directory cannot be
			// read, and the resulting exception lands in the Throwable branch as
			// DELETE_DIRECTORY_FAILED.
			if (dir.list().length != 0)
			{
				result.AddAttribute("Directory",  "Directory not empty");
				result.SetInteresting("Directory is not empty");
				result.SetReturnCode(4);
				return result;
			}

			dir.delete();

			// Success is judged by whether the path still exists, not by delete()'s result.
			if (file.exists())
			{
				result.SetInteresting("DELETE_DIRECTORY_FAILED");
				result.SetReturnCode(RETCODE_DELETE_FAILED);
			}

			return result;
		}
		catch (SecurityException se)
		{
			// A fresh entity is built here, so the path attribute added above is not part of this
			// result.
			XMLEntity	result = new XMLEntity("DeleteDirectory");
			result.SetInteresting(SEC_FILE_DELETE);
			result.SetReturnCode(RETCODE_SECURITY_VIOLATION);
			return result;
		}
		catch (Throwable e)
		{
			XMLEntity	result = new XMLEntity("DeleteDirectory");
			result.SetInteresting("DELETE_DIRECTORY_FAILED");
			result.SetReturnCode(RETCODE_DELETE_FAILED);
			return result;
		}
	}

	/**
	 *	This method deletes the specified file (if it is a valid path).
	 * 	A security manager must be installed with the configured permissions.
	 *
	 *	@param	fullPath	Full path of the target file
	 *	@return	xml entity containing a return string
	 * 	<UL>
	 *	<PRE>
	 *		"SECURITY_VIOLATION_PATH_EXCLUDED"
	 *		"FILE_DELETE_FAILED"
	 *		"FILE_NOT_FOUND"
	 *	</PRE>
	 *	</UL>
	 *	@see		SecurityManager
	 */
	public XMLEntity DeleteFile(String fullPath)
	{
		String fn = "DeleteFile";

		XMLEntity result	= new XMLEntity( fn );
		// String concatenation turns a null path into "null", so the attribute is always present.
		result.AddAttribute("path", "" + fullPath);
		if(fullPath == null || fullPath.length() == 0)
		{
			return paramError(result, "src");
		}

		XMLEntity success	= this.IsPathExcluded(fullPath, 'd', fn);
		if ( success.IsInteresting() )
			return success;

		File FullPath = new File(fullPath);
		if(FullPath.exists())
		{
			if(!FullPath.delete())
			{
				result.SetReturnCode(1);
				result.SetInteresting("FILE_DELETE_FAILED");
			}
		}
		else
		{
			result.SetReturnCode(4);
			result.SetInteresting(FILE_NOT_FOUND);
		}

		return result;
	}

	/**
	 *	Check if the file exists or not
	 * 	<PRE>
	 *	Acceptable arguments:
	 *		path			: <String>		- path to file
	 *	</PRE>
	 *	@return	xml entity containing a <Attribute(Return, 0)/> := File
	 *			exists
	 * 	<PRE>
	 *		"SECURITY_VIOLATION_PATH_EXCLUDED" or
	 *		"FILE_NOT_FOUND"
	 *	</PRE>
	 */
	public XMLEntity FileExists(String fullPath)
	{
		String fn = "FileExists";
		XMLEntity result	= new XMLEntity(fn);

		result.AddAttribute("path", "" + fullPath);
		if (fullPath == null)
		{
			result.SetReturnCode(RETCODE_INVALID_ARG);
			result.SetInteresting("BAD_ARGUMENT");
			return result;
		}

		// Read access is required. An excluded path returns the IsPathExcluded result before any
		// file check or audit entry.
		XMLEntity success	= this.IsPathExcluded(fullPath, 'r', fn);
		if ( success.IsInteresting() )	return success;

		File FullPath = new File(fullPath);
		if(!FullPath.exists())
		{
			result.SetInteresting(FILE_NOT_FOUND);
			result.SetReturnCode(4);
		}

		// The audit entry is written whether or not the file exists.
		AuditLog.write(MapError.mc.bind("checkIfFileExists", "Check if file {0} exists", fullPath));
		return result;
	}

	// checkFileArg
	// A helper function for dealing with file arguments
	File checkFileArg(String filename, XMLEntity top, char action)
	{
		ApiLog.log.println("checkFileArg(" + filename + ",XMLEntity=top," + action +   ")");
		if (filename == null)
		{
			top.SetInteresting(INVALID_FILE);
			return null;
		}

		// Check to see if this file is excluded
		XMLEntity result = IsPathExcluded(filename, action, "FileApi");
		if (result.isInteresting)
		{
			if (action == 'r')
				top.SetInteresting(SEC_FILE_READ);
			else
				top.SetInteresting(SEC_FILE_WRITE);
			return null;
		}

		File file = new File(filename);
		if (file.exists() && file.canRead() && file.isFile())
			return file;
		else
		{
			top.SetInteresting(INVALID_FILE);
			return null;
		}
	}


	// CompareCRC32(file)
	/**
	 *	This method computes and compares CRC32
	 *
	 *	@param	filename contains a filename to work on
	 *	@param	checkcrc the CRC32 value to compare against
	 *	@return	xml entity containing a <Attribute(CRCCheck), value(result)/>
	 */
	public XMLEntity	CompareCRC32(String filename, long checkcrc)
	{
		XMLEntity result	= new XMLEntity("CompareCRC32");
		result.AddAttribute("Description", "Compare CRC32");

		if ((filename == null) || (filename.length() == 0))
			return paramError(result,  "filename");

		XMLEntity computecrc = MapFileApi.this.ComputeCRC32(filename);
		if (computecrc.isInteresting == true)
		{
			result.SetInteresting("Compare CRC failed");
			result.SetReturnCode(3);
			return result;
		}

		result.AddAttribute("file", filename);

		String value = computecrc.GetAttribute("CRC32");
		result.AddAttribute("ComputedCRC32", value);

		String sentcrc = null;
		try
		{
			sentcrc = Long.toString(checkcrc);
		}
		catch (Exception e)
		{
			result.SetInteresting("Compare CRC failed - Invalid parameter");
			result.SetReturnCode(1);
			return result;
		}

		// The comparison is between decimal strings. ComputeCRC32 yields the unsigned value
		// 0..4294967295, so the expected CRC must be passed the same way, e.g. 0xFFFFFFFF as
		// 4294967295. A negative checkcrc never matches.
		if (sentcrc.equals(value))
			result.AddAttribute("CRCCheck",  "The CRC Check succeeded");
		else
		{
			result.AddAttribute("CRCCheck",  "The CRC Check failed");
			result.SetInteresting("The CRC Check failed");
		}

		return result;
	}

	// ComputeCRC32(file)
	/**
	 *	This method computes the CRC32 value.
	 *
	 *	@param	filename contains a filename to work on
	 *	@return	xml entity containing a <Attribute(CRC32), value(value)/>
	 */
	public XMLEntity	ComputeCRC32(String filename)
	{
		XMLEntity result	= new XMLEntity("ComputeCRC32");
		result.AddAttribute("Description", "Compute CRC32");

		if ((filename == null) || (filename.length() == 0))
			return paramError(result,  "filename");

		result.AddAttribute("file", filename);
		File FullFilenamePath;
		if ( (FullFilenamePath = checkFileArg(filename, result, 'r')) == null)
		{
			return result;
		}

		try
		{
			// The whole file is read into one array sized from File.length().
			byte[] ContentsOfFile = new byte[(int)FullFilenamePath.length()];
			FileInputStream inf= new FileInputStream(FullFilenamePath);
			inf.read(ContentsOfFile);
			inf.close();
			CRC32   Value = new CRC32();
			Value.update(ContentsOfFile);
			// CRC32.getValue keeps the checksum in the low 32 bits, so this string is never
			// negative.
			String CrcValue =  Long.toString(Value.getValue());
			result.AddAttribute("CRC32",CrcValue);
		} catch(Exception e)
		{
			e.printStackTrace();
			result.SetInteresting("CRC failed");
			result.SetReturnCode(3);
		}
		return result;
	}

	// Makedirectory(dirName)
	/**
	 *	This method requires the full directory path as parameter.
	 *	It allows all intermediate directories in the specified path
	 * 	to be automatically created. <BR><BR>Note : MakeDirectory only
	 *	creates required directories. It does not overwrite existing
	 * 	directories.
	 *
	 *	@param	fullPath contains the full path to directory
	 *	@return	xml entity containing a <Attribute(path), value(fullPath)/>
	 * 	<PRE>
	 *		"SECURITY_VIOLATION_PATH_EXCLUDED"
	 *		"MAKE_DIRECTORY_FAILED"
	 *	</PRE>
	 */
	public XMLEntity	MakeDirectory(String fullPath)
	{
		XMLEntity result	= new XMLEntity("MakeDirectory");
		if ((fullPath == null) || (fullPath.length() == 0))
			return paramError(result,  "fullPath");

		result.AddAttribute("path", fullPath);
		XMLEntity success	= this.IsPathExcluded(fullPath, 'w', "MakeDirectory");
		if ( success.IsInteresting() )
			return success;

		ApiLog.log.println("full path is "+fullPath);

		// Separators are normalized again because the File below is built from this string, not
		// from the one IsPathExcluded normalized.
		String dir           	=   fullPath.replace('/', File.separatorChar);
		dir           			=   dir.replace('\\', File.separatorChar);

		ApiLog.log.println(" file sepe is " + File.separator);
		ApiLog.log.println("dir is "+ dir);
		File file = new File(dir);

		// mkdirs also creates missing parents. Success is judged by exists() afterwards, so a path
		// that already existed counts as success.
		if(!file.exists())
		{
			ApiLog.log.println("MakeDirectory("+ fullPath + ") directory does not exist");
			file.mkdirs();
		}
		if(!file.exists())
		{
			result.SetInteresting("MAKE_DIRECTORY_FAILED");
			result.SetReturnCode(RETCODE_MKDIR_FAILED);
		}
		return result;
	}

}
