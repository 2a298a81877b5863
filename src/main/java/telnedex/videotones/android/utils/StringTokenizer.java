/*
 * Splits a string on a whole, possibly multi-character delimiter, handing out tokens one at a time
 * from a moving position.
 */
package telnedex.videotones.android.utils;

/**
 * Simple implementation of Java's StringTokenizer
 */
public class StringTokenizer {
	private String delimiter, str;
	private int pos;
	
	public StringTokenizer(String str, String delimiter){
		this.str = str;
		this.delimiter = delimiter;
		this.pos = 0;
	}
	
	/**
	 * Counts from the current position without moving it; adjacent delimiters count an empty
	 * token, so "a,,b" with "," gives 3.
	 */
	public int countTokens(){
		int p = pos, r = 0;
		while (p < str.length()){
			r++;
			int i = str.indexOf(delimiter, p);
			if (i != -1){
				p = i + delimiter.length();
			} else {
				p = str.length();
			}
		}
		return r;
	}
	
	/**
	 * Called at the end of the string, it returns an empty string.
	 */
	public String nextToken(){
		int end = str.indexOf(delimiter, pos);
		String r = str.substring(pos, end != -1 ? end : str.length());
		pos = end != -1 ? end + delimiter.length() : str.length();
		return r;
	}
}
