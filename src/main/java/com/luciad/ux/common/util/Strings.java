/*
 * String helpers: joining with a separator, checks that every term is contained, substrings whose
 * negative indexes count from the end, quoting, and a list view that applies chained
 * Transformations on each read.
 */
package com.luciad.ux.common.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Strings {

  public static String join(String aSeparator, List<String> aStrings)
  {
    StringBuilder joined = new StringBuilder();

    for (String string : aStrings) {
      // A separator is added only once the builder is non-empty, so leading empty strings are
      // swallowed: joining "" and "a" with "," gives "a", not ",a".
      if (joined.length() > 0) joined.append(aSeparator);
      joined.append(string);
    }

    return joined.toString();
  }

  public static String join(String aSeparator, String... aStrings) {
    return join(aSeparator, Arrays.asList(aStrings));
  }

  /**
   * Each argument goes through toString, so a null element throws a NullPointerException.
   */
  public static String join(String aSeparator, Object... aArguments) {
    List<String> strings = new ArrayList<String>(aArguments.length);
    for (Object argument : aArguments) {
      strings.add(argument.toString());
    }
    return join(aSeparator, strings);
  }

  public static boolean containsAll(String aString, Collection<String> aCollection) {
    return containsAll(aString, aCollection, false);
  }

  /**
   * An empty collection returns true; with aIgnoreCase, both the text and each term are lowercased
   * before the test.
   */
  public static boolean containsAll(String aString, Collection<String> aCollection, boolean aIgnoreCase) {
    for (String s : aCollection) {
      if (aIgnoreCase) {
        if (!aString.toLowerCase().contains(s.toLowerCase())) {
          return false;
        }
      }
      else {
        if (!aString.contains(s)) {
          return false;
        }
      }
    }

    return true;
  }

  public static String substring(String aText, int aFrom) {
    // A negative aFrom counts back from the end: substring("sample", -2) computes 6 - 2 = 4 and
    // gives "le".
    return aText.substring(aFrom < 0 ? aText.length() + aFrom : aFrom);
  }

  public static String substring(String aText, int aFrom, int aTo) {
    return aText.substring(aFrom < 0 ? aText.length() + aFrom : aFrom, aTo < 0 ? aText.length() + aTo : aTo);
  }

  public static String quote(String aString) {
    return quote(aString, true);
  }

  public static String quote(String aString, boolean aOnlyIfStringContainsSpaces) {
    // && binds tighter than ||, so the space test applies only when aOnlyIfStringContainsSpaces is
    // set. Null, empty or already-quoted input comes back unchanged: quote("a b") gives "a b"
    // wrapped in double quotes, and quote("ab") gives "ab".
    if (aString == null || aString.isEmpty() || aString.startsWith("\"") || aOnlyIfStringContainsSpaces && !aString.contains(" ")) return aString;
    return "\"" + aString + "\"";
  }

  public static interface Transformation {
    String transform(String aInput);
  }

  public static Transformation quote() {
    return quote(true);
  }
  
  public static Transformation quote(final boolean aOnlyIfStringContainsSpaces) {
    return new Transformation() {
      @Override
      public String transform(String aInput) {
        return quote(aInput, aOnlyIfStringContainsSpaces);
      }
    };
  }

  /**
   * Returns a read-only view: it follows later changes to aStrings and reruns every
   * transformation, in order, on each get.
   */
  public static List<String> transform(final List<String> aStrings, final Transformation ... aTransformations) {
    return new AbstractList<String>() {
      @Override
      public String get(int index) {
        String string = aStrings.get(index);
        for (Transformation transformation : aTransformations) {
          string = transformation.transform(string);
        }

        return string;
      }

      @Override
      public int size() {
        return aStrings.size();
      }
    };
  }
}
