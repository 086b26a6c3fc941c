package com.milero.sdk.fileuri;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUriUtil {

    /**
     * A content:// Uri for file, served by the FileProvider declared in the manifest with the
     * authority "<package>.fileprovider" (paths in res/xml/zr_file_paths.xml).
     */
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
