/*
 * Relays network events to whichever home and Wi-Fi screens currently exist, and answers device
 * and network queries by delegating to a NetworkConnectionModel it owns. Each screen is reached
 * through its static getInstance(), and a screen whose instance is null is skipped, so updates go
 * only to screens that exist.
 */
package com.att.agnclient.home;

import android.net.NetworkInfo;
import android.util.Log;

public class NetworkConnectionController{

	/**
	 * Created together with the controller and shared by every query method below.
	 */
	NetworkConnectionModel model = new NetworkConnectionModel();
	
	public NetworkConnectionController(){
	}
	
	/**
	 * The home screen is updated before the Wi-Fi screen; when both exist, both receive the same
	 * state.
	 */
	public void updateConnectionStatus(NetworkInfo.State connectionState){
		if(NDHomeActivity.getInstance()!= null){
			Log.d("saved", "update conn");
			NDHomeActivity.getInstance().updateUINetworkConnection(connectionState);
		}
		if(WifiActivity.getInstance()!= null){
			Log.d("saved", "update wifi");
			WifiActivity.getInstance().updateUINetworkConnection(connectionState);
		}
	}
	
	/**
	 * Scan results are forwarded only while the model reports Wi-Fi enabled; otherwise neither
	 * screen is touched.
	 */
	public void updateWifiScanResult(){
		if(isWifiEnabled()){
		if(NDHomeActivity.getInstance() != null){
			NDHomeActivity.getInstance().updateUIWifiScanResult();
		}
		if(WifiActivity.getInstance() != null){
			WifiActivity.getInstance().updateUIWifiScanResult();
		}
		}
	}
	
	public ConnectionMode getCurrentMode(){
		return model.getCurrentMode();
	}
	
	public boolean isWifiEnabled() {
		return model.isWifiEnbaled();
	}
	public String getIpAddress(){
		return model.getLocalIP();
	}
	
	public String getIMEI(){
		return model.getIMEI();
	}
	
	public String getPhoneNumber(){
		return model.getPhoneNumber();
	}
	
	public String getAndroidId(){
		return model.getAndroidId();
	}
	
	public String getMacAddress(){
		return model.getMacAddress();
	}
	
	public String getSerialNumber(){
		return model.getSerialNumber();
	}
	
	public String getNetworkProvider(){
		return model.getNetworkProvider();
	}
	
	public String getMobileNetworkType(){
		return model.getMobileNetworkType();
	}
	
	public String getMobileRoaming(){
		return model.getMobileRoaming();
	}
	
	public String getMobileNetworkOperatorId(){
		return model.getMobileNetworkOperatorId();
	}
	
}
