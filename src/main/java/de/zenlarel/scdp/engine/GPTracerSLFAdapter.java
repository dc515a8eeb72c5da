/*
 * Routes script trace output to SLF4J, using the trace source string as the logger name so that
 * each source can be filtered on its own in the logging configuration. trace first asks
 * isTraceEnabled, then turns the entry into text, cuts it and writes it at the matching level.
 * setTraceLevel changes a level at runtime, but only when logback is the bound backend.
 */
package de.zenlarel.scdp.engine;

import de.zenlarel.scdp.js.GPTracer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

/**
 * Tracer that writes trace output to SLF4J loggers named after the source
 *
 */
public class GPTracerSLFAdapter implements GPTracer {

	private int maxLength;

	/**
	 * Create a tracer
	 * 
	 * @param maxLength the maximum number of characters of one trace entry, longer entries are cut
	 */
	public GPTracerSLFAdapter(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public boolean isTraceEnabled(String source, LogLevel logLevel) {
		Logger logger = LoggerFactory.getLogger(source);
		switch (logLevel) {
		case TRACE:
			return logger.isTraceEnabled();
		case DEBUG:
			return logger.isDebugEnabled();
		case INFO:
			return logger.isInfoEnabled();
		case WARN:
			return logger.isWarnEnabled();
		// Any level other than the four named ones, ERROR included, falls to the error check.
		default:
			return logger.isErrorEnabled();
		}
	}

	@Override
	public void setTraceLevel(String clazzName, LogLevel logLevel) {
		Logger logger = LoggerFactory.getLogger(clazzName);
		// Other SLF4J backends expose no settable level, so for them the call does nothing.
		if (logger instanceof ch.qos.logback.classic.Logger) {
			((ch.qos.logback.classic.Logger)logger).setLevel(Level.toLevel(logLevel.name()));
		}
	}

	@Override
	public boolean trace(String source, LogLevel logLevel, Object obj) {
		if (!isTraceEnabled(source, logLevel)) {
			return false;
		}
		// A null entry becomes the text "null".
		String msg = String.valueOf(obj);
		// For example, with maxLength 10 a 25 character entry keeps only its first 10 characters.
		if (msg.length() > maxLength) {
			msg = msg.substring(0, maxLength);
		}
		Logger logger = LoggerFactory.getLogger(source);
		switch (logLevel) {
		case TRACE:
			logger.trace(msg);
			break;
		case DEBUG:
			logger.debug(msg);
			break;
		case INFO:
			logger.info(msg);
			break;
		case WARN:
			logger.warn(msg);
			break;
		default:
			logger.error(msg);
		}
		return true;
	}
}
