/*
 * Holds a JVM class path as an ordered list of entries, with separators converted to the platform
 * file separator. It is written back as "-cp" plus the entries joined with the platform path
 * separator. Entries come from parsing a "-cp" or "-classpath" option, or are added to the front
 * by insert.
 */
package com.luciad.ux.start.classrunner.vmoptions;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ClassPathVMOption implements VMOption {

  public static final String KEY = "-cp";

  /**
   * Splits on ';' or on a ':' not followed by a backslash, so "a.jar;C:\lib" yields "a.jar" and
   * "C:\lib".
   */
  private static final Pattern fPathSplitter = Pattern.compile("(?:;|:(?!\\\\))");

  private final List<String> fClassPath;

  ClassPathVMOption(String option) {
    String path;
    if (option.startsWith(KEY + " ")) {
      // Skips the four characters of "-cp "; the "-classpath " prefix below is eleven.
      path = unquote(option.substring(4));
    } else if (option.startsWith("-classpath ")) {
      path = unquote(option.substring(11));
    } else {
      // Throwing lets VMOptionFactory fall through to the next option type.
      throw new IllegalArgumentException();
    }
    fClassPath = new ArrayList<>();
    if (path != null && !path.isEmpty()) {
      fPathSplitter.splitAsStream(path)
          .map(ClassPathVMOption::convertToNative)
          .forEach(fClassPath::add);
    }
  }

  public ClassPathVMOption() {
    fClassPath = new ArrayList<>();
  }

  public void insert(Path path) {
    insert(path.toString());
  }

  public void insert(String path) {
    // Prepends, so of two inserts the later one comes first on the class path.
    fClassPath.add(0, convertToNative(path));
  }

  @Override
  public String getKey() {
    return KEY;
  }

  @Override
  public void collectInto(List<String> target) {
    target.add(KEY);
    target.add(fClassPath.stream().collect(Collectors.joining(File.pathSeparator)));
  }

  public static String toString(List<Path> paths) {
    return paths.stream()
        .map(Path::toString)
        .map(ClassPathVMOption::convertToNative)
        .collect(Collectors.joining(File.pathSeparator));
  }

  private static String convertToNative(String path) {
    return path.replaceAll("[/\\\\]", Matcher.quoteReplacement(File.separator));
  }

  private static String unquote(String token) {
    String str = token;
    if (str.startsWith("\"") && str.endsWith("\"")) {
      str = str.substring(1, str.length() - 1);
    }
    return str;
  }
}
