/*
 * Tracks a database's initialization phase in a mutable field that starts as UNINITIALIZED.
 */
package com.att.agnclient.home;

public class DBstatus {
	static public enum DbState {
		INITIALIZING,
		INITIALIZED,
		UNINITIALIZED
	}
	
	private DbState mState = DbState.UNINITIALIZED;
	
	public DbState getState() {
		return mState;
	}

	public void setState(DbState state) {
		mState = state;
	}

}
