/*
 * Holds one process-wide style name, starting at "home-style-default", that any caller can read or
 * replace.
 */
package util;

public class AramStyle {
	private AramStyle(){}
	
	private static String mHomeLayoutStyle = "home-style-default";
	
	public static void setHomeLayoutImageStyle(String style){
		mHomeLayoutStyle = style;
	}
	
	public static String getHomeLayoutImageStyle(){
		return mHomeLayoutStyle;
	}
}
