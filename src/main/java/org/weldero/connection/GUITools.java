package org.weldero.connection;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
*
* Sizes of components in box layouts
* 
*/

public class GUITools {

	/**
	 * Gives every component the largest preferred size among them.
	 */
	public static void makeSameSize(JComponent[] components) {
		// Width and height may come from different components; an empty array sets nothing.
		Dimension size = new Dimension(0, 0);
		for (JComponent component : components) {
			size.width = Math.max(size.width, component.getPreferredSize().width);
			size.height = Math.max(size.height, component.getPreferredSize().height);
		}
		for (JComponent component : components) {
			// Fixing the minimum and maximum too keeps box layouts from stretching or shrinking
			// them.
			component.setPreferredSize(size);
			component.setMinimumSize(size);
			component.setMaximumSize(size);
		}
	}

	/**
	 * Keeps the field at its preferred height when the box stretches it.
	 */
	public static void fixTextFieldSize(JTextField field) {
		Dimension size = field.getMaximumSize();
		size.height = field.getPreferredSize().height;
		field.setMaximumSize(size);
	}
}
