/*
 * Builds an ACTION_VIEW intent that opens a downloaded file in another app. getOpenFileIntent
 * first tries the caller's MIME type, then a type sniffed from the file's leading bytes, then one
 * guessed from the file name. It returns the first intent that some activity can handle, or null.
 * The method is static synchronized, so calls run one at a time for the class.
 */
package com.torneza.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;

public class FileOpener {


    private static Intent createViewIntent(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".flutter_downloader.provider", file);
            intent.setDataAndType(contentUri, mimeType);
        } else {
            intent.setDataAndType(Uri.fromFile(file), mimeType);
        }
        // NEW_TASK lets a non-activity context start the intent; the read grant lets the receiving
        // app open the content uri.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    // Checks whether any activity can handle the intent.
    private static boolean canResolveIntent(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    /**
     * On the first pass, a null contentType is passed through as is, and the intent is checked
     * like any other.
     */
    public static synchronized Intent getOpenFileIntent(Context context, String filePath, String contentType) {
        File file = new File(filePath);
        Intent intent = createViewIntent(context, file, contentType);
        if (canResolveIntent(context, intent)) {
            return intent;
        } else {
            // Try to guess the type of file
            contentType = null;
            InputStream is = null;
            try {
                // Sniffing needs mark support, which a plain FileInputStream lacks.
                is = new BufferedInputStream(new FileInputStream(filePath));
                // Returns null when the leading bytes match no known type. A missing file throws
                // on open; the exception is printed and contentType stays null.
                contentType = URLConnection.guessContentTypeFromStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // If cannot guess then try to use the extension
            if (contentType == null) {
                // Extension lookup; for example, a path ending in ".txt" maps to text/plain.
                contentType = URLConnection.guessContentTypeFromName(filePath);
            }

            // If the contentType founded then re-try to get the intent.
            if (contentType != null) {
                intent = createViewIntent(context, file, contentType);
                if (canResolveIntent(context, intent)) {
                    return intent;
                }
            }
        }
        // Reached when no type led to an activity able to handle the file.
        return null;
    }

}
