package com.luciad.ux.start.process;

/**
 * Immutable ID of a process.
 */
public final class Handle {
  /**
   * IDs start at 0, are assigned in creation order and are never reused.
   */
  private static int fNextId = 0;

  private final int fId;

  Handle() {
    fId = fNextId++;
  }

  private Handle(int aId) {
    fId = aId;
  }

  /**
   * Obtain the handle of an existing process
   * @param aId ID of the process (this is the value returned by {@link #getId()}
   * @return handle of process
   * @throws IllegalArgumentException if a process with the given ID doesn't exist
   */
  public static Handle get(int aId) {
    // Only checks that the ID has been issued. A handle for an already terminated process is still
    // returned.
    if (aId < fNextId && aId >= 0) {
      return new Handle(aId);
    } else {
      throw new IllegalArgumentException("Handle does not exist");
    }
  }

  /**
   * ID of the process
   * @return the same integer value as {@link #hashCode()}.
   */
  public int getId() {
    return fId;
  }

  @Override
  public int hashCode() {
    // hashCode and equals use only the ID, so a handle from get(id) works as a map key equal to
    // the original.
    return fId;
  }

  @Override
  public boolean equals(Object aObject) {
    return aObject instanceof Handle && ((Handle) aObject).fId == fId;
  }

  @Override
  public String toString() {
    return "Handle(" + fId + ")";
  }
}
