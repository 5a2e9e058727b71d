// Stands in for libbox.
package io.nekohasekai.libbox;

public interface Notification {}
