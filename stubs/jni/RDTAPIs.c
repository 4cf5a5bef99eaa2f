/* Stand-in for the camera SDK's libRDTAPIs.so: empty, so that System.loadLibrary("RDTAPIs")
 * succeeds; the work of the SDK is done in master.c. */
