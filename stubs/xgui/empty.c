/*
 * Stand-in for the libraries libzlib.so, libclientutil.so and libxgui.so, which XDialog loads
 * (System.loadLibrary) but whose functions it never calls: an empty shared object, built under
 * each of the three names by build.sh.
 */
