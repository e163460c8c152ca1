/*
 * Loads the native cartoonifier library when this class initializes; calling either empty method
 * triggers that.
 */
package me.welvilix.mygirl.face;

public class LibImageLoad {
	static {
		System.loadLibrary("cartoonifier");
	}

	public static void load(){
	}

        public static void loadcarton(){
        }



}
