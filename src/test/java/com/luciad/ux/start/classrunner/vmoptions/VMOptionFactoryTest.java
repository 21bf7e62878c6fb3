/*
 * Checks the key that VMOptionFactory gives each kind of option, since options with equal keys
 * replace each other, and how a .vmoptions file becomes command-line tokens.
 */
package com.luciad.ux.start.classrunner.vmoptions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VMOptionFactoryTest {

  /**
   * Parses one option and returns the key that decides which options replace it.
   */
  private static String key(String aOption) {
    return VMOptionFactory.parse(aOption).getKey();
  }

  @Test
  void keyValueOptionsReplaceEachOtherByTheTextBeforeTheFirstEquals() {
    assertEquals("-Dfoo", key("-Dfoo=1"));
    // Only the first '=' splits, so the key of "-Dfoo=a=b" is "-Dfoo".
    assertEquals("-Dfoo", key("-Dfoo=a=b"));
    // An empty value still gives a key.
    assertEquals("-Djava.library.path", key("-Djava.library.path="));
    // Shares its key with the toggle form, so -XX:Foo=1 and -XX:+Foo replace each other.
    assertEquals(key("-XX:+Foo"), key("-XX:Foo=1"));
  }

  @Test
  void eachKindOfOptionHasItsOwnKey() {
    assertEquals("-Dflag", key("-Dflag"));
    assertEquals("-Xmx", key("-Xmx1g"));
    assertEquals(key("-XX:-Foo"), key("-XX:+Foo"));
    // The class path option gets the fixed KEY rather than text from the option.
    assertEquals(ClassPathVMOption.KEY, key("-classpath a.jar"));
  }

  @Test
  void aFileGivesOneOptionPerLineWithoutBlanksOrComments(@TempDir Path aDir) throws IOException {
    Path file = Files.writeString(aDir.resolve("default.vmoptions"), "# comment\n\n  -Xmx1g  \n-cp \"a/b;c\"\n");
    List<String> tokens = new ArrayList<>();
    VMOptionFactory.parse(file).forEach(option -> option.collectInto(tokens));
    // The comment and blank lines are dropped and spaces trimmed; "-cp" becomes two tokens with
    // the quotes removed and ';' turned into the platform's path separator.
    assertEquals(List.of("-Xmx1g", "-cp", "a/b" + java.io.File.pathSeparator + "c"), tokens);
  }
}
