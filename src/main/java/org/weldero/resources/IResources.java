package org.weldero.resources;

import java.awt.Image;

/**
*
* Application resources and settings
* 
*/

public interface IResources {
	Image getAppIcon();

	/** The look-and-feel's button font width against the one the button sizes were made for */
	float getFont_ratio_width();

	/** The look-and-feel's button font height against the one the button sizes were made for */
	float getFont_ratio_height();

	/** A value of the settings file, or null */
	String getIniParam(String key);

	/**
	 * Keeps the value under the key in the settings file, where getIniParam reads it back.
	 */
	void setIniParam(String key, String value);
}
