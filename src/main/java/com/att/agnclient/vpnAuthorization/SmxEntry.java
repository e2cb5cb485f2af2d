/*
 * Holds one SMX list entry's address plus network and type characters.
 */
package com.att.agnclient.vpnAuthorization;

public class SmxEntry {
    String      address = "";
    char        network = 0;
    char        type = 0;

    public SmxEntry() { }


}
