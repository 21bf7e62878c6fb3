/*
 * Stores an option verbatim under the key from deriveKey, which subclasses override to group
 * variants or to reject a value by throwing.
 */
package com.luciad.ux.start.classrunner.vmoptions;

import java.util.List;

public class SimpleVMOption implements VMOption {

  private final String fKey;
  private final String fValue;

  SimpleVMOption(String value) {
    fKey = deriveKey(value);
    fValue = value;
  }

  String deriveKey(String value) {
    return value;
  }

  public String getKey() {
    return fKey;
  }

  public void collectInto(List<String> target) {
    target.add(fValue);
  }
}
