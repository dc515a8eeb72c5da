package de.zenlarel.scdp.engine;

import java.io.File;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

/**
 * Configures logging from a logback.xml in the workspace or the system directory
 *
 */
public class LogbackInitializer {

	/**
	 * Configure logback from the first logback.xml the locator finds. Without one, logback keeps
	 * its default configuration.
	 * 
	 * @param frl the locator
	 */
	public static void init(FileResourceLocatorFS frl) {
		File config = frl.locate("logback.xml");
		if (config == null) {
			return;
		}
		LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
		lc.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(lc);
		try {
			configurator.doConfigure(config);
		} catch (JoranException e) {
			StatusPrinter.print(lc);
		}
	}
}
