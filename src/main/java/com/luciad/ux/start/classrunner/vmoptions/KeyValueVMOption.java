package com.luciad.ux.start.classrunner.vmoptions;

public class KeyValueVMOption extends SimpleVMOption {

  KeyValueVMOption(String value) {
    super(value);
  }

  @Override
  String deriveKey(String value) {
    int pos = value.indexOf('=');
    if (pos > 0) {
      // The key is the text before the first '=', so "-Dfoo=1" and "-Dfoo=2" replace each other.
      return value.substring(0, pos);
    }
    throw new IllegalArgumentException();
  }
}
