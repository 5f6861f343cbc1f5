package jetbrains.teamcity.core.remote;

import org.eclipse.core.runtime.QualifiedName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values the committers keep for a session between preparing it and committing it.
 */
public interface ITCRemoterunContext {

  /** The value put under the key, or null. */
  @Nullable
  Object get(@NotNull QualifiedName key);

  void put(@NotNull QualifiedName key, @Nullable String value);
}
