/*
 * Lets a caller step forward or back, or abort with a cause.
 */
package com.luciad.ux.common;

public interface Pageable
{
  void next();
  void previous();
  void abort(Throwable aThrowable);
}
