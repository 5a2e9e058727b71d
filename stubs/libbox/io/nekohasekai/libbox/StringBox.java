// Stands in for libbox.
package io.nekohasekai.libbox;

public record StringBox(String value) {
  public String getValue() {
    return value;
  }
}
