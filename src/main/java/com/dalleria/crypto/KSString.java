/*
 * Splits a string on a literal delimiter in two passes: the first counts pieces to size the array,
 * the second fills it, keeping empty pieces.
 */
package com.dalleria.crypto;

public final class KSString {

	public static String[] split(String s, String delim){
		// Returns null, not an empty array, when either argument is null or empty.
		if ( s == null || s.length() == 0 || delim == null || delim.length() == 0 ) return null;
	 	int size = 0;
	 	String temp = s;
	 	String sdelim = delim;
	 	int dlen = sdelim.length();
	 	while ( true ){
	 		int index = temp.indexOf(sdelim);
	 		if ( index != -1 ){
	 			temp = temp.substring( index + dlen, temp.length() );
	 			size++;
	 		} else {
	 			size++;
	   			break;
	 		}
	 	}
	 	
	 	// Pieces equal matches plus one, so "a,,b" split on "," gives ["a", "", "b"].
	 	String[] result = new String[size];
	 	temp = s;
	 	while ( size > 0 ){
	 		int index = temp.indexOf(sdelim);
	 		if ( index != -1 ){
	 			result[result.length - size] = temp.substring(0, index);
	 			index += dlen;
	 			temp = temp.substring( index, temp.length() );
	 		} else {
	 			index = result.length - size--;
	   			result[index] = temp;
	 			break;
	 		}
	   		size--;
	 	}
	 	
	 	return result;
	 }	
}
