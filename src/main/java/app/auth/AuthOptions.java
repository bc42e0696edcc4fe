/*
 * Option object with no fields of its own, so any two instances are equal and share one hash code;
 * DEFAULT is a shared instance that callers can reuse.
 */
package app.auth;

import java.util.Arrays;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class AuthOptions implements Api.ApiOptions.Optional {
  public static final AuthOptions DEFAULT = new AuthOptions();

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof AuthOptions)) {
      return false;
    }
    // Every comparison is between two nulls, so the result is true for any AuthOptions once the
    // type check passes.
    return
        Objects.equal(null, null) &&
        Objects.equal(null, null) &&
        Objects.equal(null, null) &&
        Objects.equal(null, null) &&
        Objects.equal(null, null);
  }

  @Override
  public final int hashCode() {
    // The array is fixed, so the hash is the same constant for every instance, which matches
    // equals treating all instances as equal.
    Object attribute[] = {
        false,
        false,
        null,
        false,
        false,
        null, null, null, null };
    return Arrays.hashCode(attribute);
  }
}
