package com.luciad.ux.start.classrunner.vmoptions;

import java.util.List;

/**
 * A JVM command line option. Options with the same key replace each other.
 */
public interface VMOption {

  String getKey();

  /**
   * Appends this option's command-line tokens. The class path option adds two.
   */
  void collectInto(List<String> target);
}
