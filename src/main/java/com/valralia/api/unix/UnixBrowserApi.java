package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.MapApi;
import com.valralia.api.MapError;

/**
 * This class implements the abstract definition of a Browser API
 * class for a Unix system.  It declares methods that give Maps access
 * to web browsers.  Unix support is currently for Netscape browsers
 * only.
 **/
public class UnixBrowserApi extends MapError {

    // <motpref>
    static String browserExe = "/opt/netscape/netscape";
    /**
     * This setting is only read from the motpref; the methods shown choose their command by name
     * and do not consult it.
     */
    static String browserType = "netscape";
    // </motpref>

    static {
	// Runs once when the class loads. A null lookup leaves the compiled-in default, so a setting
	// added later is not seen by an already loaded class.
	String executable = MapApi.GetMotpref (
	    "[GlobalSettings]", "BROWSER_EXECUTABLE");
        if (executable != null)
	    browserExe = executable;

	String type = MapApi.GetMotpref (
	    "[GlobalSettings]", "BROWSER_TYPE");
        if (type != null)
	    browserType = type;
    }

    private ApiContext ctx;

    public UnixBrowserApi(ApiContext ctx) {

	this.ctx = ctx;
    }


    /**
     * Start the default browser to run in the foreground, and either
     * connect to it or start a new session.
     * @param url String containing the url to display by default
     * @return boolean indicating success or failure
     **/
    public boolean StartBrowser(String url) {

        // A null or empty url returns false without starting a process.
        if (url == null || url.length() == 0)
            return false;

        // TODO:  check to see if a netscape instance exists, and pass it this command
        // if it does; this will require use of setsid and exec; for now, we always start

        try {
	    UnixProcess proc =
	    UnixProcess.execute("netscape", browserExe, url, false);
	    // Only exit code 0 counts as success. Any exception, including a failure to start the
	    // process, also gives false.
	    return ( proc.getExitCode() == 0 );
        } catch (Exception err) {
            // TODO:  process exception
	    return false;
        }
    }


    /**
     * Starts the default browser to run asynchronously, and only on a
     * new or existing session.  This call can be used when an
     * explicit call to open a new session is required.
     * @param url String containing the url to display by default
     * @return boolean indicating success or failure
     **/
    public boolean StartBrowserAsync(String url) {

        if (url == null || url.length() == 0)
            return false;

        try {
	    String cmd[] = { browserExe, url };
	    // Success here is what isRunning reports for the new process, not an exit code, because
	    // the browser is meant to keep running after this call returns.
	    return new UnixProcess (cmd, null, 10, true).isRunning();
        } catch (Exception err) {
            // TODO:  process exception
	    return false;
        }

    }


    /**
     * Start the default browser to run in the foreground, and either
     * connect to it or start a new session.
     * @param url String containing the url to display by default
     * @param xPos integer representing the x coordinate at which to
     * start the browser's window
     * @param yPos integer representing the y coordinate at which to
     * start the browser's window
     * @param width integer representing the desired width of the new
     * window
     * @param height integer representing the desired height of the new
     * window
     * @return boolean indicating success or failure
     **/
    public boolean StartBrowser(String url,
                                int xPos,
                                int yPos,
                                int width,
                                int height) {

        // Unlike StartBrowser(String), this overload does not reject a null or empty url, so it is
        // placed in the argument array as given.
        try {

	    // The Integer objects box the positions so they can sit in one Object array with the path
	    // and url. The element order is the order handed to the "netscapeWithPos" command.
	    Object args[] = {
	        browserExe,
		new Integer (xPos),
		new Integer (yPos),
		new Integer (width),
		new Integer (height),
		url
	    };

	    UnixProcess process = UnixProcess.execute(
	    "netscapeWithPos", args, false);
            return ( process.getExitCode() == 0 );

        } catch (Exception err) {
            // TODO:  process exception
	    return false;
        }
    }


    /**
     * Send a currently-running browser to point to a different
     * location.
     * @param url String containing the url to display by default
     * @return boolean indicating success or failure
     **/
    public boolean ShowUrl (String url) {

	// There is no url check here, so null or empty values reach the "netscapeRemote" command.
	try {
	    UnixProcess proc = UnixProcess.execute("netscapeRemote",
      	                          browserExe, url, false);
	    return ( proc.getExitCode() == 0 );
	} catch (Exception err) {
	    // TODO:  process exception
	    return false;
	}
    }


    /**
     * Stops the specified browser.  Not implemented on Unix.
     *
     * @param processId the process ID of the browser instance to stop
     * @return always false
     **/
    public boolean StopBrowser (int processId) {
	ApiLog.log.println("UnixBrowserApi::StopBrowser not implemented");
	return false;
    }
}
