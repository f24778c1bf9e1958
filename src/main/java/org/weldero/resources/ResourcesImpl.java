/*
 * Supplies the application icon from the classpath and compares the look-and-feel's button font
 * with a fixed base font. It also reads and writes key-value settings in a properties file. Each
 * settings call loads the whole file anew, and each write stores the whole set back, so a write
 * keeps every other key already in the file.
 */
package org.weldero.resources;

import java.awt.Font;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
*
* Application resources and the settings file
* 
*/

public class ResourcesImpl implements IResources {
	/** The settings file, relative to the working directory */
	private final String INI_file = "conf/weldero.ini";
	private final String IMAGE_app = "/images/app.png";
	private final String UIManager_button_font = "Button.font";
	private final String TEXT_sample = "Login";
	/** The font that BUTTON_width and BUTTON_height were made for */
	private final Font FONT_base = new Font(Font.DIALOG, Font.BOLD, 12);

	public Image getAppIcon() {
		return new ImageIcon(getClass().getResource(IMAGE_app)).getImage();
	}

	public float getFont_ratio_width() {
		// Ratio of the widths of the sample text in the two fonts. Example: if the sample is 40
		// units wide in Button.font and 32 in the base font, the result is 1.25.
		return (float) (getBounds(UIManager.getFont(UIManager_button_font)).getWidth() / getBounds(FONT_base).getWidth());
	}

	public float getFont_ratio_height() {
		return (float) (getBounds(UIManager.getFont(UIManager_button_font)).getHeight() / getBounds(FONT_base).getHeight());
	}

	private Rectangle2D getBounds(Font font) {
		// Antialiasing and fractional metrics are on, with no transform, so both fonts are
		// measured the same way.
		return font.getStringBounds(TEXT_sample, new FontRenderContext(null, true, true));
	}

	public String getIniParam(String key) {
		return loadIni().getProperty(key);
	}

	public void setIniParam(String key, String value) {
		Properties params = loadIni();
		params.setProperty(key, value);
		// The whole file is rewritten. A write error only prints a stack trace and the caller gets
		// no sign of it.
		try (OutputStream out = new FileOutputStream(INI_file)) {
			params.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing settings file reads as empty.
	 */
	private Properties loadIni() {
		Properties params = new Properties();
		// Any other read error also leaves only the keys loaded so far.
		try (InputStream in = new FileInputStream(INI_file)) {
			params.load(in);
		} catch (IOException e) {
		}
		return params;
	}
}
