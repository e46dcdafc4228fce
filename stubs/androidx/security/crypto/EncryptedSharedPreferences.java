// Stand-in for androidx.security.crypto.EncryptedSharedPreferences, whose AAR can't be had here.
// It needs a MasterKey from the device's Android Keystore, which the stand-in never makes, so
// create() refuses like the real one does without a key.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import java.security.GeneralSecurityException;

public final class EncryptedSharedPreferences {
  private EncryptedSharedPreferences() {
  }

  public enum PrefKeyEncryptionScheme { AES256_SIV }

  public enum PrefValueEncryptionScheme { AES256_GCM }

  public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
      PrefKeyEncryptionScheme keyScheme, PrefValueEncryptionScheme valueScheme)
      throws GeneralSecurityException {
    throw new GeneralSecurityException("No Android Keystore key to encrypt " + fileName);
  }
}
