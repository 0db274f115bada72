package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.MapFileApi;
import com.valralia.api.MetaFrame;
import com.valralia.api.XMLEntity;
import com.valralia.util.MessageCatalog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
*
* Platform-specific class containing file operation methods.
* Each platform will have its own subclass.
**/


public abstract class UnixFileApi extends MapFileApi
{
	/**
	 * Property codes passed to UnixNative.ReadFileProperty. The numbers must stay in step with the
	 * native side.
	 */
	public static final int F_FSID = 1, F_NLINK = 2, F_MODE = 3, F_UID = 4,
	F_GID = 5, F_SIZE = 6, F_MTIME = 7, F_ATIME = 8, F_CTIME = 9,
	F_INODE = 10, F_BLKSIZ = 11;

	/**
	 * File system property codes passed to UnixNative.ReadFileSystemProperty.
	 * ReadFileSystemProperties loops from FS_SIZE to FS_TYPE, so the values must stay contiguous
	 * from 1.
	 */
	public static final int FS_SIZE = 1, FS_FREE = 2, FS_AVAIL = 3,
	FS_MNTPNT = 4, FS_FLAGS = 5, FS_BLKSIZE = 6, FS_FRAGSIZE = 7,
	FS_INODES = 8, FS_FREE_INODES = 9, FS_AVAIL_INODES = 10,
	FS_MAX_NAME_LEN = 11, FS_ID = 12, FS_TYPE = 13;

	// The message catalog used by this class.	
	protected static MessageCatalog mc = 
		MessageCatalog.getCatalog("com.valralia.api.unix.ApiCatalog",
		MapError.getMessageCatalog());

	/**
	* Constructor.
	*
	* @param ctx The context object for the current API session.
	*
	*/
	public UnixFileApi(ApiContext ctx)
	{
		super (ctx);
	}	

	/**
	* Check whether a file exists
	*
	* @param pathName The name of the file to check.
	* @param op A character specifying the operation for which to check
	*   file existence. Currently supported operations are:
	*   <P><DL><DT>r (read)</DT><DD>Check whether the file can be read by the
	*     current user.</DD>
	*   <DT>w (write)</DT><DD>Check whether the file can be written by the
	*     current user.</DD>
	*   <DT>x (execute)</DT><DD>Check whether the file has an execute bit set
	*     and is not a directory.</DD>
	*   <DT>d (delete)</DT><DD>Check whether the file can be deleted.</DD>
	*   <DT>e (exists)</DT><DD>Merely check whether the file exists.</DD>
	*   </DL> An invalid operation will always return
	*   <CODE>false</CODE>.
	* @return true if the check succeeds, false otherwise. All invalid
	*   parameters, errors and security exceptions result in a return of
	*   <CODE>false</CODE>.
	*
	*/
	public boolean fileExists(String pathName, char op)
	{
		try {
			// This wraps realFileExists so that even a SecurityException becomes false. Callers
			// that must report security errors call realFileExists directly.
			return realFileExists(pathName, op);
		} catch (Throwable th) {
			// Handle all potential errors or security exceptions by return false
			return false;
		}
	}

	protected boolean realFileExists(String pathName, char op)
	        throws SecurityException
	{
		if ((pathName == null) || (pathName.length() == 0))
			return false;
			
		try {
			File fileName = new File(pathName);
			// Only 'r', 'x' and 'e' fail early on a missing file. 'w' and 'd' go on to their own
			// checks, so 'd' returns true even when the path does not exist.
			if (!fileName.exists() && (op == 'r' || op == 'x' || op == 'e'))
				return false;

			switch (op) {
				case 'r':
					return fileName.canRead();
				case 'w':
					return fileName.canWrite();
				case 'x':
					return canExecute(fileName);
				case 'd':
					return canDelete(fileName);
				case 'e':
					return true;
				default:
					return false;
			}
		} catch (SecurityException se) {
			// Only SecurityException leaves this method. Every other failure, including Errors,
			// becomes false. Callers rely on this to tell a security error apart from a not-found
			// result.
			throw se; // Let the caller map the security exception.
		} catch (Throwable th) {
			// Handle all other errors by returning false.
			return false;
		}
	}

	/** 
	* Check whether a file exists
	*  
	* @param pathName The name of the file to check.
	* @param op A character specifying the operation for which to check
	*   file existence. Currently supported operations are:
	*   <P><DL><DT>r (read)</DT><DD>Check whether the file can be read by the
	*     current user.</DD>
	*   <DT>w (write)</DT><DD>Check whether the file can be written by the
	*     current user.</DD>
	*   <DT>x (execute)</DT><DD>Check whether the file has an execute bit set
	*     and is not a directory.</DD>
	*   <DT>d (delete)</DT><DD>Check whether the file can be deleted.</DD>
	*   <DT>e (exists)</DT><DD>Merely check whether the file exists.</DD>
	*   </DL> An invalid operation results in a parameter error for
	*   <CODE>op</CODE>.
	*  
	*  @return An XMLEntity instance, the name of which will be FileExists. The path 
	*     of the file will be stored in the <CODE>FilePath</CODE> attribute. 
	*     The operation performed will be stored in the <CODE>FileOperation</CODE>
	*     attribute. If the specified operation is not allowed on 
	*     the file, <CODE>FILE_OPERATION_NOT_ALLOWED</CODE> will 
	*     be set, with return code 10 if the file does not exist and 11
	*     otherwise. A security error is returned if the calling process may
	*     not query the system concerning the specified file.
	*/											 
	public XMLEntity FileExists(String pathName, char op)
	{
		//Declare the return error element
		XMLEntity ret = new XMLEntity("FileExists");
		
		// Check parameters
		if ((pathName == null) || (pathName.length() == 0))
			return (MapError.paramError(ret, "path"));

		ret.AddAttribute("FilePath", pathName);
		ret.AddAttribute("FileOperation", String.valueOf(op));

		switch (op)
		{
				case 'r':
					if (!Security.checkRead(pathName))
					return (MapError.securityError(ret));
					break;
				case 'w':
					if (!Security.checkWrite(pathName))
					return (MapError.securityError(ret));
					break;
				case 'x':
					if (!Security.checkExecute(pathName))
					return (MapError.securityError(ret));
					break;
				case 'd':
					if (!Security.checkDelete(pathName))
					return (MapError.securityError(ret));
				// 'd' has no break, so after its delete check passes it falls through to the 'e'
				// case and breaks there. Adding a case between these two would change the path
				// that 'd' takes.
				case 'e':
					break; 
			default:
				return (MapError.paramError(ret, "op"));
		}
	      
		try {
			// The operation check runs only after the per-operation Security check passes. Return
			// code 10 means the file is missing and 11 means it exists but the operation is not
			// allowed.
			if (!realFileExists(pathName, op)) 
			{
				ret.SetInteresting("FILE_OPERATION_NOT_ALLOWED");
				if (!fileExists(pathName, 'e')) 
					ret.SetReturnCode(10);
				else
					ret.SetReturnCode(11);
			}
		}
		catch (SecurityException se)
		{
			// Map the security exception in an XMLEntity with its return code
			return (MapError.securityError(ret));
		}
		
		// Return the result.
		return ret;
	}


