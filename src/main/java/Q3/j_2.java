package Q3;

import java.util.function.Supplier;

/** A value computed once, on first use, by its initializer. */
public final class j_2 {
  private Supplier<?> initializer;
  private Object value;

  public j_2(Supplier<?> initializer) {
    this.initializer = initializer;
  }

  public synchronized Object getValue() {
    if (initializer != null) {
      value = initializer.get();
      initializer = null;
    }
    return value;
  }
}
