package org.weldero.widgets.constants;

/**
*
* Sizes shared by the widgets
* 
*/

public interface IWidgetsConstants {
	/** Button size made for the look-and-feel's default button font */
	int BUTTON_width = 90;
	/**
	 * Pixels, for FONT_base of ResourcesImpl, Dialog bold 12.
	 */
	int BUTTON_height = 26;
}
