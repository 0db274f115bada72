package com.valralia.api;

/**
 * What an API object is given when it is made (MapApi.GetApi): the map's other APIs, its
 * subframe, work folder and arguments.
 */
public interface ApiContext
{
  /** The API of that name (MapApi.GetApi), or null. */
  Object getApi(String name);

  /** The subframe the map writes what it finds to. */
  MetaFrame getMetaFrame();

  /** The map's work folder. */
  String getTempDir();

  /** The version of the named component. */
  String getVersion(String name);

  /** The map arguments. */
  MapArgs getMapArgs();
}
