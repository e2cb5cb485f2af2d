/*
 * Holds what the client knows about one Wi-Fi access point: scan data (SSID, BSSID, capabilities,
 * signal level), saved-network data (network id, priority, status) and connection data (IP
 * address, link speed, connect id). It also holds the hotspot category and login protocol that
 * decide how the point is handled. Static helpers turn a raw signal level into an icon resource, a
 * 10–100 strength or a percentage, each through WifiManager.calculateSignalLevel. toString builds
 * a multi-line description with localized labels fetched from the AGNCApp singleton.
 * HotspotSession and SessionStatus track a selected SSID and the state of its session.
 */
package com.att.agnclient.home;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.wispr.HotspotProtocol;
import com.att.wificlient.AGNCApp;
import com.att.wificlient.R;

public class AccessPoint {

	
    private String mSSID;
    private String mPasscode;
    private String mBSSID;
    private String mCapabilities;
    /**
     * Public and read directly by other code; it is filled from the protocol in the two-argument
     * constructor, and isPreferred tests it.
     */
    public hotspotCategory mCategory;
    private String mLoginTemplate="";
    private int mPriority;
    private int mStatus;
    /**
     * Stays -1 until setNetworkId is called; toString prints the raw value.
     */
    private int mNetworkId=-1;
    private int mLevel;
    private HotspotProtocol mMethod;
    private boolean mHasFocusRecord=false;

    private String mConnectId=null;
    /**
     * IP address and link speed both stay -1 until their setters are called.
     */
    private int mIpAddress=-1;
    private int mLinkSpeed=-1;
    
    /**
     * Both fields are public; each constructor assigns a new WifiConfiguration, so mConfig is
     * non-null after construction unless reassigned.
     */
    public boolean configSet=false;
    public WifiConfiguration mConfig=null;
    
    
    /**
     * Not static, so an instance needs an enclosing AccessPoint, created as ap.new
     * HotspotSession().
     */
    public class HotspotSession {
        private String mSelectedSsid = "";
        private SessionStatus mSessionStatus = SessionStatus.NOT_ACTIVE;
        
        /**
         * Delegates to the two-argument constructor with an empty SSID and NOT_ACTIVE.
         */
        public HotspotSession() {
            this("", SessionStatus.NOT_ACTIVE);
        }
        
        public HotspotSession(String ssid, SessionStatus sessionStatus) {
            mSelectedSsid = ssid;
            mSessionStatus = sessionStatus;
        }
        
        public SessionStatus getSessionStatus() {
            return mSessionStatus;
        }

        public void putSessionStatus(SessionStatus sessionStatus) {
            mSessionStatus = sessionStatus;
        }

        public String getSelectedSsid() {
            return mSelectedSsid;
        }

        public void setSelectedSsid(String selectedSsid) {
            this.mSelectedSsid = selectedSsid;
        }
        
        
    }
    
    public enum SessionStatus {
        NOT_ACTIVE,
        ACTIVE,
        LOGGED_IN
    }
    
    /**
     * Leaves mCategory and mMethod null, so isPreferred returns false and getMethod returns null
     * until they are set.
     */
    public AccessPoint() {
    	mConfig=new WifiConfiguration();
    }

    /**
     * method must be non-null because getCategory is called on it; the category is copied once, so
     * a later setCategory can make it differ from the protocol's.
     */
    public AccessPoint(HotspotProtocol method, String loginTemplate) {
        mCategory = method.getCategory();
        mMethod = method;
        mLoginTemplate = loginTemplate;
        mHasFocusRecord = false;
        mConfig=new WifiConfiguration();
    }
    
    public HotspotProtocol getMethod() {
        return mMethod;
    }
    
    public String getLoginTemplate() {
        return mLoginTemplate;
    }

    /**
     * True only for the Att and Partner categories; a null category gives false.
     */
    public boolean isPreferred() {
        return mCategory == hotspotCategory.Att 
                || mCategory == hotspotCategory.Partner;
    }
    
