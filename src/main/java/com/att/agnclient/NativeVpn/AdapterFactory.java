package com.att.agnclient.NativeVpn;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.att.agnclient.NativeVpn.agnc_sslt_vpn.AGNC_SSLT_VpnAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Process-wide singleton that finds which native VPN stacks load on this device and keeps one
 * adapter per protocol. Only SSL-T is ever probed here, so the table holds at most the SSLT entry.
 */
public class AdapterFactory {

    private static AdapterFactory instance = null;
    private static final String TAG = AdapterFactory.class.getSimpleName();

    /**
     * Indexed by position. Index 3 is the SSL-T library that getSSLT_Adapter loads, so reordering
     * this array changes which library is loaded.
     */
    private final static String[] LIBRARY_NAME = {
        "vpnclient_jni",// IPSEC VpnProvider.AUTHENTEC_1_0
        "vpnclientx1_jni",// IPSEC VpnProvider.AUTHENTEC_2_0
        "vpnclientx2_jni",// IPSEC VpnProvider.AUTHENTEC_2_5
        "AGNC_SSL_VPN"// SSLT VpnProvider.SSLT_VPN
    };

    private final static String[] PEM_NAME = {
        "root.pem", // Root certificate
        "client.pem", // Client certificate
        "random.pem"
    };

    /**
     * Static but set in the constructor. It is the app data directory with a trailing slash, and
     * asset copies of libraries are written there.
     */
    private static String LIBRARY_PATH;

    private Context context = null; // must be application context
    private Hashtable<INativeVpnAdapter.VpnProtocol, INativeVpnAdapter> adapter_table = new Hashtable<INativeVpnAdapter.VpnProtocol, INativeVpnAdapter>();
    private boolean isChecked = false;

    /**
     * Appended to the crypto and ssl library names. For example, "1_1_0" gives "crypto_1_1_0",
     * which is loaded before "ssl_1_1_0".
     */
    String sLibSuffix = "1_1_0";

    private AdapterFactory(Context context)
    {
        Log.d(TAG, "adapterFactory is created");

        // strip activity context if it ties with application
        // must be application context before this point
        this.context = context.getApplicationContext();

        // Trailing slash is needed because loadLib concatenates the file name directly onto this
        // path.
        LIBRARY_PATH = context.getApplicationInfo().dataDir + "/";
    }

    /**
     * Get an adapter factory
     *
     * @param context applicationContext
     * @return an adapter factory
     */
    static public synchronized AdapterFactory getAdapterFactory(Context context) {
        // Only the first caller's context is used. Later calls get the same instance whatever
        // context they pass.
        if (instance == null)
            instance = new AdapterFactory(context);          
        return instance;
    }

    /**
     * Get a hashtable of adapter index by vpn type
     *
     * @return hashtable of adapter index by vpn type
     */
    public Hashtable<INativeVpnAdapter.VpnProtocol, INativeVpnAdapter> getAdapter_table() {
        // Returns the live table, not a copy, so callers' changes affect this factory.
        return adapter_table;
    }

    /**
     * Get an adapter by vpn type
     *
     * @param vpnType vpn type
     * @return an adapter or null
     */
    public INativeVpnAdapter getAdapterByType(INativeVpnAdapter.VpnProtocol vpnType){

        INativeVpnAdapter adapter = null;

        if(adapter_table.isEmpty()){
           return adapter;
        }

        if(adapter_table.containsKey(vpnType)){
            adapter = adapter_table.get(vpnType);
        }

        return adapter;
    }

    /**
     * Check if this device support vpn. Note here VpnService is not checked.
     *
     * A true return does not mean that connecting will succeed.
     *
     * @return true if this device support vpn
     */
    public boolean isDeviceSupportVpn() {

        // Detection runs at most once through this method. After that the answer comes from the
        // cached table.
        if(isChecked) {
            Log.d(TAG, "isDeviceSupportVpn: adapter is checked");

            if(adapter_table.isEmpty()){
                  return false;
             }
             return true;
         }
         else {
            Log.d(TAG, "isDeviceSupportVpn: adapter is not checked");
            // Calling this function checks SSL-T
            isChecked = true;
            return detectVpnInfrastructure();
         }
    }

    /**
     * Check if device support vpn ipsec.
     *
     * @return true if device support vpn ipsec
     */
    public boolean isDeviceSupportIpsec() {

        if(isChecked) {
            Log.d(TAG, "isDeviceSupportIpsec: adapter is checked by isDeviceSupportIpsec");
            return adapter_table.containsKey(INativeVpnAdapter.VpnProtocol.IPSEC);
        } else {
            Log.d(TAG, "isDeviceSupportIpsec: adapter is not checked by isDeviceSupportIpsec");
            // Does not set isChecked, so each call made before isDeviceSupportVpn has run probes
            // and loads the libraries again.
            detectVpnInfrastructure();
            return adapter_table.containsKey(INativeVpnAdapter.VpnProtocol.IPSEC);
        }
    }

    /**
     * Check if device support vpn SSL-T.
     *
     * @return true if device support vpn SSL-T
     */
    
