package gov.va.vba.framework.logging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.Loader;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Wrapper for Apache Log4J.
 *
 * @see org.apache.log4j
 */
public class Logger {

  final private org.apache.log4j.Logger log4jLogger;
  /**
   * Passed to log4j as the wrapper's class name so that location fields such as %c and %M in a
   * layout name the caller of these methods rather than this class.
   */
  static final String CLASS_NAME = Logger.class.getName();
  static final String DEFAULT_PROPERTIES_FILE_NAME = "FrameworkLogger.properties";
  static final String DEFAULT_LOG_FILE_NAME = "vba-jee-application";
  private static String[] initMessages = new String[25];
  private static int initMessagesCount = 0;
  private static boolean initializationFailed = false;


  /*
   * If the FrameworkLogger.properties file is on the classpath, that will be used by Logger class.
   * The application context name is read from the context-root element of application.xml.
   * When the logging framework uses the properties configuration it will modify the filename to the value appropriate for the application.
   */
  static {

    System.out.println("Jordan's Logger..");
    // check if log4j has been configured already.
    // this is determined by existence of framework logger.
    boolean isLog4jConfigured = false;
    // LogManager.exists returns null until a logger with this name has been created, so a non-null
    // result is taken to mean a configuration was already applied.
    if (LogManager.exists("gov.va.vba.framework") != null) {
      logInitMessage("gov.va.vba.framework logger exists! log4j already initialized ...");
      isLog4jConfigured = true;
    } else {
      logInitMessage("gov.va.vba.framework logger does NOT exist! log4j needs to be initialized ...");
    }

    try {

      System.out.println("TAYLOR: ***org.apache.helpers.loader's CL: " + Loader.class.getClassLoader());
      System.out.println("TAYLOR: ***org.apache.helpers.loader's PARENT: " + Loader.class.getClassLoader().getParent());

      // get the properties file corresponding to this application context.
      // Looks first at the classpath root, then in this package's directory.
      URL propUrl = Loader.getResource(DEFAULT_PROPERTIES_FILE_NAME);
      if (propUrl == null)
        propUrl = Loader.getResource("gov/va/vba/framework/logging/" + DEFAULT_PROPERTIES_FILE_NAME);

      if (propUrl == null) {
        // this file needs to be created and put on the classpath
        initializationFailed = true;
        throw new Exception("The VBA Logging framework will NOT be configured properly. The properties file " + DEFAULT_PROPERTIES_FILE_NAME + " is missing");
      } else {
        logInitMessage("In gov.va.vba.framework.logging.Logger.java: The default VBA Logging framework properties file found - " + DEFAULT_PROPERTIES_FILE_NAME);
      }

      String appContextName = null;
      // get the application name by looking for application.xml in the folder

      URL appUrl = Loader.getResource("application.xml");
      if (appUrl != null) {
        logInitMessage("In gov.va.vba.framework.logging.Logger.java: context-root name will be read from - " + appUrl.getFile());
        appContextName = readApplicationName(appUrl);
      } else {
        String filePath = null;

        // application.xml is expected in META-INF beside the APP-INF folder holding the properties file
        int x = propUrl.getPath().indexOf("/APP-INF/");
        if (x > -1) {
          filePath = propUrl.getPath().substring(0, x) + "/META-INF/application.xml";
        }

        logInitMessage("In gov.va.vba.framework.logging.Logger.java: context-root name will be read from - " + filePath);
        appContextName = readApplicationName(new URL(propUrl, filePath));
      }


      if (appContextName == null) {
        initializationFailed = true;
        throw new Exception("The application context name is NULL.");
      }

      // need to check for framework context. if so, then do not override any settings from the properties file
      // do nothing - it's already set.


      if (isLog4jConfigured) {
        // check if rolling file appender already has entry for the appName
        if (appContextName.indexOf("framework") < 0) {
          // Contexts whose name contains "framework" keep only the appenders from the properties
          // file.
          Logger.addRollingFileAppender(appContextName);
        }
      } else {
        Properties props = new Properties();
        try {

          try (InputStream in = propUrl.openStream()) {
            props.load(in);
          }


          // set the filename before passing it to configure
          String propertyName = "log4j.appender." + appContextName + "Logfile.File";
          // For context "claims" this reads the key "log4j.appender.claimsLogfile.File".
          String logFile = props.getProperty(propertyName);

          logInitMessage("logFile property found .... " + logFile + " for context " + appContextName);

          String logFilePath = null;
          if (logFile != null) {
            // Keeps the directory part of the template path and swaps in the context name. For
            // example, "logs/default.log" with context "claims" becomes "logs/claims.log". A path
            // with no "/" gives just "claims.log".
            int x = logFile.lastIndexOf("/");
            if (x < 0)
              logFilePath = "";
            else
              logFilePath = logFile.substring(0, x + 1);

            // replace the default filename with appContextName
            // get the file path from the property.
            props.setProperty(propertyName, logFilePath + appContextName + ".log");

            // A null context name tells the step after configure that the properties file already
            // defines this context's appender, so no rolling appender is added there.
            appContextName = null;
          }

        } catch (IOException ioe) {
          // The properties may be empty or partly loaded here. configure still runs with them, and
          // because the context name is still set, a rolling appender is added for it.
          initializationFailed = true;
          logInitMessage("In gov.va.vba.framework.logging.Logger.java - " +
              "Could not read default configuration file from URL [" + propUrl + "].");
        }

        PropertyConfigurator.configure(props);
        if (appContextName != null) {
          Logger.addRollingFileAppender(appContextName);
          logInitMessage("Appender template not found in properties file. Rolling file appender added for context .... " + appContextName);
        }
      }
    } catch (Exception e) {
      // Any exception thrown above, including the two raised deliberately, ends initialization
      // here. The logger remains usable with whatever configuration log4j already has.
      initializationFailed = true;
      logInitMessage("In gov.va.vba.framework.logging.Logger.java - ");
      logInitMessage(e.getMessage());
    }

    if (initializationFailed) {
      System.out.println("\n*** log4j initialization ERRORs ***");
      // Stops at the first empty slot. The messages print only when some step set
      // initializationFailed.
      for (int i = 0; i < initMessages.length && initMessages[i] != null; i++) {
        System.out.println("Msg # " + i + " - " + initMessages[i]);
      }
      System.out.println(" ");
    }

  }