	public boolean deleteFile(String pathName)
	{
		// Check the parameters
		if ((pathName == null) || (pathName.length() == 0)) {
			return false;
		}
		
		try {
			File theFile = new File(pathName);

			// If the file does not exist return true.
			if (!theFile.exists()) {
				return true;
			}

			if (theFile.isDirectory()) {
				return false;
			}

			if (!Security.checkDelete(pathName)) {
				return false;
			}

			// Delete the file.
			return theFile.delete();
		} catch (SecurityException se) {
			return false;
		}
	}


	/**
	* Check to see if a file exists, and if it does, copy it to the
	* temporary directory.
	*
	* An xref of type <CODE>type</CODE> will be added
	* to the MetaFrame for the current transaction.
	*
	* @param type Xref type
	* @param src Full path of file
	*
	* @return An XMLEntity instance, the name of which will be GetFile. The source
	*   path will be stored in the <CODE>FilePath</CODE> attribute.
	*   A parameter error is returned if <CODE>src</CODE> is missing, a
	*   security error if the caller may not read the file, and
	*   <CODE>INVALID_FILE</CODE> if the path is not an existing,
	*   readable regular file.
	*
	*/
	public XMLEntity GetFile(String type, String src)
	{	
		XMLEntity ret = new XMLEntity("GetFile");
		boolean oneway = true;
		
		// Check parameters
		if ((src == null) || (src.length() == 0)) {
			return (MapError.paramError(ret, "source"));
		}
		
		if (type != null) {
			ret.AddAttribute("type", type);
		}

		ret.AddAttribute("FilePath",src);

		if (!Security.checkRead(src))
			return (MapError.securityError(ret));

		// Check to be sure it exists, and is readable (for security)

		File srcFile = new File(src);
		if (!srcFile.exists() 
			|| !srcFile.canRead() 
			|| !srcFile.isFile()) {
			ret.SetInteresting("INVALID_FILE");
			ret.SetReturnCode(10);
			return ret;
		}

		// Probe the file again with 'r'; a SecurityException raised by the
		// probe is re-thrown by realFileExists and mapped to a security error.
		try {
			if (!realFileExists(src, 'r'))
			{
				ret = MapError.notFoundError(ret, src);
				// The 'a' operation is not a known case, so fileExists always returns false here
				// and this branch always sets return code 10.
				if(fileExists(src,'a'))
					ret.SetReturnCode(11);
				else
					ret.SetReturnCode(10);
				return ret;
			}
		} catch (SecurityException se) {
			return (MapError.securityError(ret));
		}

		int indx = src.lastIndexOf(File.separatorChar);
		// The xref uses only the final path component, so files with the same name from different
		// directories map to the same temp name.
		String xrefName = indx != -1 ? src.substring(indx+1) : src;

		String dest = ctx.getTempDir() + File.separatorChar + xrefName;
		
		// If the source path is already the temporary directory
		// file name, directly give the reference name.
		if (src.equals(dest))
			xrefTmpDirFile(type, ctx.getTempDir(), src, xrefName, ctx.getMetaFrame());
		else {
			// Copy it to the temp directory.	
			if (CopyFile(src, dest, true).IsInteresting()) {
				// The copy failed.
				oneway = false;
				ctx.getMetaFrame().AddXref("getFile", type, xrefName, src, oneway);
			}
			else //all is good, use the name with translation
			{
		
				oneway = true;
				ctx.getMetaFrame().AddXref("getFile", type, xrefName, src, oneway);
			}
		}
		
		if (oneway)
			AuditLog.write(mc.bind("attachedFile", "Attached file {0} to telemetry", src));

		return ret;
	}
	
	/**
	 * Check whether file is already in the temp directory, in which case
	 * add a single-direction xref.
	 *
	 * @param type	cross-reference type
	 * @param tmpDir the name of the temporary directory
	 * @param src	the source pathname
	 * @param xrefName	the name to use in the cross-reference
	 * @param metaFrame the appropriate MetaFrame object
	 */
	public static boolean xrefTmpDirFile(String type, String tmpDir,
			String src, String xrefName, MetaFrame metaFrame)
	{
		// Determine if the file is normal or one-way
		boolean oneway = true;

		try {
			File xrefFile = new File(tmpDir 
				+ File.separator + xrefName);
			// The xref is one-way only if the file is present in the temp directory. The return
			// value reports that, and it is false as well if a SecurityException occurs.
			if (xrefFile.exists())
				metaFrame.AddXref("getFile", type, xrefName, src, oneway);
			else {
				oneway = false;
				metaFrame.AddXref("getFile", type, xrefName, src, oneway);
			}

		} catch (SecurityException se) {
			return false;
		}

		return oneway;
	}

