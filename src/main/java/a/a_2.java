package a;

import Q3.h_2;

public final class a_2 {
  /** Wraps a throwable as a failure value. */
  public static Object h(Throwable exception) {
    return new h_2(exception);
  }
}
