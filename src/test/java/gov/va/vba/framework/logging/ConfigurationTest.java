/*
 * Checks which appenders Logger's first use attaches to the root logger and to "gov.va.vba." plus
 * the context-root read from application.xml. Each case writes FrameworkLogger.properties and
 * application.xml into a temporary folder and runs appenders, or joinConfigured when log4j is set
 * up first, in a fresh JVM. It compares describe's text for both loggers. The cases cover a
 * context template, a copy of frameworkLogfile, the class defaults, the shipped properties and a
 * log4j configured beforehand.
 */
package gov.va.vba.framework.logging;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** First use from FrameworkLogger.properties and application.xml, in a fresh log4j or in one configured already. */
public class ConfigurationTest {

  private static final String CLAIMS = "<application><context-root>claims</context-root></application>";
  /**
   * FirstUse.file replaces ${dir} with the case folder, so these logs get absolute paths; 5MB
   * shows up as 5242880 bytes (5 × 1024 × 1024).
   */
  private static final String ROOT_TO_FRAMEWORK_LOGFILE = "log4j.rootLogger=INFO, frameworkLogfile\n"
      + "log4j.appender.frameworkLogfile=org.apache.log4j.RollingFileAppender\n"
      + "log4j.appender.frameworkLogfile.File=${dir}/logs/framework.log\n"
      + "log4j.appender.frameworkLogfile.MaxFileSize=5MB\n"
      + "log4j.appender.frameworkLogfile.MaxBackupIndex=4\n"
      + "log4j.appender.frameworkLogfile.layout=org.apache.log4j.PatternLayout\n"
      + "log4j.appender.frameworkLogfile.layout.ConversionPattern=%m%n\n";
  private static final String CONFIGURED = ROOT_TO_FRAMEWORK_LOGFILE + "log4j.logger.gov.va.vba.framework=INFO\n";
  /**
   * The template sets no size, backups or pattern, so the expected text shows log4j's defaults:
   * 10485760 bytes, 1 backup and %m%n.
   */
  private static final String CLAIMS_TEMPLATE = "log4j.appender.claimsLogfile=org.apache.log4j.RollingFileAppender\n"
      + "log4j.appender.claimsLogfile.layout=org.apache.log4j.PatternLayout\n";
  private static final String CLASS_PATTERN = "%d %p [%c.%M()] - <%m>%n";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private FirstUse app() {
    return new FirstUse(folder.getRoot().toPath());
  }

  private String frameworkLogfile() {
    return " frameworkLogfile " + folder.getRoot() + "/logs/framework.log 5242880 4 %m%n;";
  }

  /**
   * Same settings as frameworkLogfile, with the name and file taken from the context:
   * claimsLogfile writing logs/claims.log.
   */
  private String claimsCopy() {
    return " claimsLogfile " + folder.getRoot() + "/logs/claims.log 5242880 4 %m%n;";
  }

  /**
   * Also requires that no initialization error report was printed, which would contain "ERRORs".
   */
  private static String appenders(FirstUse app, String root, String method, String context) throws Exception {
    String appenders = app.run(root, true, method, context);
    assertThat(app.printed, not(containsString("ERRORs")));
    return appenders;
  }

  @Test
  public void contextTemplateWritesContextLogInItsDirectory() throws Exception {
    FirstUse app = app().file("application.xml", CLAIMS).file("FrameworkLogger.properties", ROOT_TO_FRAMEWORK_LOGFILE
        + CLAIMS_TEMPLATE + "log4j.appender.claimsLogfile.File=${dir}/claims/default.log\n"
        + "log4j.rootLogger=INFO, frameworkLogfile, claimsLogfile\n");
    // The template's file name default.log becomes claims.log in the same claims directory; root
    // keeps both appenders and the context logger gets none of its own.
    assertEquals("root:" + frameworkLogfile() + " claimsLogfile " + folder.getRoot()
        + "/claims/claims.log 10485760 1 %m%n;\ngov.va.vba.claims:", appenders(app, "", "appenders", "claims"));
  }

  @Test
  public void contextWithoutTemplateCopiesFrameworkLogfile() throws Exception {
    FirstUse app = app().file("application.xml", CLAIMS).file("FrameworkLogger.properties", ROOT_TO_FRAMEWORK_LOGFILE);
    // With no template, the copy of frameworkLogfile goes on both the root and the context logger.
    assertEquals("root:" + frameworkLogfile() + claimsCopy() + "\ngov.va.vba.claims:" + claimsCopy(),
        appenders(app, "", "appenders", "claims"));
  }

