package com.valralia.api;

import java.io.IOException;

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

  /** The install folder (motive.installpath). */
  String getInstallDir();

  /** The vendor whose folder vendors/<vendor> the map's content is in. */
  String getVendor();

  /** The web target: the vendor's maps for it are in vendors/<vendor>/maps/wt/<webtarget>/maps. */
  String getWebtarget();

  /** The running map's archive: a name under the vendor's maps (e.g. com.acme.guide) or a full path. */
  String getMapPath();

  /** Runs the script file mcmPath in this interpreter, as the map's runMap does. */
  void RunMap(String mcmPath) throws IOException;
}
