/*
 * Exercises Logger as an application would: one logger named by class and one by plain name log at
 * all six levels, with a cause on the error. A context entry is set around a single audit message.
 * The class logger then prints which levels it answers as enabled.
 */
import gov.va.vba.framework.logging.Logger;

/**
 * Plays the part of a Java EE application: application.xml beside this file names its context.
 */
public class Example {

  public static void main(String[] args) {
    Logger logger = new Logger(Example.class);
    Logger audit = new Logger("gov.va.vba.benefits.audit");

    logger.trace("trace message");
    logger.debug("debug message");
    logger.info("info message");
    logger.warn("warn message");
    logger.error("error message", new IllegalStateException("example failure"));
    logger.fatal("fatal message");

    // The entry is removed right after the audit message, so only "claim opened" is logged with
    // it.
    Logger.addToLoggerContext("user", "jdoe");
    audit.info("claim opened");
    Logger.removeFromLoggerContext("user");

    System.out.println("trace " + logger.isTraceEnabled() + ", debug " + logger.isDebugEnabled()
        + ", info " + logger.isInfoEnabled() + ", warn " + logger.isWarnEnabled()
        + ", error " + logger.isErrorEnabled() + ", fatal " + logger.isFatalEnabled());
  }
}