  public Logger(Class clazz) {
    log4jLogger = org.apache.log4j.Logger.getLogger(clazz);
  }

  public Logger(String name) {
    log4jLogger = org.apache.log4j.Logger.getLogger(name);
  }


  private static String getApplicationName(String appConfigFile) {

    String logFileName = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(appConfigFile);
      doc.getDocumentElement().getElementsByTagName("display-name");

    } catch (SAXException saxe) {
      initializationFailed = true;
      logInitMessage("In gov.va.vba.framework.logging.Logger.getApplicationName() -" + saxe);
    } catch (ParserConfigurationException pce) {
      initializationFailed = true;
      logInitMessage("In gov.va.vba.framework.logging.Logger.getApplicationName() - JAXP aware parser not available. No attempt to parse application.xml made.");
    } catch (IOException ioe) {
      initializationFailed = true;
      logInitMessage("In gov.va.vba.framework.logging.Logger.getApplicationName() -" + ioe);
    } catch (Exception e) {
      initializationFailed = true;
      logInitMessage("In gov.va.vba.framework.logging.Logger.getApplicationName() - Error in reading application.xml file. Default log file name will be used.");
      logInitMessage(e.getMessage());
    }

    return logFileName;
  }

  private static String readApplicationName(URL appConfigFile) {

    String appName = null;
    try {
      byte b[];
      try (InputStream in = appConfigFile.openStream()) {
        b = new byte[in.available()];
        in.read(b);
      }
      String content = new String(b);

      // The tag "<context-root>" is 14 characters, so beginIndex points just past it. When the tag
      // is absent, indexOf gives -1 and beginIndex becomes 13.
      int beginIndex = content.indexOf("<context-root>") + 14;
      int endIndex = content.indexOf("</context-root>");
      // This also rejects an empty element, where endIndex equals beginIndex, and a missing
      // closing tag, where endIndex is -1. In both cases null is returned.
      if (endIndex > beginIndex)
        appName = content.substring(beginIndex, endIndex);
      else
        logInitMessage("In gov.va.vba.framework.logging.Logger.readApplicationName() - context-root element NOT found in application.xml file.");

    } catch (IOException e) {
      initializationFailed = true;
      logInitMessage("In gov.va.vba.framework.logging.Logger.readApplicationName() - Error in reading application.xml file. Default log file name will be used.");
      logInitMessage(e.getMessage());
    }
    return appName;

  }

  private static void addRollingFileAppender(String contextName) {

    // check if logger/appender exists for the context
    logInitMessage("Looking for appender and logger for context ... " + contextName);
    // The logger name "gov.va.vba.<context>" and the appender name "<context>Logfile" below must
    // match the keys used in the properties file. Otherwise an existing appender is not found and
    // a second one is added.
    org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("gov.va.vba." + contextName);
    Appender app = null;
    FileAppender fileApp;
    boolean found = false;

    Enumeration enu = logger.getAllAppenders();
    while (enu.hasMoreElements()) {
      app = (Appender) enu.nextElement();
      if (app instanceof FileAppender) {
        fileApp = (FileAppender) app;
        // Matches by substring anywhere in the file path, so any file appender whose path contains
        // "<context>.log" counts as already present.
        if (fileApp.getFile().indexOf(contextName + ".log") > -1) {
          found = true;
          logInitMessage("Found appender and logger for context ... " + contextName);
          break;
        }
      }
    }

    if (!found) {
      logInitMessage("Logger and file appender not found. It is being added .... for ... " + contextName);

      RollingFileAppender ra = new RollingFileAppender();
      ra.setName(contextName + "Logfile");
      String fileName;
      try {
        RollingFileAppender fwApp = (RollingFileAppender) LogManager.getRootLogger().getAppender("frameworkLogfile");
        fileName = fwApp.getFile();
        logInitMessage("framework rolling file appender being copied .... fileName " + fileName);

        // Same directory reuse as in the static block. "/var/log/framework.log" with context
        // "claims" gives "/var/log/claims.log".
        int x = fileName.lastIndexOf("/");
        if (x < 0)
          fileName = "";
        else
          fileName = fileName.substring(0, x + 1);

        ra.setFile(fileName + contextName + ".log");
        ra.setMaxFileSize(Long.toString(fwApp.getMaximumFileSize()));
        ra.setMaxBackupIndex(fwApp.getMaxBackupIndex());
        ra.setLayout(fwApp.getLayout());

      } catch (Exception e) {
        ra.setFile(contextName + ".log");
        ra.setMaxFileSize("2048KB");
        ra.setMaxBackupIndex(10);
        ra.setLayout(new PatternLayout("%d %p [%c.%M()] - <%m>%n"));
      }
      ra.setAppend(true);
      ra.setThreshold(Level.DEBUG);

      // following needed for modifications to take effect.
      BasicConfigurator.configure(ra);
      // The file and rolling settings set above are applied only when activateOptions runs.
      // BasicConfigurator has already attached ra to the root logger as well.
      ra.activateOptions();
      logger.addAppender(ra);
      // Without this, events for the context logger would also reach the root logger's appenders.
      logger.setAdditivity(false);     // make sure it is not propogating to parent logger

    }

  }


  /**
   * Only the first 25 messages are kept; later ones are dropped.
   */
  private static void logInitMessage(String msg) {
    if (initMessagesCount < initMessages.length)
      initMessages[initMessagesCount++] = msg;
  }


  /**
   * Remove the object from the key.
   *
   * @param key the key of the object to remove
   */
  public static void removeFromLoggerContext(String key) {
    MDC.remove(key);
  }

  /**
   * Add an object to the loggerContext to be associated with passed key.
   *
   * @param key   the key of the object to bind
   * @param value the object to add
   */
  public static void addToLoggerContext(String key, Object value) {
    // MDC values are held per thread and stay until removed, so callers should pair this with
    // removeFromLoggerContext.
    MDC.put(key, value);
  }

  /**
   * log a message at the TRACE level.
   *
   * @param message the message string to be logged
   */
  public void trace(Object message) {
    log4jLogger.log(CLASS_NAME, Level.TRACE, message, null);
  }

  /**
   * log a message at the TRACE level including the stack trace of the {@link java.lang.Throwable} t passed as a parameter.
   *
   * @param message the message string to be logged
   * @param t       the exception to log
   */
  public void trace(Object message, Throwable t) {
    log4jLogger.log(CLASS_NAME, Level.TRACE, message, t);
  }

  /**
   * log a message at the DEBUG level.
   *
   * @param message the message object to be logged
   */
  public void debug(Object message) {
    log4jLogger.log(CLASS_NAME, Level.DEBUG, message, null);
  }

  /**
   * log a message at the DEBUG level including the stack trace of the {@link java.lang.Throwable} t passed as a parameter.
   *
   * @param message the message string to be logged
   * @param t       the exception to log
   */
  public void debug(Object message, Throwable t) {
    log4jLogger.log(CLASS_NAME, Level.DEBUG, message, t);
  }

  /**
   * log a message at the INFO level.
   *
   * @param message the message object to be logged
   */
  public void info(Object message) {
    log4jLogger.log(CLASS_NAME, Level.INFO, message, null);
  }

  /**
   * log a message object at the INFO level including the stack trace of the {@link java.lang.Throwable} t passed as a parameter.
   *
   * @param message the message object to be logged
   * @param t       the exception to log, including its stack trace.
   */
  public void info(Object message, Throwable t) {
    log4jLogger.log(CLASS_NAME, Level.INFO, message, t);
  }

  /**
   * log a message object at the WARN level.
   *
   * @param message the message object to be logged
   */
  public void warn(Object message) {
    log4jLogger.log(CLASS_NAME, Level.WARN, message, null);
  }

  /**
   * log a message at the WARN level including the stack trace of the {@link java.lang.Throwable} t passed as a parameter.
   *
   * @param message the message object to be logged
   * @param t       the exception to log, including its stack trace.
   */
  public void warn(Object message, Throwable t) {
    log4jLogger.log(CLASS_NAME, Level.WARN, message, t);
  }

  /**
   * log a message object at the ERROR level.
   *
   * @param message the message object to be logged
   */
  public void error(Object message) {
    log4jLogger.log(CLASS_NAME, Level.ERROR, message, null);
  }

  /**
   * log a message at the ERROR level including the stack trace of the {@link java.lang.Throwable} t passed as a parameter.
   *
   * @param message the message string to be logged
   * @param t       the exception to log, including its stack trace.
   */
  public void error(Object message, Throwable t) {
    log4jLogger.log(CLASS_NAME, Level.ERROR, message, t);
  }

  /**
   * log a message object at the FATAL level.
   *
   * @param message the message object to be logged
   */
  public void fatal(Object message) {
    log4jLogger.log(CLASS_NAME, Level.FATAL, message, null);
  }

  /**
   * log a message object at the FATAL level including the stack trace of the {@link java.lang.Throwable} t passed as a parameter.
   *
   * @param message the message object to be logged
   * @param t       the exception to log, including its stack trace.
   */
  public void fatal(Object message, Throwable t) {
    log4jLogger.log(CLASS_NAME, Level.FATAL, message, t);
  }

  /**
   * check if severity level is at TRACE level.
   *
   * @return TRUE if TRACE level is set, else FALSE otherwise.
   */
  public boolean isTraceEnabled() {
    return log4jLogger.isTraceEnabled();
  }

  /**
   * check if severity level is at DEBUG level.
   *
   * @return TRUE if DEBUG level is set, else FALSE otherwise.
   */
  public boolean isDebugEnabled() {
    return log4jLogger.isDebugEnabled();
  }

  /**
   * check if severity level is at INFO level.
   *
   * @return TRUE if INFO level is set, else FALSE otherwise.
   */
  public boolean isInfoEnabled() {
    return log4jLogger.isInfoEnabled();
  }

  /**
   * check if severity level is at WARN level.
   *
   * @return TRUE if WARN level is set, else FALSE otherwise.
   */
  public boolean isWarnEnabled() {
    return log4jLogger.isEnabledFor(Level.WARN);
  }

  /**
   * check if severity level is at ERROR level.
   *
   * @return TRUE if ERROR level is set, else FALSE otherwise.
   */
  public boolean isErrorEnabled() {
    return log4jLogger.isEnabledFor(Level.ERROR);
  }

  /**
   * check if severity level is at FATAL level.
   *
   * @return TRUE if FATAL level is set, else FALSE otherwise.
   */
  public boolean isFatalEnabled() {
    return log4jLogger.isEnabledFor(Level.FATAL);
  }

}
