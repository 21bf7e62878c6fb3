/*
 * Turns a Java value into JSON text by choosing a branch from its runtime type. The array,
 * collection, map, throwable and bean branches call encode again for each element, key, value or
 * public field, so nested structures are written depth-first. The two-argument overload can wrap
 * the result in a named function call. Every date is formatted by the one formatter held in a
 * static field.
 */
package com.luciad.ux.start.sampleservice;

import com.luciad.ux.common.util.Strings;
import com.luciad.ux.start.process.Handle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Converts Java objects to JSON. Supports
 * <ul>
 * <li>Strings</li>
 * <li>Enums</li>
 * <li>Numbers</li>
 * <li>Booleans</li>
 * <li>Dates</li>
 * <li>Java beans</li>
 * <li>Maps</li>
 * <li>Arrays and collections</li>
 * <li>Throwables</li>
 * </ul>
 */
public class JSON {

  /**
   * Dates become quoted strings with a 24-hour clock and second precision, in the JVM's default
   * time zone; no zone is written.
   */
  private static final SimpleDateFormat fDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * With a non-null callback the JSON becomes a call expression: callback "cb" and value 1 give
   * cb(1);. A null callback returns the plain JSON.
   */
  public static String encode(Object aObject, String aCallBack) {
    if (aCallBack != null) {
      return aCallBack + "(" + encode(aObject) + ");";
    } else {
      return encode(aObject);
    }
  }

  /**
   * The order of checks matters: Object[] is tested before isArray, so reference arrays are
   * encoded element by element and only primitive arrays reach encodePrimitiveArray. A type that
   * matches no branch falls through to public-field reflection.
   */
  public static String encode(Object aObject) {
    // null
    if (aObject == null) {
      return "null";
    }

    // Strings
    if (aObject instanceof String || aObject instanceof Enum || aObject instanceof StackTraceElement) {
      return "\"" + escape(aObject.toString()) + "\"";
    }

    // Numbers & booleans
    if (aObject instanceof Number || aObject instanceof Boolean) {
      return aObject.toString();
    } else if (aObject instanceof Date) {
      return "\"" + fDateFormat.format(aObject) + "\"";
    } else if (aObject instanceof Object[]) {
      return encodeArray((Object[]) aObject);
    } else if (aObject.getClass().isArray()) {
      return encodePrimitiveArray(aObject);
    } else if (aObject instanceof Collection<?>) {
      // A collection is turned into an array and sent back through encode, so its elements keep
      // the collection's iteration order.
      return encode(((Collection<?>) aObject).toArray());
    } else if (aObject instanceof Map<?, ?>) {
      return encodeMap((Map<?, ?>) aObject);
    } else if (aObject instanceof Throwable) {
      // The stack trace elements reach the StackTraceElement branch and become quoted strings; the
      // cause is encoded the same way and ends in null.
      return "{\"className\":" + encode(aObject.getClass().getName()) + ",\"message\":" + encode(((Throwable) aObject).getMessage()) +
             ",\"stackTrace\":" + encode(((Throwable) aObject).getStackTrace()) + ",\"cause\":" + encode(((Throwable) aObject).getCause()) + "}";
    } else if (aObject instanceof Handle) {
      return Integer.toString(((Handle) aObject).getId());
    } else {
      return encodeObject(aObject);
    }
  }

  /**
   * Backslashes are doubled first, so the backslashes added by the later replacements are not
   * doubled again; a newline becomes the two characters \n.
   */
  private static String escape(String aString) {
    return aString.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\"", "\\\"").replace("\t", "\\t");
  }

  private static String encodeArray(Object[] aArray) {
    List<String> encoded = new ArrayList<String>(aArray.length);
    for (Object elem : aArray) {
      encoded.add(encode(elem));
    }
    return "[" + Strings.join(",", encoded) + "]";
  }

  /**
   * Arrays.toString puts a comma and a space between elements, so an int array 1,2,3 gives [1, 2,
   * 3].
   */
  private static String encodePrimitiveArray(Object aArray) {
    if (aArray instanceof boolean[]) {
      return Arrays.toString((boolean[]) aArray);
    } else if (aArray instanceof char[]) {
      return Arrays.toString((char[]) aArray);
    } else if (aArray instanceof byte[]) {
      return Arrays.toString((byte[]) aArray);
    } else if (aArray instanceof short[]) {
      return Arrays.toString((short[]) aArray);
    } else if (aArray instanceof int[]) {
      return Arrays.toString((int[]) aArray);
    } else if (aArray instanceof long[]) {
      return Arrays.toString((long[]) aArray);
    } else if (aArray instanceof float[]) {
      return Arrays.toString((float[]) aArray);
    } else if (aArray instanceof double[]) {
      return Arrays.toString((double[]) aArray);
    } else {
      return "";
    }
  }

  /**
   * Keys go through encode just like values, so a String key is quoted and escaped.
   */
  private static String encodeMap(Map<?, ?> aMap) {
    List<String> encoded = new ArrayList<String>(aMap.size());
    for (Map.Entry<?, ?> elem : aMap.entrySet()) {
      encoded.add(encode(elem.getKey()) + ":" + encode(elem.getValue()));
    }
    return "{" + Strings.join(",", encoded) + "}";
  }

  /**
   * Only fields declared on the object's own class are read, not inherited ones, and only public
   * ones, static fields included. Any failure while reading or encoding a field is rethrown as
   * IllegalArgumentException naming this object's class.
   */
  private static String encodeObject(Object aObject) {
    try {
      Field[] fields = aObject.getClass().getDeclaredFields();
      List<String> encoded = new ArrayList<String>(fields.length);
      for (Field field : fields) {
        if (Modifier.isPublic(field.getModifiers())) {
          encoded.add("\"" + field.getName() + "\":" + encode(field.get(aObject)));
        }
      }
      return "{" + Strings.join(",", encoded) + "}";
    } catch (Exception e) {
      throw new IllegalArgumentException("Unsupported argument type: " + aObject.getClass().getName(), e);
    }
  }
}
