package Q3;

/** The failure value of a call, holding what it threw. */
public final class h_2 {
  public final Throwable exception;

  public h_2(Throwable exception) {
    this.exception = exception;
  }
}
