/*
 * Callback for a two-button dialog, with one method for each button.
 */
package me.welvilix.newgirl.task;

public interface BtnListener {
	void onBtn1Click();
	void onBtn2Click();
}
