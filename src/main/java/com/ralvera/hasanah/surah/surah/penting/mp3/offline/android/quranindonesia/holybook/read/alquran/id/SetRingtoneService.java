/*
 * Runs on the IntentService worker, one request at a time. onHandleIntent works out the folder,
 * name and MIME type and builds the media store row. It deletes earlier rows at the same place,
 * inserts a new one, streams the source that open picks into it and sets it as the default.
 * getPublicDirectory turns the type into a folder and rejects any other value. Every IOException
 * or RuntimeException on the way becomes the ERROR broadcast rather than a crash.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * SERVICE:
 * Copies a track (an asset under the playlist folder, a file or a URL) into the public folder of a
 * ringtone type (1 ringtone, 2 notification, 4 alarm), registers it in the media store and makes it
 * the system default of that type. Broadcasts RINGTONE_SET, or ERROR, with the request's extras.
 */
public class SetRingtoneService extends IntentService {
    private static final String BASE_NAME = "com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.SetRingtoneService";
    private static final String EXTRA_AUDIO_ITEM = BASE_NAME + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = BASE_NAME + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = BASE_NAME + ".RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = BASE_NAME + ".RINGTONE_SET";
    private static final String BROADCAST_ERROR = BASE_NAME + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a request there are no extras to echo, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        String action;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // The -1 fallback makes getPublicDirectory throw, so a request without a type ends in
            // ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            String folder = getPublicDirectory(type);
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            // An unknown extension gives null, and the row then gets audio/mpeg.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            String where;
            String[] args;
            // From Android 10 the media store writes its public folders; before, the app does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Rows are matched by name plus relative path, e.g. a.mp3 under Ringtones/.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
                where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                args = new String[]{name, folder + "/"};
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                // The folder must exist before anything is written to that path; the mkdirs result
                // is ignored, since an existing folder is fine.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                where = MediaStore.MediaColumns.DATA + "=?";
                args = new String[]{file.getAbsolutePath()};
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag matching the type is true, so the file is listed under that one sound
            // type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before is registered afresh.
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            try (Cursor old = getContentResolver().query(media, new String[]{MediaStore.MediaColumns._ID}, where, args, null)) {
                // A null cursor loops zero times; each matching id is deleted so the insert below
                // adds no duplicate.
                while (old != null && old.moveToNext()) {
                    getContentResolver().delete(ContentUris.withAppendedId(media, old.getLong(0)), null, null);
                }
            }
            // The source is opened before the row is inserted, so a missing source fails without
            // creating a row.
            try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                Uri uri = getContentResolver().insert(media, values);
                if (uri == null) {
                    throw new IOException("Not registered: " + name);
                }
                // The output is closed before the default is set, so the whole file is written
                // when it becomes the default.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Writing the system default needs the write-settings permission; a
                // SecurityException here is a RuntimeException and ends in ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // A receiver's filter must list the default category, since every category of a broadcast
        // must be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can tell which item and type the reply is
        // for.
        broadcast.putExtras(intent);
        sendBroadcast(broadcast);
    }

    /**
     * Any other value, the -1 fallback included, throws IllegalArgumentException, which
     * onHandleIntent catches.
     */
    private static String getPublicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Asset tracks are read from the assets, under the folder when it is non-empty. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // No scheme means a plain file path; content uris go through the resolver; any other
        // scheme, such as http or file, is opened with URL.openStream.
        String scheme = Uri.parse(item.uri).getScheme();
        if (scheme == null) {
            return new FileInputStream(item.uri);
        }
        return "content".equals(scheme) ? getContentResolver().openInputStream(Uri.parse(item.uri)) : new URL(item.uri).openStream();
    }
}
