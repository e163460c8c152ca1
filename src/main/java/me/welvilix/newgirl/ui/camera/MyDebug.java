/*
 * Package-private holder of one constant boolean flag, LOG, fixed at true.
 */
package me.welvilix.newgirl.ui.camera;

class MyDebug {
	final static boolean LOG = true;
}
