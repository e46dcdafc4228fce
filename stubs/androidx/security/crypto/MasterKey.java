// Stand-in for androidx.security.crypto.MasterKey, whose AAR can't be had here. The real key
// lives in the device's Android Keystore; none exists off a device, so build() always fails and
// callers take their own fallback.
package androidx.security.crypto;

import android.content.Context;
import java.security.GeneralSecurityException;

public final class MasterKey {
  private MasterKey() {
  }

  public enum KeyScheme { AES256_GCM }

  public static final class Builder {
    public Builder(Context context) {
    }

    public Builder setKeyScheme(KeyScheme keyScheme) {
      return this;
    }

    public MasterKey build() throws GeneralSecurityException {
      throw new GeneralSecurityException("Android Keystore is not available");
    }
  }
}
