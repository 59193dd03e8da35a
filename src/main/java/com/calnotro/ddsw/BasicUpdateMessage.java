/*
 * Callback through which the installer passes each status text for display.
 */
package com.calnotro.ddsw;

/** Receives the text the user sees while the game content is installed. */
public interface BasicUpdateMessage
{
	void MessageUpdate(String InMessage);
}
