package jetbrains.teamcity.core;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReflectionUtil {

  private ReflectionUtil() {
  }

  /**
   * Calls the method of the class (or of a superclass) that has the given name and as many
   * parameters as there are arguments; private methods too.
   *
   * @param target the object to call it on, null for a static method
   * @return the result, cast to the return type
   */
  public static <T> T invoke(@NotNull final Class<?> cls, @Nullable final Object target, @NotNull final Class<T> returnType,
                             @NotNull final String name, @NotNull final Object[] args) throws Exception {
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      for (final Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
          method.setAccessible(true);
          return returnType.cast(method.invoke(target, args));
        }
      }
    }
    throw new NoSuchMethodException(cls.getName() + "#" + name); //$NON-NLS-1$
  }
}
