package R3;

import java.util.Collections;
import java.util.List;

public final class t_2 {
  /** The shared empty list. */
  @SuppressWarnings("rawtypes")
  public static final List q = Collections.emptyList();
}
