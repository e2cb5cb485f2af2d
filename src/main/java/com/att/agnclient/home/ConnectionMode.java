package com.att.agnclient.home;

/**
 * The kind of the active network with a short HTML description of it, and whether it is
 * connected.
 */
public class ConnectionMode {

	public enum Mode {
		_no_connection,
		_cellular_mode,
		_wifi_mode,
		_other_mode
	}

	private final Mode mMode;
	private final String mContent;
	private boolean mIsConnected = false;

	public ConnectionMode(Mode mode, String htmlContent) {
		mMode = mode;
		mContent = htmlContent;
	}

	public Mode getMode() {
		return mMode;
	}

	public String getContent() {
		return mContent;
	}

	public void setIsConnected(boolean isConnected) {
		mIsConnected = isConnected;
	}

	public boolean getIsConnected() {
		return mIsConnected;
	}
}
