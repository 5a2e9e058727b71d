package c1;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;
import java.util.List;

/** Hands libbox a list: of interfaces (id 2) or of strings (id 3). */
public final class LibboxIterator extends StringIterator implements NetworkInterfaceIterator {
  public LibboxIterator(int id, List<?> list) {
    super(list);
  }

  @Override
  public NetworkInterface next() {
    // Casts each element, so calling this on a list of strings throws ClassCastException.
    return (NetworkInterface) it.next();
  }
}
