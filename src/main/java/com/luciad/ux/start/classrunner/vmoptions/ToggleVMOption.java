/*
 * Keys "-XX:+Name" and "-XX:-Name" alike as "-XX:Name", so a later toggle of the same flag
 * replaces the earlier one.
 */
package com.luciad.ux.start.classrunner.vmoptions;

public class ToggleVMOption extends SimpleVMOption {

  ToggleVMOption(String value) {
    super(value);
  }

  @Override
  String deriveKey(String value) {
    if (value.startsWith("-XX:+") || value.startsWith("-XX:-")) {
      return "-XX:" + value.substring(5);
    }
    throw new IllegalArgumentException();
  }
}
