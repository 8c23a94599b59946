package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The backlight is a
 * device, so here setting the lights does nothing.
 */
public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}
