/*
 * Declares two permission-name string constants grouped in a nested permission class.
 */
package com.att.wificlient;

public final class Manifest {
	    public static final class permission {
	        public static final String C2D_MESSAGE = "com.app.appname.permission.C2D_MESSAGE";
	        public static final String MAPS_RECEIVE = "com.example.mapdemo.permission.MAPS_RECEIVE";
	    }
	}
