/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * Start and end of the card layer. The configuration is the file opencard.properties in the
 * working directory:
 * <pre>
 * OpenCard.terminals = factoryClass|parameter|parameter ...   (entries separated by blanks)
 * OpenCard.services = factoryClass ...
 * </pre>
 */
public class SmartCard {

	/**
	 * Start from opencard.properties in the working directory
	 * 
	 * @throws OpenCardPropertyLoadingException if there is no such file
	 * @throws CardServiceException if a service factory can not be created
	 * @throws CardTerminalException if a terminal factory fails
	 * @throws ClassNotFoundException if a named factory class does not exist
	 */
	public static void start() throws OpenCardPropertyLoadingException, CardServiceException, CardTerminalException, ClassNotFoundException {
		File file = new File(System.getProperty("user.dir"), "opencard.properties");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new OpenCardPropertyLoadingException("Can not load " + file + ": " + e.getMessage());
		}

		startup();
		for (String entry : entries(properties, "OpenCard.terminals")) {
			String[] parts = entry.split("\\|");
			CardTerminalFactory ctf = (CardTerminalFactory)newInstance(parts[0]);
			ctf.createCardTerminals(CardTerminalRegistry.getRegistry(), Arrays.copyOfRange(parts, 1, parts.length));
		}
		for (String entry : entries(properties, "OpenCard.services")) {
			CardServiceRegistry.getRegistry().add((CardServiceFactory)newInstance(entry));
		}
	}

	private static String[] entries(Properties properties, String key) {
		String value = properties.getProperty(key, "").trim();
		return value.isEmpty() ? new String[0] : value.split("\\s+");
	}

	private static Object newInstance(String className) throws ClassNotFoundException, CardServiceException {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (ReflectiveOperationException e) {
			throw new CardServiceException("Can not create " + className + ": " + e);
		}
	}

	/**
	 * Start with no terminals and no services
	 */
	public static void startup() {
		CardTerminalRegistry.getRegistry().removeAll();
		CardServiceRegistry.getRegistry().removeAll();
	}

	/**
	 * Close all terminals and forget them and the services
	 * 
	 * @throws CardTerminalException if a terminal fails to close
	 */
	public static void shutdown() throws CardTerminalException {
		startup();
	}
}
