// Stand-in for androidx.core.content.FileProvider, whose AAR can't be had here. It serves the
// files under the roots that the provider's android.support.FILE_PROVIDER_PATHS meta-data names
// (cache-path and files-path) as content://<authority>/<root name>/<relative path>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {
  private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

  public static Uri getUriForFile(Context context, String authority, File file) {
    String path = canonical(file);
    for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
      String rootPath = canonical(root.getValue());
      // Takes the first configured root, in meta-data order, that contains the file. The library
      // instead picks the most specific, longest matching root.
      if (path.startsWith(rootPath + "/")) {
        return new Uri.Builder().scheme("content").authority(authority)
            .appendPath(root.getKey())
            .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
            .build();
      }
    }
    throw new IllegalArgumentException("Failed to find configured root that contains " + path);
  }

  private static Map<String, File> roots(Context context, String authority) {
    PackageManager pm = context.getPackageManager();
    ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) {
      throw new IllegalArgumentException("No FileProvider for " + authority);
    }
    Map<String, File> roots = new LinkedHashMap<>();
    try (XmlResourceParser xml = info.loadXmlMetaData(pm, META_DATA_FILE_PROVIDER_PATHS)) {
      if (xml == null) {
        throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
      }
      for (int type = xml.next(); type != XmlPullParser.END_DOCUMENT; type = xml.next()) {
        if (type != XmlPullParser.START_TAG) {
          continue;
        }
        File base = "cache-path".equals(xml.getName()) ? context.getCacheDir()
            : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
        if (base != null) {
          roots.put(xml.getAttributeValue(null, "name"),
              new File(base, xml.getAttributeValue(null, "path")));
        }
      }
    } catch (XmlPullParserException | IOException e) {
      throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
    }
    return roots;
  }

  private static String canonical(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to resolve " + file, e);
    }
  }

  private File fileFor(Uri uri) {
    List<String> segments = uri.getPathSegments();
    File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
    if (root == null) {
      throw new IllegalArgumentException("Unable to find configured root for " + uri);
    }
    File file = new File(root, TextUtils.join("/", segments.subList(1, segments.size())));
    if (!canonical(file).startsWith(canonical(root) + "/")) {
      throw new SecurityException("Resolved path jumped beyond configured root");
    }
    return file;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Ignores mode and always opens read-only, unlike the library, which honours write modes such
    // as w and rw.
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    File file = fileFor(uri);
    String[] columns = projection != null ? projection
        : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    // Requested columns other than name and size are kept with null values, whereas the library
    // drops them from the cursor.
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
        row[i] = file.getName();
      } else if (OpenableColumns.SIZE.equals(columns[i])) {
        row[i] = file.length();
      }
    }
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    String name = fileFor(uri).getName();
    String type = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("No external updates");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Throws here, whereas the library deletes the file and returns 1, or 0 if deleting fails.
    throw new UnsupportedOperationException("No external deletes");
  }
}
