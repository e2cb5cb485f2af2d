/*
 * Sends each stored SMRS connection record to the configured SMRS servers and deletes it from the
 * database once a server accepts it. uploadToSMRS reads the server list from AppSettings and the
 * record queue from SMRSData, then walks the servers in order, uploading from the head of the
 * queue; a failed or throwing upload moves on to the next server, starting again from the same
 * record. Each upload encodes the record as an AAA0 request packet and posts it over HTTP, and
 * only a 200 response counts as success. Records still queued after the last server stay in the
 * database.
 */
package com.att.agnclient.smrs;

import android.util.Log;

import com.att.agnclient.logging.EventLog;
import com.att.agnclient.preferences.AppSettings;
import com.att.agnclient.smrs.AAA0.AAA0Req;
import com.att.agnclient.vpnAuthorization.SmxHTTP;
import com.att.agnclient.vpnAuthorization.SmxProtocolUnit;
import com.att.agnclient.vpnAuthorization.SmxPuBuilder;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;

public class SMRSUploader {
    private EventLog sLog = EventLog.getInstance();
    private SMRSData dataHelper = null;
    private static final String TAG = SMRSUploader.class.getSimpleName();
    private static final int SMX_PORT = 80;

    public SMRSUploader() {
        dataHelper = new SMRSData();
    }

    public void uploadToSMRS() {
        Queue<SMRSRecord> records = null;
       
        String[] smrsAddresses = getSMRSAddresses();
        
        records = getRecordsFromDB();
        
        // check on smrs address and record
        if (smrsAddresses == null
                || smrsAddresses.length == 0
                || records == null
                || records.isEmpty()) {
            sLog.writeLn(TAG, "Not upload smrs record, because " +
                    ((smrsAddresses == null || smrsAddresses.length == 0) ? "no smrs server address. " : "no smrs records. ")
                    );
            return;
        }
        
        // Example: with servers A and B and records r1, r2 and r3, if A accepts r1 and rejects r2,
        // then B gets r2 and then r3; the loop ends as soon as the queue is empty.
        for (String smrsAddress : smrsAddresses) {
            // try each smrs address
            while(!records.isEmpty()){
                try {
                    if(uploadRecord(records.peek(), smrsAddress)){
                        // delete upload success record from database
                        deleteRecordFromDB(records.peek());
                        // The record is deleted by connection id before it leaves the queue, so it
                        // is removed from the database only after a 200 response.
                        records.poll();
                    }else{
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                } 
                
            }
            if (records.isEmpty()) {
                sLog.writeLn(TAG, "done uploading all records.");
                break;
            }
        }
    }
    
    private void deleteRecordFromDB(SMRSRecord record){
        dataHelper.deleteRecord(record.getCon_id());
    }
    
    private boolean uploadRecord(SMRSRecord record, String address) throws UnsupportedEncodingException {
        Log.d(TAG,"uploadRecord: Using address: " + address);
        
        AAA0Req reqMsg = new AAA0Req(record);
        byte[] pktBuf = new byte[SmxProtocolUnit.MAX_SVM_PU_LEN];
        ByteBuffer buff = ByteBuffer.wrap(pktBuf);
        SmxPuBuilder pktBuilder = new SmxPuBuilder(buff);
        // The packet is built into a buffer of the maximum unit size; BuildAuthRequestPacket
        // returns the number of bytes used, and only that many bytes are wrapped and posted.
        int length = pktBuilder.BuildAuthRequestPacket(reqMsg);
        
        ByteBuffer packet = ByteBuffer.wrap(pktBuf, 0, length);
        ((Buffer) packet).position(0);
        
        String serverURL = address + "/AAA0";
        
        SmxHTTP connection = new SmxHTTP(serverURL, SMX_PORT);
        connection.postHTTP(packet, length, null);
        if(connection.getResponseCode() == 200){
            sLog.writeLn(TAG, "smrs record " + record.getCon_id() + " is successfully uploaded to " + address);
            return true;
        }else{
            sLog.writeLn(TAG, "fail to upload smrs record " + record.getCon_id() + " to " + address + ", response code: " + connection.getResponseCode());
            return false;
        }
      }

    private Queue<SMRSRecord> getRecordsFromDB(){
        return dataHelper.getAllConnectRecords();
    }

    private String[] getSMRSAddresses() {
        // A non-empty collector override replaces the stored list. Entries are split on commas
        // without trimming, and an empty list yields null so uploadToSMRS skips the upload.
        String addressList = AppSettings.getCollectorOverride().isEmpty() ? AppSettings.getSMRSAddressList() : AppSettings.getCollectorOverride();
        sLog.writeLn(TAG, "smrs server addresses from shared preference: " + addressList);
        
        if (!addressList.isEmpty()) {
            return addressList.split(",");
        }
        return null;
    }
}