    @Override
    public String toString() {
        // The SSID and BSSID labels are literals and the other labels are string resources, so
        // AGNCApp.getInstance() must return a live instance before this is called.
        StringBuilder sb = new StringBuilder();

        sb.append("SSID: ");
        sb.append(mSSID);
        sb.append("\n");

        sb.append("BSSID: ");
        sb.append(mBSSID);
        sb.append("\n");

        sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_field_level));
        sb.append(": ");
        sb.append(mLevel); 
        sb.append(" dB\n");

        sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_field_capabilities));
        sb.append(": ");
        sb.append(mCapabilities);
        sb.append("\n");

        sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_field_priority));
        sb.append(": ");
        sb.append(mPriority); 
        sb.append("\n");

        sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_field_status));
        sb.append(": ");
        // Status values match WifiConfiguration.Status: 0 is CURRENT, 1 is DISABLED, and any other
        // non-negative value is shown as enabled; a negative status shows an empty value.
        if (mStatus < 0) {
            sb.append("");
        } else if (mStatus == 0) {
            sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_status_current)); 
        } else if (mStatus == 1) {
            sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_status_disabled)); 
        } else {
            sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_status_enabled)); 
        }
        sb.append("\n");

        sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_field_network_id));
        sb.append(": ");
        sb.append(mNetworkId);
        sb.append("\n");
        
        sb.append(AGNCApp.getInstance().getApplicationContext().getString(R.string.access_point_field_category));
        sb.append(": ");
        sb.append(mCategory);
        sb.append("\n");

        return sb.toString();
    }
    
    public void setConnectId(String connectId){
    	mConnectId=connectId;
    }
    
    public String getConnectId(){
    	return mConnectId;
    }
    
    public void setHasFocusRecord(boolean hasFocusRecord){
    	mHasFocusRecord=hasFocusRecord;
    }
    
    public boolean getHasFocusRecord(){
    	return mHasFocusRecord;
    }
    
    public void setSSID(String ssid) {
        mSSID = ssid;
    }
    
    public String getSSID() {
        return mSSID;
    }

    public void setPasscode(String passcode) {
        mPasscode = passcode;
    }
    
    public String getPasscode() {
        return mPasscode;
    }
    
    public void setBSSID(String bssid) {
        this.mBSSID = bssid;
    }
    
    public String getBSSID() {
        return mBSSID;
    }
    
    public void setCapabilities(String capabilities) {
        mCapabilities = capabilities;
    }
    
    public String getCapabilities() {
        return mCapabilities;
    }
    
    public void setLevel(int level) {
        mLevel = level;
    }
    
    public int getLevel() {
        return mLevel;
    }
    
    public int getLinkSpeed() {
        return mLinkSpeed;
    }
    
    public void setLinkSpeed(int linkSpeed) {
        this.mLinkSpeed = linkSpeed;
    }
    
    public static int getWifiLevelIcon(final int level) {
        int levelIcon = R.drawable.ic_signal_strength_0;
        int level_resultant;
        
        // calculateSignalLevel with 5 levels returns 0 to 4; for example, -50 maps to 4 and gives
        // ic_signal_strength_4, while -100 or weaker maps to 0. The default label shares the
        // level-4 branch.
        level_resultant = android.net.wifi.WifiManager.calculateSignalLevel(level, 5);
        switch (level_resultant) {
            case 0:
            levelIcon = R.drawable.ic_signal_strength_0;
            return levelIcon;
            
            case 1:
            levelIcon = R.drawable.ic_signal_strength_1;
            return levelIcon;
            
            case 2:
            levelIcon = R.drawable.ic_signal_strength_2;
            return levelIcon;
            
            case 3:
            levelIcon = R.drawable.ic_signal_strength_3;
            return levelIcon;
            
            case 4:
            default:
            levelIcon = R.drawable.ic_signal_strength_4;
            return levelIcon;
        }
    }
    
    public static int getSignalStrength(final int level) {
        int signalStrength = 0;
        int level_resultant = 0;
        
        // With 10 levels the result is 0 to 9, so the strength is 10 to 100 in steps of 10: -55 or
        // stronger gives 9, so (9+1)*10 = 100; -100 or weaker gives 0, so 10. The result never
        // falls below 10.
        level_resultant = android.net.wifi.WifiManager.calculateSignalLevel(level, 10);
        signalStrength = (level_resultant + 1) * 10 ;
        if (signalStrength > 100) {
            signalStrength = 100;
        }
        
        return signalStrength;
    }
    
    // 40 signal levels scaled by 2.5 to give a percentage
    public int getSignalStrengthPercentage() {
        // calculateSignalLevel returns 0 to 39 here, so the top value is 39 * 2.5 = 97.5,
        // truncated to 97, and level 20 gives 50; reaching 100 is not possible.
        return (int) (2.5 * android.net.wifi.WifiManager.calculateSignalLevel(mLevel, 40));
    }
    
    public static int getSignalStrengthPercentage(final int level) {
        // Same computation as the instance method, using the given raw level instead of mLevel.
        return (int) (2.5 * android.net.wifi.WifiManager.calculateSignalLevel(level, 40));
    }
    
    public void setCategory(hotspotCategory category) {
        mCategory = category;
    }

    public hotspotCategory getCategory() {
        return mCategory;
    }
    
    public void setPriority(int priority) {
        mPriority = priority ;
    }
    
    public int getPriority() {
        return mPriority;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
    
    public int getStatus() {
        return mStatus;
    }
    
    public boolean isCurrent() {
        // Uses the same status value 0 that toString labels as current.
        return mStatus == 0;
    }

	public int getIpAddress() {
		return mIpAddress;
	}

	public void setIpAddress(int ipAddress) {
		mIpAddress = ipAddress;
	}

	public void setNetworkId(int networkId) {
		mNetworkId = networkId;
	}

	public int getNetworkId() {
		return mNetworkId;
	}

}