  @Test
  public void contextWithoutTemplateOrFrameworkLogfileGetsTheClassDefaults() throws Exception {
    FirstUse app = app().file("application.xml", CLAIMS).file("FrameworkLogger.properties", "log4j.rootLogger=INFO\n");
    // Relative claims.log, 2097152 bytes (2 × 1024 × 1024) and 10 backups, used when the
    // properties give neither template nor frameworkLogfile.
    String claims = " claimsLogfile claims.log 2097152 10 " + CLASS_PATTERN + ";";
    assertEquals("root:" + claims + "\ngov.va.vba.claims:" + claims, appenders(app, "", "appenders", "claims"));
  }

  @Test
  public void applicationXmlIsReadFromMetaInfBesideAppInf() throws Exception {
    // The class path root is APP-INF/classes, and application.xml is found under META-INF beside
    // it, in a folder whose name holds a space.
    FirstUse app = app().file("my ear/META-INF/application.xml", CLAIMS)
        .file("my ear/APP-INF/classes/FrameworkLogger.properties", ROOT_TO_FRAMEWORK_LOGFILE);
    assertThat(appenders(app, "my ear/APP-INF/classes", "appenders", "claims"), containsString("\ngov.va.vba.claims:" + claimsCopy()));
  }

  @Test
  public void applicationXmlIsReadOnAPathWithSpacesOrFromAJar() throws Exception {
    FirstUse app = app().file("my app/application.xml", CLAIMS).file("my app/FrameworkLogger.properties", ROOT_TO_FRAMEWORK_LOGFILE);
    assertThat(appenders(app, "my app", "appenders", "claims"), containsString("\ngov.va.vba.claims:" + claimsCopy()));

    // A jar holding only application.xml becomes the root, so the shipped properties apply and the
    // copied file stays relative.
    try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(folder.getRoot().toPath().resolve("app.jar")))) {
      jar.putNextEntry(new ZipEntry("application.xml"));
      jar.write(CLAIMS.getBytes());
    }
    assertThat(appenders(app(), "app.jar", "appenders", "claims"), containsString("\ngov.va.vba.claims: claimsLogfile logs/claims.log"));
  }

  @Test
  public void shippedPropertiesServeWhenTheApplicationHasNone() throws Exception {
    // With no properties in the case folder, the file on Logger's own class path is used.
    FirstUse app = app().file("application.xml", CLAIMS);
    String shipped = " 2097152 10 " + CLASS_PATTERN + ";";
    assertEquals("root: frameworkLogfile logs/framework.log" + shipped + " claimsLogfile logs/claims.log" + shipped
        + "\ngov.va.vba.claims: claimsLogfile logs/claims.log" + shipped, appenders(app, "", "appenders", "claims"));
  }

  @Test
  public void configuredLog4jGetsTheContextAppender() throws Exception {
    FirstUse app = app().file("application.xml", CLAIMS).file("FrameworkLogger.properties", CONFIGURED);
    assertEquals("root:" + frameworkLogfile() + claimsCopy() + "\ngov.va.vba.claims:" + claimsCopy(),
        appenders(app, "", "joinConfigured", "claims"));
  }

  @Test
  public void configuredLog4jKeepsTheContextsOwnAppender() throws Exception {
    // Because the context logger already has claimsLogfile attached, Logger adds nothing to it or
    // to root.
    FirstUse app = app().file("application.xml", CLAIMS).file("FrameworkLogger.properties",
        CONFIGURED + CLAIMS_TEMPLATE + "log4j.appender.claimsLogfile.File=${dir}/own/claims.log\n"
        + "log4j.logger.gov.va.vba.claims=INFO, claimsLogfile\n");
    assertEquals("root:" + frameworkLogfile() + "\ngov.va.vba.claims: claimsLogfile " + folder.getRoot()
        + "/own/claims.log 10485760 1 %m%n;", appenders(app, "", "joinConfigured", "claims"));
  }

  @Test
  public void configuredLog4jAddsNothingForAFrameworkContext() throws Exception {
    // For this context-root, nothing is added to either logger.
    FirstUse app = app().file("application.xml", "<application><context-root>myframework</context-root></application>")
        .file("FrameworkLogger.properties", CONFIGURED);
    assertEquals("root:" + frameworkLogfile() + "\ngov.va.vba.myframework:",
        appenders(app, "", "joinConfigured", "myframework"));
  }
}
