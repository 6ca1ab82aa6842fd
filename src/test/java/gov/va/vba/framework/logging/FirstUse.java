/*
 * Builds a case folder, then runs one Application method in a child JVM whose class path starts at
 * a chosen root inside that folder. It keeps what the child printed in printed and returns the
 * answer file. Call file as often as needed before run; read then fetches files the run wrote,
 * such as logs.
 */
package gov.va.vba.framework.logging;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * One case's first use of Logger: a JVM of its own over the case's folder, the built classes, log4j and
 * Application, so that Logger's static block and log4j start afresh. It runs in the tests' working directory.
 */
final class FirstUse {

  final Path dir;
  /** What the case printed to System.out, Logger's initialization report among it. */
  String printed;

  FirstUse(Path dir) {
    this.dir = dir;
  }

  FirstUse file(String name, String content) throws Exception {
    Path path = dir.resolve(name);
    Files.createDirectories(path.getParent());
    // ${dir} becomes the case folder, so properties written here point at absolute paths inside
    // it.
    Files.writeString(path, content.replace("${dir}", dir.toString()));
    return this;
  }

  /**
   * Calls Application's method, with the case folder's {@code root} first on the class path, and returns its
   * answer. With {@code shippedProperties} false, the class path holds no FrameworkLogger.properties at all.
   */
  String run(String root, boolean shippedProperties, String method, String... args) throws Exception {
    Path classes = location(Logger.class);
    if (!shippedProperties) {
      // Only Logger.class is copied into logger-only, so the class path lacks the properties file
      // that sits beside it in the build output.
      String logger = Logger.class.getName().replace('.', '/') + ".class";
      Path copy = dir.resolve("logger-only").resolve(logger);
      Files.createDirectories(copy.getParent());
      Files.copy(classes.resolve(logger), copy);
      classes = dir.resolve("logger-only");
    }
    // The root comes first so its FrameworkLogger.properties and application.xml are found before
    // anything on later entries.
    String classPath = String.join(File.pathSeparator, dir.resolve(root).toString(), classes.toString(),
        location(org.apache.log4j.Logger.class).toString(), location(Application.class).toString());
    Path answer = dir.resolve("answer");
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", classPath, Application.class.getName(), answer.toString(), method));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // All of stdout is read before waitFor so the child cannot block on a full pipe; stderr goes
    // straight to the test's own.
    printed = new String(process.getInputStream().readAllBytes());
    if (process.waitFor() != 0)
      throw new AssertionError(method + " failed:\n" + printed);
    // Each run overwrites the same answer file in the case folder.
    return Files.readString(answer);
  }

  String read(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  private static Path location(Class<?> type) throws Exception {
    // The directory or jar from which the class was loaded.
    return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
  }
}
