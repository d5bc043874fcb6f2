/*
 * Keeps member bitmaps in memory, keyed by user ID, with no eviction. The first request loads the
 * photo file from app storage. A failed load is not stored, so each later request for that ID
 * reads the file again and returns null until a bitmap loads.
 */
package com.miritec.android.ui.family;

import android.content.Context;
import android.graphics.Bitmap;

import com.miritec.android.utils.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FamilyPhotoCache {
    private Map<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

    public static String getFileNameForUser(String uid) {
        // For example, ID "42" gives "photo42.png".
        return "photo" + uid + ".png";
    }

    public Bitmap getFamilyPhoto(Context context, String uid) {
        if (!photoCache.containsKey(uid)) {
            File file = FileProvider.getPhotoFile(context, uid);
            Bitmap bitmap = FileProvider.openBitmapFileFromAppStorage(context, file);
            if (bitmap != null) {
                photoCache.put(uid, bitmap);
            }
        }
        return photoCache.get(uid);
    }
}
