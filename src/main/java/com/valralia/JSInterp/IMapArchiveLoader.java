package com.valralia.JSInterp;

/**
 * A class loader that takes the classes of each map archive as it is loaded.
 */
public interface IMapArchiveLoader
{
  /**
   * JS.add_map_file calls this for every archive loaded once jscl is set, dependencies included.
   */
  void addArchive(zunpack u);
}
