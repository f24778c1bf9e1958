package org.weldero.jdialog;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
*
* Start-stop class of a bundle that shows a JBDialog
* 
*/

public abstract class JBDialogActivator implements BundleActivator {
	/** The topic of locale changes; the event carries the Locale under PROPERTY_locale */
	public static final String TOPIC_locale = "weldero/Locale";
	public static final String PROPERTY_locale = "locale";

	protected BundleContext context = null;
	protected LogService logService = null;

	private ServiceReference<LogService> logReference = null;
	private ServiceRegistration<EventHandler> localeRegistration = null;

	public void start(BundleContext context) throws Exception {
		this.context = context;
		logReference = context.getServiceReference(LogService.class);
		// Without a LogService, logService stays null and logMessage drops messages.
		if (logReference != null)
			logService = context.getService(logReference);
	}

	/**
	 * Saves the form's size and takes back what start registered.
	 */
	public void stop(BundleContext context) throws Exception {
		// Subclasses save their form here; stop calls it before anything is unregistered.
		saveComponentParams();
		// Null when createLocaleSubscriber was never called.
		if (localeRegistration != null)
			localeRegistration.unregister();
		// Releases the service that start got.
		if (logReference != null)
			context.ungetService(logReference);
	}

	public void logMessage(int level, String text) {
		if (logService != null)
			logService.log(level, text);
	}

	/**
	 * Hands the Locale of each event on TOPIC_locale to changeLocale.
	 */
	protected void createLocaleSubscriber() {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		// The topic property makes Event Admin deliver only TOPIC_locale events to this handler.
		properties.put(EventConstants.EVENT_TOPIC, TOPIC_locale);
		localeRegistration = context.registerService(EventHandler.class, new EventHandler() {
			public void handleEvent(Event event) {
				// When the property is missing, null reaches changeLocale; when it is not a
				// Locale, the cast throws.
				changeLocale((Locale) event.getProperty(PROPERTY_locale));
			}
		}, properties);
	}

	public abstract void changeLocale(Locale locale);

	public abstract void saveComponentParams();
}