	/**
	 * Move a source file to a destination directory, or to a destination path.
	 *
	 * @param src A string giving the path of the source file.
	 * @param dest A string giving the directory into which to move the file,
	 *   or a string giving the destination path.
	 * @param flag If set, the native "moveForce" command is used, otherwise
	 *   the "move" command.
	 * 
	 * @return An XMLEntity instance, the name of which will be MoveFile.
	 *   <CODE>OPERATION_FAILED</CODE> is set if the move fails.
	 */
	public XMLEntity MoveFile(String src, String dest, boolean flag)
	{
		// Complete the operation and build a return XML entity.
		XMLEntity ret = new XMLEntity("MoveFile");

		// Check parameters
		if ((src == null) || (src.length() == 0)) {
			return (MapError.paramError(ret, "src"));
		}
			
		if ((dest == null) || (dest.length() == 0)) {
			return (MapError.paramError(ret, "dest"));
		}

		ret.AddAttribute("src", src);
		ret.AddAttribute("dest", dest);

		if (!Security.checkRead(src))
			return (MapError.securityError(ret));

		if (!Security.checkWrite(dest))
			return (MapError.securityError(ret));

		// Check to see if the src file exists.
		try {
			if (!realFileExists(src, 'r')) {
				return (MapError.notFoundError(ret, src));
		}

		} catch (SecurityException se) {
			return (MapError.securityError(ret));
		}
	
			boolean result;
			UnixProcess proc;

		// Run the 'move' native command.
		try {
			if (flag) {
				proc = UnixProcess.execute("moveForce", src, dest);
			} else {
				proc = UnixProcess.execute("move", src, dest);
			}

			int exitCode = proc.getExitCode();
			// The audit entry below is written whether or not the move succeeded. A nonzero exit
			// is reported through OPERATION_FAILED.
			result = (exitCode == 0 ? true : false);
			
			// Log the operation and build returned XML entity.
			AuditLog.write(mc.bind("movedFile", "Moved file {0} to {1}", src, dest));
			if (exitCode != 0) {
				ret.SetInteresting("OPERATION_FAILED");
				ret=addError(ret, proc.getErrorString());
			}
		} catch (Exception e) {
			ret=addError(ret, e);
		}

		return ret;
	}

