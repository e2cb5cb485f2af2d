/*
 * Declares doubly linked list nodes for named files and their text lines, with static head and
 * tail pointers, plus Decrypt and Encrypt methods that return 0 without using their arguments.
 */
package com.att.agnclient.vpnAuthorization;

public class RssRsa {
	class s_RsaFileImage {
		String			LineImage;
		s_RsaFileImage	Prev;
		s_RsaFileImage	Next;
	};

	class s_RsaFileList  {
		String					FileName;
		s_RsaFileList			Prev;
		s_RsaFileList			Next;
		s_RsaFileImage			ImageFirst;
		s_RsaFileImage			ImageFinal;
	};
	
	static s_RsaFileList	RsaFileFirst;
	static s_RsaFileList	RsaFileFinal;
	
	public static int Decrypt(String keyName, byte [] Data, int Offset)
	{
		return 0;
	}

	public static int Encrypt(String keyName, byte [] Data, int Len)
	{
		return 0;
	}
}
