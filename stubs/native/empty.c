/*
 * Stand-in for the VPN engine's native libraries (libcrypto_1_1_0, libssl_1_1_0, libAGNC_SSL_VPN), which can't be had:
 * the build compiles this file into three empty shared objects so that AdapterFactory's System.loadLibrary calls
 * succeed; the engine's methods are the Robolectric shadow stubs/shadows/shadows/ShadowSsltEngine.java.
 */
int standin_empty_library;
