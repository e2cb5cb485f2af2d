/*
 * Holds one entry of a list of device-management servers: address, order label, network and type
 * indicators. Entries sort by the two-digit number after "MDM" in their order labels, and the
 * address can be extended with a port from an override setting.
 */
package com.att.agnclient.mdm;

import android.util.Log;

import com.att.agnclient.preferences.AppSettings;

public class MDMListEntry implements Comparable<MDMListEntry>{
    private String mdmIPAddress;
    private String mdmOrder;
    private String mdmNetworkInd;
    private String mdmTypeInd;
    
    public String getIPAddr(){
        // A run's service-manager setting ("127.0.0.1:PORT") gives the port of a server listed at its address.
        String smx = AppSettings.getSmxAddressOverride();
        return smx.startsWith(this.mdmIPAddress + ":") ? smx : this.mdmIPAddress;
    }
    
    public String getOrder() {
        return this.mdmOrder;
    }
    
    public String getNetworkInd() {
        return this.mdmNetworkInd;
    }
    
    public String getType() {
        return this.mdmTypeInd;
    }
    
    public void setIPAddr(String mdmIPAddress) {
        this.mdmIPAddress = mdmIPAddress;
    }
    
    public void setOrder(String mdmOrder) {
        this.mdmOrder = mdmOrder;
    }
    
    public void setNetworkInd(String mdmNetworkInd) {
         this.mdmNetworkInd = mdmNetworkInd;
    }
    
    public void setType(String mdmTypeInd) {
        this.mdmTypeInd = mdmTypeInd;
    }
    
    @Override
    public int compareTo(MDMListEntry obj){
        // These stay 0 when parsing fails. If this entry's label fails, both are 0 and the result
        // is 0. If only the other entry's label fails, the result is this entry's number.
        int order = 0;
        int incomeOrder = 0;
        try {
            // the order is the two-digit number that follows the "MDM" label
            int SatIndx = mdmOrder.indexOf("MDM");
            order = Integer.parseInt(mdmOrder.substring(SatIndx + 3,
                    SatIndx + 5));
            String incomeOrderString = obj.getOrder();
            SatIndx = incomeOrderString.indexOf("MDM");
            incomeOrder = Integer.parseInt(incomeOrderString.substring(SatIndx + 3,
                    SatIndx + 5));
        }
        catch( Exception e ) {
            Log.d("MDMListEntry", "Exception in compareTo: " + e.getLocalizedMessage());
        }
        
        // Ascending by number. Example: "MDM02" against "MDM10" gives 2 - 10 = -8, so "MDM02"
        // sorts first.
        return order - incomeOrder;
    }

}
