/* Stand-in for the camera SDK's libIOTCAPIs.so: empty, so that System.loadLibrary("IOTCAPIs")
 * succeeds; the work of the SDK is done in master.c. */
