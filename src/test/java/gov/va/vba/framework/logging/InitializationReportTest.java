/*
 * Each case leaves out or breaks one input that Logger reads on first use: the properties file,
 * application.xml, or its context-root. It runs useAfterFailure and checks the printed report's
 * header and messages. A run that exits normally shows that Logger calls made after the failure
 * don't throw.
 */
package gov.va.vba.framework.logging;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A failed first use prints its report, and a Logger made afterwards still works. */
public class InitializationReportTest {

  private static final String HEADER = "*** log4j initialization ERRORs ***";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private FirstUse app() {
    return new FirstUse(folder.getRoot().toPath());
  }

  @Test
  public void missingPropertiesFileIsReported() throws Exception {
    FirstUse app = app().file("application.xml", "<application><context-root>claims</context-root></application>");
    // Passing false removes every FrameworkLogger.properties from the class path.
    app.run("", false, "useAfterFailure");
    assertThat(app.printed, containsString(HEADER));
    assertThat(app.printed, containsString("The properties file FrameworkLogger.properties is missing"));
  }

  @Test
  public void missingApplicationXmlIsReported() throws Exception {
    FirstUse app = app().file("FrameworkLogger.properties", "log4j.rootLogger=INFO\n");
    // With no application.xml on the class path, the report names its path as null.
    app.run("", true, "useAfterFailure");
    assertThat(app.printed, containsString(HEADER));
    assertThat(app.printed, containsString("context-root name will be read from - null"));

    // In this layout nothing sits in META-INF beside APP-INF, so reading fails and the context
    // stays null.
    FirstUse ear = app().file("ear/APP-INF/classes/FrameworkLogger.properties", "log4j.rootLogger=INFO\n");
    ear.run("ear/APP-INF/classes", true, "useAfterFailure");
    assertThat(ear.printed, containsString(HEADER));
    assertThat(ear.printed, containsString("Error in reading application.xml file"));
    assertThat(ear.printed, containsString("The application context name is NULL."));
  }

  @Test
  public void applicationXmlWithoutContextRootIsReported() throws Exception {
    FirstUse app = app().file("FrameworkLogger.properties", "log4j.rootLogger=INFO\n")
        .file("application.xml", "<application><display-name>Claims</display-name></application>");
    // The file exists but has no context-root, so no context name is found.
    app.run("", true, "useAfterFailure");
    assertThat(app.printed, containsString(HEADER));
    assertThat(app.printed, containsString("context-root element NOT found in application.xml"));
    assertThat(app.printed, containsString("The application context name is NULL."));
  }
}
