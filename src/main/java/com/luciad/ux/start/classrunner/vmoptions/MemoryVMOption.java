package com.luciad.ux.start.classrunner.vmoptions;

public class MemoryVMOption extends SimpleVMOption {

  MemoryVMOption(String value) {
    super(value);
  }

  @Override
  String deriveKey(String value) {
    // Any other value throws, so the factory tries the next option kind.
    if (value.startsWith("-Xms") || value.startsWith("-Xmx") || value.startsWith("-Xmn") || value.startsWith("-Xss")) {
      // The key is the four-character prefix, e.g. "-Xmx" for "-Xmx1g".
      return value.substring(0, 4);
    }
    throw new IllegalArgumentException();
  }
}
