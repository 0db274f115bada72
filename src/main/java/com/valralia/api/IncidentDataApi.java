package com.valralia.api;

/**
 * The arguments a map keeps in its args file: map arguments ([MapArgs], the map's own state
 * across runs, e.g. a guide's row counter) and incident arguments ([IncidentArgs], what the host
 * gave the map and what the map hands back to it). Set* write the file at once.
 */
public class IncidentDataApi
{
	MapArgs mapArgs;
	MapArgs incArgs;

	/**
	 * Whether an incident argument may be set for the whole incident rather than this subframe.
	 * The args file is this subframe's alone, so a "global" set is kept there too.
	 */
	public boolean allowGlobalUpdate = true;

	public IncidentDataApi(ApiContext context)
	{
		this(context.getMapArgs(), true);
	}

	public IncidentDataApi(MapArgs args, boolean allowGlobalUpdate)
	{
		// Only the file name and sections of args are used, so any section of it will do. Both
		// views share those sections, so a Set on either rewrites the file with the other's values
		// too.
		mapArgs = new MapArgs(args, "MapArgs");
		incArgs = new MapArgs(args, "IncidentArgs");
		this.allowGlobalUpdate = allowGlobalUpdate;
	}

	public String GetMapArg(String name)
	{
		return mapArgs.get(name);
	}

	public void SetMapArg(String name, String value)
	{
		mapArgs.set(name, value);
	}

	public String GetIncidentArg(String name)
	{
		return incArgs.get(name);
	}

	public void SetIncidentArg(String name, String value, boolean global)
	{
		incArgs.set(name, value);
	}
}
