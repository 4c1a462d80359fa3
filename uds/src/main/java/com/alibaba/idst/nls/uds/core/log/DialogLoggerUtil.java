/*
 * Adds, on demand, a named file appender and a matching INFO logger config to the running log4j2
 * configuration. Callers then get a logger whose lines carry a timestamp and the message, and
 * these go only to that name's file.
 */
package com.alibaba.idst.nls.uds.core.log;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Builds log4j2 loggers in code, each writing to logs/&lt;name&gt;.log.
 */
public class DialogLoggerUtil {

    /**
     * The first call for a name adds its file appender and logger config; later calls reuse them.
     * Returns null when log4j2 cannot be configured.
     */
    public static synchronized Logger createLogger(String name) {
        try {
            // With false, log4j returns the context for the caller's class loader; the cast throws
            // ClassCastException when log4j-core is not the implementation, which the catch below
            // turns into null.
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Configuration config = context.getConfiguration();
            // The appender shares the logger's name, so its presence marks the name as already set
            // up; the method is synchronized so two threads can't both add it.
            if (config.getAppender(name) == null) {
                Appender appender = FileAppender.newBuilder().setName(name).withFileName("logs/" + name + ".log")
                        .setLayout(PatternLayout.newBuilder().withPattern("%d %m%n").withConfiguration(config).build())
                        .setConfiguration(config).build();
                // The appender must be started before it can accept events.
                appender.start();
                config.addAppender(appender);
                // Additivity false keeps these lines out of the root logger's appenders, so they
                // appear only in this file.
                LoggerConfig loggerConfig = LoggerConfig.newBuilder().withLoggerName(name).withLevel(Level.INFO)
                        .withAdditivity(false).withConfig(config).build();
                // Null level and filter mean every event this logger config passes reaches the
                // appender.
                loggerConfig.addAppender(appender, null, null);
                config.addLogger(name, loggerConfig);
                // Without this, loggers already handed out would keep the old configuration and
                // ignore the new appender.
                context.updateLoggers();
            }
            return context.getLogger(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
