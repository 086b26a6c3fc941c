/*
 * Holds the active float window theme in three mutable static fields, which start out with
 * OfficeTheme's values. initStyle overwrites them according to Utils.getSdkType. The three nested
 * interfaces are fixed value sets for the themes. Float window code reads the mutable fields, not
 * the interfaces, so initStyle must run before those readers for the chosen theme to show.
 */
package com.milero.sdk.config;

import com.milero.sdk.util.Utils;

public class YPStyle {
	
	
	
	public static String FloatWindowNavigateColor = OfficeTheme.FloatWindowNavigateColor;
    public static String FloatImage = OfficeTheme.FloatImage;
    public static boolean ShowActivity = OfficeTheme.ShowActivity;
    	
    public interface OfficeTheme {
        public static String FloatWindowNavigateColor = "ppa_dialog_bg_title";
        public static String FloatImage = "ppa_float";
        public static boolean ShowActivity = false;
    }

    public interface NormalTheme {
        public static String FloatWindowNavigateColor = "ppa_dialog_bg_title";
        public static String FloatImage = "ppa_float2";
        public static boolean ShowActivity = false;
    }
    
    public interface ActivityTheme {
        public static String FloatWindowNavigateColor = "ppa_dialog_bg_title_red";
        public static String FloatImage = "ppa_float_1";
        public static boolean ShowActivity = true;
    }
    
    public static void initStyle(){
    	int sdkType = Utils.getSdkType();
    	// Type 3 takes everything from ActivityTheme. Any other type takes NormalTheme's color and
    	// flag. Only type 2 also takes NormalTheme's image; every other type keeps OfficeTheme's
    	// image.
    	if(sdkType==3){
    		FloatWindowNavigateColor = ActivityTheme.FloatWindowNavigateColor;
            FloatImage = ActivityTheme.FloatImage;
            ShowActivity = ActivityTheme.ShowActivity;
    	}else{
    		FloatWindowNavigateColor = NormalTheme.FloatWindowNavigateColor;
            FloatImage = (sdkType==2 ? NormalTheme.FloatImage:OfficeTheme.FloatImage);
            ShowActivity = NormalTheme.ShowActivity;
    	}
    }
}