    public boolean isDeviceSupportSslt() {

        if(isChecked) {
            Log.d(TAG, "isDeviceSupportIpsec: adapter is checked by isDeviceSupportSslt");
            return adapter_table.containsKey(INativeVpnAdapter.VpnProtocol.SSLT);
        } else {
            Log.d(TAG, "isDeviceSupportIpsec: adapter is not checked by isDeviceSupportSslt");
            detectVpnInfrastructure();
            return adapter_table.containsKey(INativeVpnAdapter.VpnProtocol.SSLT);
        }
    }

    /**
     * Do actual SSL-T check. 
     *
     * @return true if device support vpn SSL-T
     */
    
    private boolean detectVpnInfrastructure() {

        INativeVpnAdapter sslt_Adapter = getSSLT_Adapter();

        if (sslt_Adapter != null) {
            adapter_table.put(INativeVpnAdapter.VpnProtocol.SSLT, sslt_Adapter);
        }
        
        // The result reflects the whole table, so it also counts any entries added earlier through
        // getAdapter_table().
        if (adapter_table.isEmpty()) {
            return false;
        }
        
        return true;
    }
    
    private INativeVpnAdapter getSSLT_Adapter()
    {
    	INativeVpnAdapter.VpnProvider adapterType = null;
        String pathToLibrary = null;

        // Below API 14 no library is tried and this method returns null.
        if (Build.VERSION.SDK_INT >= 14) {
            adapterType = INativeVpnAdapter.VpnProvider.SSLT_VPN;
            pathToLibrary = LIBRARY_NAME[3];
        }
        else {
            Log.d(TAG, "OS is level " + Build.VERSION.SDK_INT + ", below targeted level 14");
        }

        Log.d(TAG, "Adapter type is " + adapterType + "; library is " + pathToLibrary);

        boolean isLibraryLoaded = false;
        if (null != pathToLibrary)
        {
        	// each library is loaded only if the previous one loaded
        	boolean c = loadLib("crypto_" + sLibSuffix);
            // The short-circuits keep the order crypto, then ssl, then the SSL-T library. A later
            // library is never loaded if an earlier one failed.
            boolean cs = c && loadLib("ssl_" + sLibSuffix);
        	boolean v = cs && loadLib(pathToLibrary);
        	isLibraryLoaded = v && c && cs;
        	Log.d(TAG, "library " + (isLibraryLoaded ? "is loaded" : "is not loaded"));
        }
        
        // A non-null result needs both an SSL-T provider and all three libraries loaded.
        return ((adapterType != null) && isLibraryLoaded) ? intantiateAdapter(adapterType) : null;
    }
   /**
    * Instantiate an adapter
    *
    * @param provider for which to instantiate adapter
    */
    private INativeVpnAdapter intantiateAdapter(INativeVpnAdapter.VpnProvider provider) {
        INativeVpnAdapter nativeVpnAdapter = null;
        switch (provider) {
            case SSLT_VPN:
                nativeVpnAdapter = new AGNC_SSLT_VpnAdapter();
                Log.d(TAG,"Created instance of AGNC_SSLT_VpnAdapter.");
                break;
            default:
                Log.d(TAG,"No VPN adapter was detected.");
                break;
        }
        return nativeVpnAdapter;
    }
    /**
     * Tries the system library path first. On failure it copies the asset with the same name into
     * the data directory and loads it by full path. Returns false only if both attempts fail. Any
     * existing copy is overwritten.
     */
    private boolean loadLib(String pathToLibrary) {
        try {
            System.loadLibrary(pathToLibrary);
            return true;
        }
        catch (Throwable ex) {
            Log.d(TAG, ex.toString());
            Log.d(TAG, "cannot find lib under standard lib path, will try to copy from assets");
        }

        InputStream myInput = null;
        OutputStream myOutput = null;
        try {

            String outFileName = "";
            Log.d(TAG, "doCopySharedLibrary(): getting instream...");
            myInput = context.getAssets().open(pathToLibrary);
            //Destination path
            outFileName = LIBRARY_PATH + pathToLibrary;
            Log.d(TAG, "doCopyDataBase(): Copying to: " + outFileName + ".");
            //Open the library file as the output stream
            myOutput = new FileOutputStream(outFileName);

            Log.d(TAG, "doCopySharedLibrary(): Transferring shared library...");
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and a 0-byte read also stops the loop.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
                Log.d(TAG, "doCopySharedLibrary(): Wrote " + length + " bytes.");
            }
            myOutput.flush();
            myOutput.close();
            Log.d(TAG, "doCopySharedLibrary(): ...done copying shared library.");
            // System.load needs an absolute path, unlike loadLibrary, which takes a bare name.
            System.load(LIBRARY_PATH + pathToLibrary);
            return true;
        }
        catch (Throwable ex) {
            Log.d(TAG, ex.toString());
            Log.d(TAG, "cannot copy lib from assets, can't load ipsec lib");
        }
        finally {
            try {
                if (myInput != null)
                    myInput.close();
                // On the normal path the stream is already closed here, so this second flush and
                // close relies on close being repeatable.
                if (myOutput != null) {
                    myOutput.flush();
                    myOutput.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

}
