package com.qualabex.java.proxy;

import java.io.FileInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Sets up a default console logging configuration for the Java classes within the QualaBex JNI.
 * <p>
 * Unless otherwise indicated, these methods are not thread safe.
 *
 */

public class DefaultLog4j {
    private ConsoleAppender mConsoleAppender = null;
    private Logger mL4jRoot = null;
    private PatternLayout mLayout = null;

    /**
     * Removes the attached console appender and stops it.
     */

    public void clearDefaults() {
        if (null != mConsoleAppender) {
            LoggerContext lc = (LoggerContext) LogManager.getContext(false);
            Configuration config = lc.getConfiguration();
            LoggerConfig loggerConfig = config.getLoggerConfig(mL4jRoot.getName());
            if (loggerConfig.getName().equals(mL4jRoot.getName())) {
                loggerConfig.removeAppender(mConsoleAppender.getName());
            }
            mConsoleAppender.stop();
            lc.updateLoggers();
        }
    }

    /**
     * Sets up the console log4j, first initializing from the given configuration file if one is provided.
     */

    public void setDefaults(String logConfig) {
        if(null != logConfig){
            try{
                ConfigurationSource source = new ConfigurationSource(new FileInputStream(logConfig));
                Configurator.initialize(null, source);
            }catch (Exception e){
            }
        }
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern("%-5p [%t] %c(%F:%L): %m%n").build();
        mConsoleAppender = ConsoleAppender.newBuilder().setName("CONSOLE_APPENDER").setLayout(layout).setConfiguration(config).build();
        mConsoleAppender.start();
        config.addAppender(mConsoleAppender);
        config.getRootLogger().addAppender(mConsoleAppender, null, null);
        context.updateLoggers(config);
        mL4jRoot = LogManager.getRootLogger();
    }


}
