package com.valralia.api;

import com.valralia.util.MessageCatalog;

/**
 * Base of XMLEntity and of the API classes: the API message catalog, and the errors an API call
 * returns. Each marks the call's entity interesting with a reason and a return code, as the APIs
 * do by hand (MapFileApi's codes; 10 for "NOT_FOUND" as in the Unix APIs; 27 and 28 follow
 * MapFileApi's last code), and names what failed in an attribute.
 */
public class MapError
{
	/** The API messages; the optional bundle com.valralia.api.ApiCatalog overrides the defaults given in code. */
	protected static MessageCatalog mc = MessageCatalog.getCatalog("com.valralia.api.ApiCatalog", null);

	public static MessageCatalog getMessageCatalog()
	{
		return mc;
	}

	/** A missing or bad argument: the attribute "parameter" names it. */
	public static XMLEntity paramError(XMLEntity e, String param)
	{
		e.AddAttribute("parameter", param);
		// The reason is XMLEntity.INVALID_STRING_ARG for every bad parameter, whatever its type.
		return error(e, XMLEntity.INVALID_STRING_ARG, MapFileApi.RETCODE_INVALID_ARG);
	}

	/** What the call looked for does not exist: the attribute "notFound" names it. */
	public static XMLEntity notFoundError(XMLEntity e, String what)
	{
		e.AddAttribute("notFound", what);
		// 10 is the same number as MapFileApi.RETCODE_COPY_FAILED, so only the reason tells the
		// two apart.
		return error(e, "NOT_FOUND", 10);
	}

	/** The security policy does not allow the call. */
	public static XMLEntity securityError(XMLEntity e)
	{
		return error(e, "SECURITY_VIOLATION", MapFileApi.RETCODE_SECURITY_VIOLATION);
	}

	/** The call is not implemented on this OS: the attribute "method" names it. */
	public static XMLEntity noImplError(XMLEntity e, String method)
	{
		e.AddAttribute("method", method);
		return error(e, "NOT_IMPLEMENTED", 27);
	}

	/** Something the call needs was not set up: the attribute "notInitialized" names it. */
	public static XMLEntity noInitError(XMLEntity e, String what)
	{
		e.AddAttribute("notInitialized", what);
		return error(e, "NOT_INITIALIZED", 28);
	}

	/**
	 * Marks e with the reason and the code and returns that same entity, so callers can return the
	 * result directly.
	 */
	static XMLEntity error(XMLEntity e, String reason, int retcode)
	{
		e.SetInteresting(reason);
		e.SetReturnCode(retcode);
		return e;
	}
}
