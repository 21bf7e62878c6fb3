/*
 * Turns option strings, lists of them or the lines of a .vmoptions file into VMOption objects by
 * trying each option type's constructor in turn.
 */
package com.luciad.ux.start.classrunner.vmoptions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VMOptionFactory {

  /**
   * Order matters: the first constructor that does not throw IllegalArgumentException wins, so the
   * specific types come before SimpleVMOption, which keys an option by its full text.
   */
  private static final List<Function<String, VMOption>> fOptionConstructors = Arrays.asList(ClassPathVMOption::new, MemoryVMOption::new, ToggleVMOption::new, KeyValueVMOption::new, SimpleVMOption::new);

  public static VMOption parse(String value) {
    for (Function<String, VMOption> constructor : fOptionConstructors) {
      try {
        return constructor.apply(value);
      } catch (IllegalArgumentException e) {
        // Ignore and try the next builder
      }
    }
    throw new IllegalArgumentException("Failed to parse VM option [" + value + "]");
  }

  public static List<VMOption> parse(List<String> values) {
    return values.stream()
        .map(VMOptionFactory::parse)
        .collect(Collectors.toList());
  }

  public static List<VMOption> parse(Path path) throws IOException {
    try (Stream<String> lines = Files.lines(path)) {
      // Each trimmed line is one option; blank lines and lines starting with '#' are skipped.
      return lines
          .map(String::trim)
          .filter(value -> !value.isEmpty() && !value.startsWith("#"))
          .map(VMOptionFactory::parse)
          .collect(Collectors.toList());
    }
  }
}
