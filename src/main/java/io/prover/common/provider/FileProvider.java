/*
 * A content provider that maps content URIs to files below named folders, read from its XML
 * meta-data, and opens and deletes those files. attachInfo checks the provider's manifest flags
 * and builds a SimplePathStrategy; openFile and delete turn each URI back into a file through it.
 * The static getUriForFile builds a fresh strategy to make URIs. A URI whose path leads out of its
 * folder is refused. Inserts and updates throw, and queries are left to subclasses, which get
 * COLUMNS and copyOf for building rows.
 */
package io.prover.common.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves files under the folders that its "android.support.FILE_PROVIDER_PATHS" meta-data names,
 * as content://authority/NAME/PATH, NAME naming one folder. Subclasses reach the path strategy
 * that maps files and URIs, which androidx's FileProvider keeps to itself, and answer queries.
 */
public abstract class FileProvider extends ContentProvider {
    private static final String META_DATA_PATHS = "android.support.FILE_PROVIDER_PATHS";
    /**
     * The openable columns, display name and size, for subclasses that answer queries.
     */
    protected static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Built in attachInfo; openFile and delete use it, so neither works before attachInfo has run.
     */
    private PathStrategy strategy;

    /**
     * Maps files to content URIs and back.
     */
    public interface PathStrategy {
        Uri getUriForFile(File file);

        File getFileForUri(Uri uri);
    }

    @Override
    public boolean onCreate() {
        // All setup waits for attachInfo, where the ProviderInfo is at hand.
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Files leave only through per-URI grants, so a provider that is exported or cannot grant
        // them fails with a SecurityException.
        if (info.exported) throw new SecurityException("A file provider must not be exported");
        if (!info.grantUriPermissions) throw new SecurityException("A file provider must grant URI permissions");
        // The authority attribute may list several names split by ";"; only the first names the
        // URIs.
        strategy = getPathStrategy(context, info.authority.split(";")[0]);
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        // Builds a fresh strategy from the authority's meta-data on each call, so it works from
        // any context without the provider instance.
        return getPathStrategy(context, authority).getUriForFile(file);
    }

    /**
     * Read from the provider's meta-data on each call, as the folders depend on the context.
     */
    protected static PathStrategy getPathStrategy(Context context, String authority) {
        try {
            return parsePaths(context, authority);
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Can't read the paths of " + authority, e);
        }
    }

    private static PathStrategy parsePaths(Context context, String authority) throws IOException, XmlPullParserException {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        // The provider is found by its authority; an unknown authority, or one without the paths
        // meta-data, throws IllegalArgumentException.
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        XmlResourceParser paths = info.loadXmlMetaData(packageManager, META_DATA_PATHS);
        if (paths == null) throw new IllegalArgumentException("No " + META_DATA_PATHS + " for " + authority);

        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        for (int type = paths.next(); type != XmlPullParser.END_DOCUMENT; type = paths.next()) {
            // Only start tags matter, and a tag that baseFolder doesn't know adds nothing.
            if (type != XmlPullParser.START_TAG) continue;
            File base = baseFolder(context, paths.getName());
            if (base != null) {
                String path = paths.getAttributeValue(null, "path");
                // The name attribute keys the folder, and a path attribute narrows it below the
                // base; for example, files-path with path "docs" gives getFilesDir()/docs. A
                // repeated name replaces the earlier folder.
                strategy.roots.put(paths.getAttributeValue(null, "name"), path == null ? base : new File(base, path));
            }
        }
        return strategy;
    }

    private static File baseFolder(Context context, String tag) {
        switch (tag) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                // the shared storage that holds the public folders (DCIM, Documents, ...)
                return Environment.getExternalStoragePublicDirectory("");
            case "external-files-path":
                // Both external app folders are null when shared storage is unavailable, and the
                // tag is then skipped.
                return context.getExternalFilesDir(null);
            case "external-cache-path":
                return context.getExternalCacheDir();
            default:
                return null;
        }
    }

    /**
     * The folders by their names. A file gets the name of the deepest folder that holds it.
     */
    static class SimplePathStrategy implements PathStrategy {
        private final String authority;
        final Map<String, File> roots = new HashMap<>();

        SimplePathStrategy(String authority) {
            this.authority = authority;
        }

        @Override
        public Uri getUriForFile(File file) {
            // Canonical paths resolve symbolic links and ".." on both sides before they are
            // compared.
            String path = canonical(file).getPath();
            String bestName = null;
            String bestPath = null;
            for (Map.Entry<String, File> root : roots.entrySet()) {
                String rootPath = canonical(root.getValue()).getPath();
                // A folder holds the file when the path equals the folder or goes on from it after
                // a "/", so /a/docs2/x is not under /a/docs; among the folders that hold it, the
                // longest path wins.
                if ((path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/"))
                        && (bestPath == null || rootPath.length() > bestPath.length())) {
                    bestName = root.getKey();
                    bestPath = rootPath;
                }
            }
            if (bestName == null) throw new IllegalArgumentException("No configured folder holds " + path);
            String rest = path.substring(bestPath.length());
            if (rest.startsWith("/")) rest = rest.substring(1);
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(bestName) + '/' + Uri.encode(rest, "/")).build();
        }

        @Override
        public File getFileForUri(Uri uri) {
            List<String> segments = uri.getPathSegments();
            // The first path segment names the folder, and the remaining segments form the path
            // below it.
            if (segments.isEmpty()) throw new IllegalArgumentException("No folder in " + uri);
            File root = roots.get(segments.get(0));
            if (root == null) throw new IllegalArgumentException("No folder named " + segments.get(0));
            File file = canonical(new File(root, String.join("/", segments.subList(1, segments.size()))));
            String rootPath = canonical(root).getPath();
            // Checked after canonicalising, so a URI such as docs/../../x, or a symbolic link out
            // of the folder, is refused with a SecurityException.
            if (!file.getPath().equals(rootPath) && !file.getPath().startsWith(rootPath + "/")) {
                throw new SecurityException(uri + " leaves its folder");
            }
            return file;
        }

        private static File canonical(File file) {
            try {
                return file.getCanonicalFile();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the text after the last dot of the last segment; for example,
        // "a.tar.gz" looks up "gz". No dot or an unknown extension gives application/octet-stream.
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // 1 when the file was removed, 0 when File.delete failed, for example because the file
        // didn't exist.
        return strategy.getFileForUri(uri).delete() ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns strings such as "r" or "rw" into flags and throws
        // IllegalArgumentException on an unknown mode; a bad URI throws from getFileForUri.
        return ParcelFileDescriptor.open(strategy.getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Both pad with null when newLength exceeds the original length, for example to fit COLUMNS to
     * a query's projection.
     */
    protected static String[] copyOf(String[] original, int newLength) {
        return Arrays.copyOf(original, newLength);
    }

    protected static Object[] copyOf(Object[] original, int newLength) {
        return Arrays.copyOf(original, newLength);
    }
}
