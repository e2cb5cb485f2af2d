package com.att.agnclient.wispr;

import com.att.agnclient.hotspot.hotspotCategory;
import com.att.agnclient.logging.EventLog;
import com.att.wificlient.AGNCApp;

/**
 * Login method of a hotspot. The constant names are what the user enters as the method of an
 * unpublished hotspot. Each constant carries the category of the SSID it was last looked up for;
 * AccessPoint copies it when it is built.
 */
public enum HotspotProtocol {
    /** Not a directory hotspot: no hotspot login. */
    NONE(hotspotCategory.ThirdParty),
    /** Directory hotspot: WISPr login through the gateway's login page. */
    WISPR(hotspotCategory.Att);

    private final hotspotCategory mDirectoryCategory;
    private hotspotCategory mCategory;

    HotspotProtocol(hotspotCategory directoryCategory) {
        mDirectoryCategory = directoryCategory;
        mCategory = directoryCategory;
    }

    /**
     * WISPR for an SSID the hotspot directory holds a login template for, otherwise NONE (also
     * when the directory cannot be read). The category starts again from the protocol's own one,
     * so a category set for an earlier SSID does not carry over.
     */
    public static HotspotProtocol getProtocolOf(String ssid) {
        HotspotProtocol protocol = NONE;
        try {
            String loginTemplate = AGNCApp.getInstance().getDBManager().getLoginTemplate(ssid);
            if (loginTemplate != null && !loginTemplate.isEmpty()) {
                protocol = WISPR;
            }
        } catch (Exception e) {
            EventLog.getInstance().writeLn("HOTSPOT_PROTOCOL", "getProtocolOf(" + ssid + "): " + e.toString());
        }
        protocol.mCategory = protocol.mDirectoryCategory;
        return protocol;
    }

    public hotspotCategory getCategory() {
        return mCategory;
    }

    public void setCategory(hotspotCategory category) {
        mCategory = category;
    }

    /**
     * Category for the SSID set up in the unpublished hotspot settings.
     */
    public void setUnpublishedCategory(hotspotCategory category) {
        setCategory(category);
    }
}
