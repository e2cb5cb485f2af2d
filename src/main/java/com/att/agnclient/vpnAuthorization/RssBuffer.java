/*
 * Holds a byte array sized 32 bytes past a requested count and renders the count, allocation and
 * array contents as text.
 */
package com.att.agnclient.vpnAuthorization;

import com.att.agnclient.utility.Utils;

public class RssBuffer {

	int Count;
	int Alloc; 
	byte[] Data;
	
	/**
	 * A size of zero or less leaves Count at 0 and Data null, which toString reports as Undefined
	 * and NULL.
	 */
	public RssBuffer(int size) {
		if (size > 0) {
			Count = size;
			// Example: size 16 gives Alloc 48.
			Alloc = Count + 32;
			Data = new byte[Alloc];
		}
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		
		s.append("RssBuffer(")
		.append(hashCode())
		.append("):")
		.append("\n\t")
		.append("Count: ")
		.append(Count)
		.append("\n\t")
		.append("Alloc: ")
		.append(Count > 0 ? Alloc:"Undefined")
		.append("\n\t")
		.append("Data: ")
		.append(Count > 0 ? Utils.baToHexString(Data,Alloc):"NULL");		
		
		return s.toString();
	}
}
