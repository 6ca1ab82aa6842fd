/*
 * Runs in a child JVM that FirstUse starts for each case. main takes an answer file, a method name
 * and String arguments, finds the static method by reflection, calls it and writes its String
 * result to the file. Each method makes Logger's first use happen, then logs, checks levels, sets
 * context or describes log4j's appenders. The parent test then checks the log files, the printed
 * output or this answer.
 */
package gov.va.vba.framework.logging;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

/**
 * Plays the application: FirstUse starts it afresh for each case, to call one of its methods.
 */
public class Application {

  /**
   * The order runs from lowest to highest, and levelChecks relies on it to place each digit.
   */
  static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

  /** Arguments: the file to write the answer to, the method's name, then its String arguments. */
  public static void main(String[] args) throws Exception {
    // Every argument after the file and the method name is a String, so the lookup needs one
    // String.class per argument; a wrong name or count throws NoSuchMethodException and the run
    // exits non-zero.
    Class<?>[] types = new Class<?>[args.length - 2];
    Arrays.fill(types, String.class);
    // The target is null because every method here is static; the cast passes the copied array as
    // the argument list itself rather than as one argument.
    Object answer = Application.class.getMethod(args[1], types).invoke(null, (Object[]) Arrays.copyOfRange(args, 2, args.length));
    // Methods that only log return "", which leaves the answer file empty.
    Files.writeString(Path.of(args[0]), (String) answer);
  }

  public static String logAtSixLevels() {
    logAll(new Logger(Application.class));
    logAll(new Logger("orders"));
    return "";
  }

  /**
   * Each level is logged twice, plain and then with a cause whose message is the level plus "
   * cause"; LoggerTest expects two equal lines followed by the exception.
   */
  static void logAll(Logger logger) {
    logger.trace("trace");
    logger.trace("trace", new Exception("trace cause"));
    logger.debug("debug");
    logger.debug("debug", new Exception("debug cause"));
    logger.info("info");
    logger.info("info", new Exception("info cause"));
    logger.warn("warn");
    logger.warn("warn", new Exception("warn cause"));
    logger.error("error");
    logger.error("error", new Exception("error cause"));
    logger.fatal("fatal");
    logger.fatal("fatal", new Exception("fatal cause"));
  }

  /** For each logger "level.X", whether it answers enabled for TRACE … FATAL, as 1 or 0. */
  public static String levelChecks() {
    StringBuilder answers = new StringBuilder();
    for (String level : LEVELS) {
      Logger logger = new Logger("level." + level);
      answers.append(level).append('=');
      // Digits run TRACE to FATAL, so logger "level.WARN" configured at WARN gives 000111.
      for (boolean enabled : new boolean[] {logger.isTraceEnabled(), logger.isDebugEnabled(), logger.isInfoEnabled(),
          logger.isWarnEnabled(), logger.isErrorEnabled(), logger.isFatalEnabled()})
        answers.append(enabled ? '1' : '0');
      answers.append(' ');
    }
    // trim drops the space left after the last entry.
    return answers.toString().trim();
  }

  public static String loggingContext() {
    Logger logger = new Logger("orders");
    Logger.addToLoggerContext("user", "alice");
    logger.info("with user");
    Logger.removeFromLoggerContext("user");
    logger.info("without user");
    return "";
  }

  /** The appenders of the root logger and of the context's logger after Logger's first use. */
  public static String appenders(String context) {
    // The info call makes Logger configure log4j on first use before the appenders are read.
    new Logger(Application.class).info("first use");
    return describe(LogManager.getRootLogger()) + "\n" + describe(LogManager.getLogger("gov.va.vba." + context));
  }

  /** As appenders, with log4j configured from FrameworkLogger.properties before Logger's first use. */
  public static String joinConfigured(String context) {
    PropertyConfigurator.configure(Application.class.getResource("/FrameworkLogger.properties"));
    return appenders(context);
  }

  public static String useAfterFailure() {
    // Each of these calls must return without throwing, or main fails and FirstUse.run raises an
    // AssertionError.
    Logger logger = new Logger(Application.class);
    logger.error("after failure", new Exception("cause"));
    logger.isDebugEnabled();
    Logger.addToLoggerContext("user", "alice");
    Logger.removeFromLoggerContext("user");
    return "";
  }

  /**
   * Produces "name:" followed by " appender file maxSize backups pattern;" for each appender; any
   * appender that is not a RollingFileAppender with a PatternLayout throws ClassCastException.
   */
  static String describe(org.apache.log4j.Logger logger) {
    StringBuilder s = new StringBuilder(logger.getName()).append(':');
    for (Enumeration e = logger.getAllAppenders(); e.hasMoreElements(); ) {
      RollingFileAppender a = (RollingFileAppender) e.nextElement();
      s.append(' ').append(a.getName()).append(' ').append(a.getFile()).append(' ').append(a.getMaximumFileSize())
          .append(' ').append(a.getMaxBackupIndex()).append(' ').append(((PatternLayout) a.getLayout()).getConversionPattern())
          .append(';');
    }
    return s.toString();
  }
}