	public boolean copyFile(String file1, String file2, boolean flag)
	{
		// Check that file1 is readable.
		if (!fileExists(file1, 'r')) {
			return false;
		}
	
		// Check for an existing file2.
		if (fileExists(file2, 'r') && !fileExists(file2, 'w')) {
			return false;
		}
		
		if (!Security.checkRead(file1))
			return false;

		if (!Security.checkWrite(file2))
			return false;


		try {
				UnixProcess proc;

			// Run the 'copy' native command.
			if (flag) {
				proc = UnixProcess.execute("copyForce", file1, file2);
			} else {
				proc = UnixProcess.execute("copy", file1, file2);
			}

			if (proc.getExitCode() != 0) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	/**
	* Copy a source file into  another file.
	*
	* @param src A string giving the path of the source file.
	* @param dest A string giving the destination directory or path.
	* @param unlink A boolean value which is true if the dest file must be overwritten if it exist or false otherwise.  
	* 
	* @return An XML Entity that describes the result of the copy.
	**/
	public XMLEntity CopyFile(String src, String dest, boolean unlink)
	{
		boolean result;

		// Complete the operation and build a return XML entity.
		XMLEntity ret = new XMLEntity("CopyFile");
	
		ret.AddAttribute("unlink", unlink ? "true" : "false");

		// Check parameters
		if ((src == null) || (src.length() == 0)) {
			return (MapError.paramError(ret, "src"));
		}
		if ((dest == null) || (dest.length() == 0)) {
			return (MapError.paramError(ret, "dest"));
		}

		ret.AddAttribute("src", src);
		ret.AddAttribute("dest", dest);

		if (!Security.checkRead(src))
			return (MapError.securityError(ret));

		if (!Security.checkWrite(dest))
			return (MapError.securityError(ret));

		try {
			if (!realFileExists(src, 'r')) {
				return (MapError.notFoundError(ret, src));
		}

		} catch (SecurityException se) {
			return (MapError.securityError(ret));
		}

		try {
		// Run the 'copy' native command.
			UnixProcess proc;
			// unlink selects the forced copy command, which is how an existing destination gets
			// overwritten.
			if (unlink) {
				proc = UnixProcess.execute("copyForce", src, dest);
			} else {
				proc = UnixProcess.execute("copy", src, dest);
			}
	
			int res = proc.getExitCode();
			result = res == 0 ? true : false;

			if (res != 0) {
				ret.SetInteresting("COPY_FILE_FAILED");
				ret=addError(ret,proc.getErrorString());
			}

		} catch (Exception e) {
			// An exception returns before the audit write, while a nonzero exit code still reaches
			// it.
			return addError(ret, e);
		}

		// Log the operation and build returned XML entity.
		AuditLog.write(mc.bind("copiedFile", "Copied file {0} to {1}", src, dest));

		return (ret);
	}

	/**
	 * Copy a file from the URL to the destination
	 *
	 * @param strUrl The URL of the source file. Only the http scheme is accepted.
	 * @param strDest A string giving the destination path.
	 * @return An XMLEntity instance, the name of which will be CopyFileFromUrl.
	 *
	 */
	public XMLEntity CopyFileFromUrl(String strUrl, String strDest)
	{
		// Complete the operation and build a return XML entity.
		XMLEntity ret = new XMLEntity("CopyFileFromUrl");

		// Check parameters
		if ((strUrl == null) || (strUrl.length() == 0)) {
			return (MapError.paramError(ret, "strURL"));
		}
		if ((strDest == null) || (strDest.length() == 0)) {
			return (MapError.paramError(ret, "dest"));
		}

		ret.AddAttribute("strURL", strUrl);
		ret.AddAttribute("dest", strDest);

		if (!Security.checkWrite(strDest))
			return (MapError.securityError(ret));

		// Only allow the HTTP scheme.
		if ((strUrl.indexOf("://") > 0 ) && 
			(!strUrl.substring(0, strUrl.indexOf("://")).equalsIgnoreCase("http"))) {
			return (MapError.paramError(ret, "strURL"));
		}


		try {
			ret = httpconnect(strUrl, strDest, ret, false);
		} catch (SecurityException se) {
			return (MapError.securityError(ret));
		} catch (Exception e) {
				return (addError(ret, e));
		}

		return ret;
	}

	/**
	 * Read the properties of the file system containing a path.
	 * Call native shared object interface to obtain file system properties.
	 *
	 * @param target	The target path of which to obtain properties.
	 * 
	 * @return An XMLEntity with one attribute per file system property.
	 *
	 */

	public XMLEntity ReadFileSystemProperties(String target)
	{

		// Initialize system properties object and local variables.
		XMLEntity fileProperties = new XMLEntity("file_System_Properties");

		// Check parameters
		if ((target == null) || (target.length() == 0)) {
			return MapError.paramError(fileProperties, "path");
		}		

		fileProperties.AddAttribute("path", target);

		// Native access is checked before the existence probe, so a caller without JNI rights gets
		// a security error even for a missing path.
		if (!Security.checkJNI()) {
			return MapError.securityError(fileProperties);
		}

		if (!(new File(target)).exists()) {
			fileProperties.SetInteresting("INVALID_DIRECTORY");
			fileProperties.SetReturnCode(10);
			return fileProperties;
			}					
	
		// Names are indexed by FS_* code minus one, so their order must match FS_SIZE (1) through
		// FS_TYPE (13). For example, FS_MNTPNT = 4 reads fsProps[3], "mount_point". A new FS_*
		// code needs a name added here in the same position.
		String[] fsProps = {"kbytes_capacity","kbytes_free","kbytes_avail",
				"mount_point","flags","block_size","frag_size",
				"total_inodes","free_inodes","avail_inodes",
				"max_filename_len","id","type"};

		try {
			for (int i = UnixFileApi.FS_SIZE; 
					i <= UnixFileApi.FS_TYPE; i++) {	
	
				String value = UnixNative.ReadFileSystemProperty(target,i);
		
				fileProperties.AddAttribute(fsProps[i-1],value);
			
			}
		} catch (Exception e) {
			return addError(fileProperties, e);
		}

		return fileProperties;
	}

	/**
	* Get the names of all mounted file systems.
	*
	* @return An XMLEntity with one <CODE>fileSystem</CODE> entity per
	*   mounted file system, holding its name and mount point.
	*
	*/
	public XMLEntity GetMountedFileSystemNames()
	{

		// Build XMLEntity for results.
		XMLEntity fileSystems = new XMLEntity("File System Names");

		UnixProcess proc;

		try {
			proc = UnixProcess.execute("listFilesystems");
			// This method does not check JNI rights itself. It runs a native command, and a
			// failing exit code goes to addError through the exception.
			proc.checkExitCode(true);

			// Each file system is listed as a name line followed by a mount point line.
			String name;
			// Output is read in pairs, first a name line and then a mount point line. An odd line
			// count leaves the last mount_point as whatever readStdout returned after the end of
			// output.
			while ((name = proc.readStdout()) != null) {
				String mountPoint = proc.readStdout();

				XMLEntity nextFileSystemXML = new XMLEntity("fileSystem");
				fileSystems.AddEntity(nextFileSystemXML);
	
				nextFileSystemXML.AddAttribute("name",name);
				nextFileSystemXML.AddAttribute("mount_point",mountPoint);
			}

			// Log the operation and build returned XML entity.
			AuditLog.write(mc.bind("getMountedFilesystemNames",
				"Retrieve mounted file system names"));
		} catch (Exception e) {
			return addError(fileSystems, e);
		}

		return fileSystems;
	}

	/**
	* Get the properties of all mounted file systems.
	*
	* @return An XMLEntity with one entity per mounted file system,
	*   holding its name, mount point and properties.
	*
	*/
	public XMLEntity GetMountedFileSystems()
	{

		// Build XMLEntity for results.
		XMLEntity fileSystems = new XMLEntity("File System Information");

		if (!Security.checkJNI()) {
			return MapError.securityError(fileSystems);
		}

		XMLEntity getFileSystemNames = this.GetMountedFileSystemNames();
		// If listing the names fails, that error entity is returned as it is, in place of a "File
		// System Information" entity.
		if (getFileSystemNames.IsInteresting())
			return getFileSystemNames;

		Enumeration fsEnum= getFileSystemNames.GetEntities();
		while (fsEnum.hasMoreElements()) {

			XMLEntity entity = (XMLEntity) fsEnum.nextElement();
			// Add the single file system to the result.
			fileSystems.AddEntity(entity);

			// Obtain the file system name and its properties.
			String fsName = entity.GetAttribute("name");
			String fsMount= entity.GetAttribute("mount_point");

			// Add the file system properties to the entity.
			try {
				XMLEntity propertyInfo = this.ReadFileSystemProperties(fsMount);
				// A property read that fails does not throw here. Its OPERATION_FAILED entity is
				// merged into this file system's attributes, and the loop goes on.
				entity.AddAttributes(propertyInfo);

			} catch (Exception e) {
				return (addError(fileSystems, e));
			}
		}

		return fileSystems;
	} 

	/**
	 * Find all locations of a file
	 * 
	 * @param rootPath The path of the directory from which to start
	 *   searching for the file.
	 * @param fileName The name of the file for which to search.
	 * 
	 * @return An XMLEntity instance, the name of which is 
	 *   &quot;FindFile&quot;. A subordinate &quot;FindFile&quot; entity
	 *   stores the name of the file in the <CODE>file</CODE> attribute and
	 *   the starting location in the <CODE>starting_Location</CODE>
	 *   attribute, and holds one <CODE>file_Found</CODE> entity per
	 *   readable location found. <CODE>NOT_FOUND</CODE> is set if no
	 *   location was found; if the search reported errors, they are
	 *   added in a <CODE>findErrors</CODE> entity.
	 *
	 */
	public XMLEntity FindFile(String rootPath, String fileName)
	{
		String line=null;
		
		// Build XMLEntity for results.
		XMLEntity result = new XMLEntity("FindFile");
		
		// Check parameters
		if ((rootPath == null) || (rootPath.length() == 0)) {
			return (MapError.paramError(result, "rootPath"));
		}
		
		if ((fileName == null) || (fileName.length() == 0)) {
			return (MapError.paramError(result, "fileName"));
		}
		
		result.AddAttribute("rootPath", rootPath);
		result.AddAttribute("fileName", fileName);

		UnixProcess proc;

		boolean errOccurred=false;
		XMLEntity findErrors=new XMLEntity("findErrors");

		try {

			proc = UnixProcess.execute("findWithName",rootPath,fileName);
			
			//read up to the first 10 errors if the search failed
			if (proc.getExitCode() != 0) {
				errOccurred=true;
				for (int i=0; i< 10; i++) {
					line = proc.readStderr();
					if (line != null) {
						XMLEntity error = new XMLEntity("error");
						error.AddAttribute("message", line);
						findErrors.AddEntity(error);
					}
					else {
						break;
					}
				}
			}
			
			XMLEntity findResults=new XMLEntity("FindFile");
			result.AddEntity(findResults);

			findResults.AddAttribute("file", fileName);
			findResults.AddAttribute("starting_Location", rootPath);

			boolean foundit=false;

			while ((line = proc.readStdout()) != null) {
				//check to see if this agent has the correct privilege level to read the results
				if (Security.checkRead(line)) {
					foundit=true;
					XMLEntity sub = new XMLEntity("file_Found");
					findResults.AddEntity(sub);
					sub.AddAttribute("location",line);
				}
			}

			if (!foundit) {
				result.SetInteresting("NOT_FOUND");
				result.SetReturnCode(10);
			}
			else {
				if (errOccurred) {
					/*
					At least one error occurred -- userland code should look at the findErrors xml object and act accordingly
					*/
					result.SetReturnCode(12);
					result.SetInteresting("failed");
					result.AddEntity(findErrors);
				}
			}
		} catch (Exception e) {
			return addError(result,e);
		}

		return result;
		}


	/**
	 * Produces a directory listing, written to a temporary file that is
	 * added to the MetaFrame as a one-way xref.
	 *
	 * @param path Root of the directory for the listing.
	 * @param recurse A boolean specifying whether the listing should include
	 *   subdirectories.
	 *
	 * 
	 * @return An XMLEntity instance, the name of which will be
	 *   <CODE>Directory Listing</CODE>.
	 *
	 */

	public XMLEntity GetDirectoryListing(String path, boolean recurse)
	{
		// Build XMLEntity for results.
		XMLEntity result = new XMLEntity("Directory Listing");

		result.AddAttribute("recurse", recurse ? "true" : "false");

		// Check parameters
		if ((path == null) || (path.length() == 0)) {
			return (MapError.paramError(result, "dirPath"));
		}
		
		result.AddAttribute("dirPath", path);

		// Check to be sure the directory exists
		if (!(new File(path)).exists()) {
			result.SetInteresting("INVALID_DIRECTORY");
			result.SetReturnCode(10);
			return result;
			}	

		// The listing reads the contents of the directory, hence
		// read privilege is required.
		if (!FileSecurity.checkRead(null, path)) {
			return MapError.securityError(result);
		}

		if (!Security.checkJNI()) {
				return MapError.securityError(result);
		}

		try {
			// The listing goes to a temp file and not into the entity, which keeps large recursive
			// listings out of the XML.
			String fileName=UnixNative.TempName(ctx.getTempDir(),"ls");
			
			// process gives us a nice exitcode for error handling
			UnixProcess proc;

			if (recurse) {
				proc = UnixProcess.execute("find",path);
			}
			else {
				proc = UnixProcess.execute("lsFind",path);
			}

			PrintWriter pw = new PrintWriter(new FileWriter(fileName,false));

			String line=null;

		  	while ((line = proc.readStdout()) != null) {
				pw.println(line);
			}

			// The writer is closed before the exit code is checked, so a failed run still leaves a
			// partial file in the temp directory. If an exception is thrown before this point, the
			// writer is not closed.
			pw.close();
			proc.waitFor();

			if (proc.getExitCode() != 0) {
				result.SetInteresting("DIRECTORY_LIST_FAILED");
				result=addError(result, proc.getErrorString());
				return result;
			}

			// Add a one-way xref for telemetry
		 	ctx.getMetaFrame().AddXref("GetDirectoryListing", "txt",
					(new File(fileName)).getName(), path, true);
			AuditLog.write(mc.bind("getDirectoryListing", "Retrieved directory listing for directory {0}", path));
		} catch (SecurityException se) {
			return MapError.securityError(result);
		} catch (Exception e) {
			result=addError(result, e);
		}

		return result;
	}

	/**
	 * Returns the raw mode word, or -1 for a missing path, denied rights or a native failure. -1
	 * cannot be a valid mode, so it is safe to test for.
	 */
	public long getFileMode(String path) {

		// Attempt to read file properties
		if ((path == null) || (path.length() == 0))
			return -1;

		if (!FileSecurity.checkRead(null, path)) {
			return -1;
		}
	
		if (!Security.checkJNI())
			return -1;

		// Perform operations.
		try {
			long res = UnixNative.ReadFileProperty(path, UnixFileApi.F_MODE, true);
			return res;
		} catch (Exception e) {
			return -1;
		}

	}

	/**
	 * Check the mode of a file. The check is performed by first
	 * checking whether the file exists. If it does, the file mode
	 * is compared with that provided.
	 *
	 * @param path	the path of the file
	 * @param octalMode	a string representation of the octal mode
	 *   of the file
	 *
	 * @return	an <CODE>XMLEntity</CODE> representation of the file,
	 *   with the expected mode in the <CODE>expectedMode</CODE> attribute.
	 *   If the mode did not match, <CODE>MISMATCH</CODE> is set and an
	 *   <CODE>actualMode</CODE> attribute provides the actual mode.
	 *   <CODE>OPERATION_FAILED</CODE> is set if the mode cannot be read;
	 *   a parameter error is returned if the provided value cannot be
	 *   parsed as an octal value.
	 *
	 */
	public XMLEntity CheckFileMode(String path, String octalMode) {

		XMLEntity xml = new XMLEntity("CheckFileMode");

		// Check parameters
		if ((path == null) || (path.length() == 0)) {
			return (MapError.paramError(xml, "path"));
		}		

		if ((octalMode == null) || (octalMode.length() == 0)) {
			return (MapError.paramError(xml, "octalMode"));
		}		

		xml.AddAttribute("path", path);
		xml.AddAttribute("expectedMode", octalMode);

		// Probe to be sure the file exists.
		try {
			if (!realFileExists(path, 'e')) {
				return (MapError.notFoundError(xml, path));
		}
		} catch (SecurityException se) {
			return (MapError.securityError(xml));
		}

		if (!Security.checkJNI())
			return (MapError.securityError(xml));

		long expected;
		// Convert string to octal
		try {
			// The comparison is against the full mode word as returned by the native call. If that
			// word includes file type bits, an expected value like "644" will not match a regular
			// file's mode.
			expected = Integer.parseInt(octalMode, 8);
		} catch (NumberFormatException nfe) {
			return (MapError.paramError(xml, "octalMode"));
		}


		// Read file mode.
		long actual;

		try {
			actual = UnixNative.ReadFileProperty(path, UnixFileApi.F_MODE, true);
		} catch (Exception e) {
			return (addError(xml, e));
		}

		// Compare.
		if (expected != actual) {
			// A mismatch sets return code 4, the same code addError uses for exceptions, so
			// callers must check the MISMATCH interesting value to tell them apart.
			xml.SetReturnCode(4);
			xml.SetInteresting("MISMATCH");
			xml.AddAttribute("actualMode", Long.toOctalString(actual));
		} 
		
		// Log the operation and build returned XML entity.
		AuditLog.write(mc.bind("getFileMode", "Get file mode from file {0}", path));

		return xml;
		}

	/**
	* Set the mode of a file.
	*
	* @param path A string giving the path of the file. The process must
	*   have write permission for this file.
	* @param mode A string representation of an octal value indicating the desired
	*   mode for the file. If the file exists, the permissions of the file
	*   are set to <CODE>mode</CODE>. If <CODE>mode</CODE> is not
	*   a valid octal value, the operation fails.
	* 
	* @return An XMLEntity instance, the name of which will be SetFileMode. The
	*   mode is stored in the <CODE>mode</CODE> attribute of the entity instance. 
	*   The file path is stored in the <CODE>FilePath</CODE> attribute.   
	*   <CODE>INVALID_FILE</CODE> is set if the file does not exist; a
	*   security error is returned if the caller does not have rights to
	*   set the file mode.
	*/
	public XMLEntity SetFileMode(String path, String mode)
	{
		int iMode;

		XMLEntity ret = new XMLEntity("SetFileMode");

		// Check parameters
		if ((path == null) || (path.length() == 0)) {
			return (MapError.paramError(ret, "path"));
		}
		
		if ((mode == null) || (mode.length() == 0)) {
			return (MapError.paramError(ret, "mode"));
		}
		
		ret.AddAttribute("FilePath", path);
		ret.AddAttribute("mode", mode);

		File targetFile = new File(path);
		if (!targetFile.exists()) {
			ret.SetInteresting("INVALID_FILE");
			ret.SetReturnCode(10);
			return ret;
	   	} 

		// Obtain whether security settings for the file are correct.
		if(!Security.checkJNI() || !FileSecurity.checkWrite(null, path)) {
				return MapError.securityError(ret);
		}
			
		// Attempt to convert string into Integer.
		try {
			// Parsed as octal, so "755" becomes 493. Digits 8 and 9 fail and set return code 2.
			iMode = Integer.parseInt(mode, 8);
		} catch (NumberFormatException nfe) {
			ret.SetInteresting("mode " + mode + " is not octal");
			ret.SetReturnCode(2);
			return (ret);
		}

		// Perform operations.
		try {
			UnixNative.SetFileMode(path, iMode);
		} catch (Exception e) {
			return (addError(ret, e));
		}

		// Log the operation and build returned XML entity.
		AuditLog.write(mc.bind("setFileMode",
			"Set file mode on file {0} to {1}", path, mode));

		return (ret);
	}

	/**
	* Retrieve file attributes.
	* <p>
	* <strong>Parameters</strong><br>
	* <code>path</code>: A string giving the path of the file.<br>
	* <code>followLinks</code>: Whether symbolic links are followed.<br>
	* <p>
	* <strong>Returned Attributes</strong><br>
	* <ul>
	* <li><code>atimsec</code>: Last access time in seconds
	* <li><code>blksiz</code>: Size of the file's data block in bytes
	* <li><code>ctimsec</code>: Last modification time of the file's
	* inode in seconds
	* <li><code>file_sys_id</code>: The file system
	* <li><code>gid</code>: Numeric group ID
	* <li><code>inode</code>: Inode
	* <li><code>last_access</code>: Last access time
	* <li><code>last_modified</code>: Last modification time
	* <li><code>last_status_change</code>: Last modification time of the file's
	* inode
	* <li><code>mode</code>: Octal value representing for the file mode
	* <li><code>mtimsec</code>: Last modification time in seconds
	* <li><code>nslinks</code>: Number of links to the file
	* <li><code>size_bytes</code>: Size of the file in bytes
	* <li><code>uid</code>: Numeric user ID
	* </ul>
	*<dl>
	*<dt>Returns</dt>
	*<dd>
	* An XMLEntity instance, the name of which will be <CODE>File Properties</CODE>,
	* holding the <CODE>path</CODE> argument, along with the file's properties.
	*<dt>Errors</dt>
	*<dd>
	*	A parameter error if the <CODE>path</CODE> argument is missing,
	*	a not-found error if the file does not exist, a security error if the
	*	caller may not read the file, and <CODE>OPERATION_FAILED</CODE> if one
	*	or more of the file's attributes cannot be read.
	*</dl>
	*/

	public XMLEntity GetFileProperties(String path, boolean followLinks)
	{

		// Initialize file properties object and local variables.
		XMLEntity fileProperties = new XMLEntity("File Properties");

		long longTemp;

		// Obtain target file's name
		if ((path == null) || (path.length() == 0)) {
			return (MapError.paramError(fileProperties, "path"));
		}
		
		fileProperties.AddAttribute("path", path);
		fileProperties.AddAttribute("followLinks", 
			(new Boolean(followLinks)).toString());


		if (!FileSecurity.checkRead(null, path)) {
			return MapError.securityError(fileProperties);
		}

		if (!Security.checkJNI()) {
			return MapError.securityError(fileProperties);
		}

		try {
			File fileName = new File(path);
	
			// Return a not-found error if the file does not exist.
			if (!fileName.exists()) {
				return (MapError.notFoundError(fileProperties, path));
			}

			// Read File system ID and add as attribute to the file properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_FSID, followLinks);
	      		fileProperties.AddAttribute("file_sys_id", new Long(longTemp));

			// Read Mode and add as attribute to the file properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_MODE, followLinks);
	      		fileProperties.AddAttribute("mode", Long.toOctalString(longTemp));
	
			// Read Number of Links and add as attribute to the file properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_NLINK, followLinks);
	      		fileProperties.AddAttribute("nslinks", new Long(longTemp));
	
			// Read uid and add as attribute to the file properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_UID, followLinks);
	      		fileProperties.AddAttribute("uid", new Long(longTemp));
	
			// Read gid and add as attribute to the file properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_GID, followLinks);
	      		fileProperties.AddAttribute("gid", new Long(longTemp));
	
			// Read file size and add as attribute to the file properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_SIZE, followLinks);
	    		fileProperties.AddAttribute("size_bytes", new Long(longTemp));
	
			// Read last modification and add as attribute to the file properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_MTIME, followLinks);
	      		// Native times are in seconds, and Date takes milliseconds, so a value of 1 maps
	      		// to 1000 ms after the epoch.
	      		fileProperties.AddAttribute("last_modified",
	               	new java.util.Date(longTemp * 1000).toString());
	      		fileProperties.AddAttribute("mtimsec", new Long(longTemp));
	
			// Read access time and add as attribute to the file properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_ATIME, followLinks);
	      		fileProperties.AddAttribute("last_access",
	               	new java.util.Date(longTemp * 1000).toString());
	      		fileProperties.AddAttribute("atimsec", new Long(longTemp));
	
			// Read  inode modification time and add as attribute to the file
			// properties.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_CTIME, followLinks);
	      		fileProperties.AddAttribute("last_status_change",
	               	new java.util.Date(longTemp * 1000).toString());
	      		fileProperties.AddAttribute("ctimsec", new Long(longTemp));
	
			// Read the fs block size.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_BLKSIZ, followLinks);
			fileProperties.AddAttribute("blksiz", new Long(longTemp));

			// Read the inode number.
			longTemp = UnixNative.ReadFileProperty(path,UnixFileApi.F_INODE, followLinks);
			fileProperties.AddAttribute("inode", new Long(longTemp));

	
		} catch (SecurityException se) {
		// Map the security exception into a security error.
			return (MapError.securityError(fileProperties));
		} catch (Exception e) {
			return (addError(fileProperties, e));
		}

		// Log the operation and build returned XML entity.
		AuditLog.write(mc.bind("getFileProperties",
			"Retrieved properties for file {0}", path));

		return fileProperties;
	}

	public XMLEntity Head(String file, int lines)
	{
		XMLEntity ret = new XMLEntity("Head");
		
		if ((file == null) || (file.length() == 0)) {
			return (MapError.paramError(ret, "filename"));
		}
		
		ret.AddAttribute("path", file);

		if (!Security.checkRead(file))
			return (MapError.securityError(ret));

		// Check to be sure that the file exists. The 'r' probe also lets a
		// SecurityException surface.
		try {
			// The existence probe runs after the checkRead, so a missing file that the caller may
			// not read is reported as a security error.
			if (!realFileExists(file, 'r'))
			{
				return MapError.notFoundError(ret, file);
			}
		} catch (SecurityException se) {
			return (MapError.securityError(ret));
		}

		return super.Head(file, lines);
	}

	public XMLEntity Tail(String file, int lines)
	{
		XMLEntity ret = new XMLEntity("Tail");
		
		// Check parameters
		if ((file == null) || (file.length() == 0)) {
			return (MapError.paramError(ret, "filename"));
		}		

		ret.AddAttribute("path", file);

		if (!Security.checkRead(file))
			return (MapError.securityError(ret));

		// Check to be sure that the file exists. The 'r' probe also lets a
		// SecurityException surface.
		try {
			if (!realFileExists(file, 'r')) {
				return MapError.notFoundError(ret, file);
		}
		} catch (SecurityException se) {
			return (MapError.securityError(ret));
		}

		return super.Tail(file, lines);
	}

	public abstract XMLEntity CheckDependencies(String path);

	/**
	 * Always true, so the 'd' operation depends only on Security.checkDelete in FileExists.
	 */
	private boolean canDelete(File theFile)
	{
	// Deletion permission is not probed; always allowed.
	return true;
	}

	private boolean canExecute(File theFile)
	{
		if (theFile.isDirectory())
			return false;
			
		try {
		// try to look for any execute bit set
			long mode = 
				UnixNative.ReadFileProperty(theFile.getAbsolutePath(),
			   UnixFileApi.F_MODE, true);
			// The masks are octal and pick the other (0001), group (00010) and owner (00100)
			// execute bits. For example, mode 0644 gives 0 + 0 + 0 and returns false, while mode
			// 0750 gives 0 + 010 + 0100 and returns true.
			if ( (mode & 0001) + (mode & 00010) + (mode & 00100) > 0)
			return true;
		} catch (Exception e) { }

		return false;
	}

	/**
	 * Return codes are 4 for a Throwable, 12 for a String message and 13 for anything else,
	 * including null. OPERATION_FAILED is set in every case and can replace a more specific value
	 * set earlier.
	 */
	protected XMLEntity addError(XMLEntity ret, Object ex)
	{
		ret.SetInteresting("OPERATION_FAILED");
		if (ex instanceof Throwable) {
			if (ex != null)
			{
				String message = ((Throwable)ex).getMessage();
				if (message != null)
					ret.AddAttribute("message", message);
				else
					ret.AddAttribute("message", ex.toString());
			}
			ret.SetReturnCode(4);
		}
		else if (ex instanceof String) {
			if (ex != null)
				ret.AddAttribute("message", (String)ex);
			ret.SetReturnCode(12);
		}
		else {
			ret.SetReturnCode(13);
		}
	return ret;
	}

	public XMLEntity DeleteDirectory(String fullPath){
		
		XMLEntity ret=new XMLEntity("DeleteDirectory");

		if ((fullPath == null) || (fullPath.length() == 0))
		{
			return MapError.paramError(ret, "fullPath");
		}
		else{
			try{
				File f=new File(fullPath);
				// A path that exists but is not a directory is reported as not found.
				if(!f.isDirectory())
					return (MapError.notFoundError(ret, fullPath));
				else {
					return super.DeleteDirectory(fullPath);
				}
			}catch (SecurityException e){
				return (MapError.securityError(ret));		
			}
		}
	}	

	public XMLEntity DeleteFile(String src)
	{

		XMLEntity ret=new XMLEntity("DeleteFile");

		if ((src == null) || (src.length() == 0))
		{
			return MapError.paramError(ret, "src");
		}
		else{
			try{
				File f=new File(src);
				if(!f.exists())
					return (MapError.notFoundError(ret, src));
				else
					return super.DeleteFile(src);
				}catch(SecurityException e){
				return (MapError.securityError(ret));		
				}
		}
	}

	public XMLEntity ComputeCRC32(String fullPath)
	{

		XMLEntity ret=new XMLEntity("ComputeCRC32");

		if ((fullPath == null) || (fullPath.length() == 0))
		{
			return MapError.paramError(ret, "filename");
		}
		else{
			try{
				File f=new File(fullPath);
				if(!f.exists())
					return (MapError.notFoundError(ret, fullPath));
				else
					return super.ComputeCRC32(fullPath);
				}catch(SecurityException e){
				return (MapError.securityError(ret));		
				}
		}
	}

	public XMLEntity CompareCRC32(String fullPath, long crcValue)
	{

		XMLEntity ret=new XMLEntity("CompareCRC32");

		if ((fullPath == null) || (fullPath.length() == 0))
		{
			return MapError.paramError(ret, "filename");
		}
		else{
			try{
				File f=new File(fullPath);
				if(!f.exists())
					return (MapError.notFoundError(ret, fullPath));
				else{
					ret=super.CompareCRC32(fullPath,crcValue);
					// Any interesting result from the CRC comparison is forced to return code 12.
					if(ret.IsInteresting())
						ret.SetReturnCode(12);
					return ret;
				}
			}catch(SecurityException e){
				return (MapError.securityError(ret));		
			}
		}
	}

	protected String[] tokenize(String source, String delimiters)
	{
		StringTokenizer source_so = new StringTokenizer(source, delimiters);
		
		// The array is sized from countTokens before tokens are taken, so it is exactly filled. A
		// source made only of delimiters gives an empty array, and a null source throws.
		String[] tokens = new String[source_so.countTokens()];
		
		int i = 0;
		while(source_so.hasMoreTokens())
		{
			tokens[i] = source_so.nextToken();			
			i++;
		}

		return tokens;
	}
	public abstract XMLEntity GetPropertiesAndVersions(String path);
	public abstract XMLEntity GetMotiveVersions(String path);
}
