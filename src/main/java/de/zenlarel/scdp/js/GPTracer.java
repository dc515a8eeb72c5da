package de.zenlarel.scdp.js;

/**
 * Receiver of trace output, filtered by source and level
 *
 */
public interface GPTracer {

	/**
	 * Trace levels in increasing severity
	 */
	public enum LogLevel { TRACE, DEBUG, INFO, WARN, ERROR };

	/**
	 * Return true if trace output of the source at the level is recorded
	 * 
	 * @param source the name of the tracing class or component
	 * @param logLevel the level
	 * @return true if enabled
	 */
	public boolean isTraceEnabled(String source, LogLevel logLevel);

	/**
	 * Set the lowest level recorded for a source
	 * 
	 * @param clazzName the name of the tracing class or component
	 * @param logLevel the level
	 */
	public void setTraceLevel(String clazzName, LogLevel logLevel);

	/**
	 * Record trace output
	 * 
	 * @param source the name of the tracing class or component
	 * @param logLevel the level
	 * @param obj the traced object, recorded as its string
	 * @return true if the output was recorded
	 */
	public boolean trace(String source, LogLevel logLevel, Object obj);
}
