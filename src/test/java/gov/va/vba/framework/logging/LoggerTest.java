/*
 * Runs Application's methods against one configuration. Root is at TRACE writing framework.log
 * with a pattern of level, logger name, calling method, the "user" context value and message, and
 * each "level.X" logger is set to X. It checks logged lines, enabled flags and context.
 */
package gov.va.vba.framework.logging;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private FirstUse configured() throws Exception {
    StringBuilder properties = new StringBuilder("log4j.rootLogger=TRACE, frameworkLogfile\n"
        + "log4j.appender.frameworkLogfile=org.apache.log4j.RollingFileAppender\n"
        + "log4j.appender.frameworkLogfile.File=${dir}/framework.log\n"
        + "log4j.appender.frameworkLogfile.layout=org.apache.log4j.PatternLayout\n"
        + "log4j.appender.frameworkLogfile.layout.ConversionPattern=%p %c %M [%X{user}] %m%n\n");
    // One logger per level, for levelChecks to query.
    for (String level : Application.LEVELS)
      properties.append("log4j.logger.level.").append(level).append('=').append(level).append('\n');
    return new FirstUse(folder.getRoot().toPath())
        .file("FrameworkLogger.properties", properties.toString())
        .file("application.xml", "<application><context-root>orders</context-root></application>");
  }

  @Test
  public void loggersByClassAndByNameLogAtSixLevelsWithTheCallersMethod() throws Exception {
    FirstUse app = configured();
    app.run("", true, "logAtSixLevels");
    String log = app.read("framework.log");
    for (String name : new String[] {Application.class.getName(), "orders"}) {
      for (String level : Application.LEVELS) {
        String message = level.toLowerCase();
        // The method shown is logAll, the caller, and the empty brackets show no user context; the
        // plain line and the line with a cause print alike, and the exception follows the second.
        String line = level + " " + name + " logAll [] " + message + "\n";
        assertThat(log, containsString(line + line + "java.lang.Exception: " + message + " cause\n"));
      }
    }
  }

  @Test
  public void levelChecksFollowTheConfiguredLevel() throws Exception {
    // Each level enables itself and every level above it, so TRACE has all six digits set and
    // FATAL only the last.
    assertEquals("TRACE=111111 DEBUG=011111 INFO=001111 WARN=000111 ERROR=000011 FATAL=000001",
        configured().run("", true, "levelChecks"));
  }

  @Test
  public void loggingContextIsPrintedUntilRemoved() throws Exception {
    FirstUse app = configured();
    app.run("", true, "loggingContext");
    String log = app.read("framework.log");
    assertThat(log, containsString("INFO orders loggingContext [alice] with user\n"));
    assertThat(log, containsString("INFO orders loggingContext [] without user\n"));
  }
}
