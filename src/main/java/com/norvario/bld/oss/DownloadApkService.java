/*
 * Downloads an APK through the system DownloadManager into the public Downloads folder, then opens
 * the installer when the download succeeds. onStartCommand checks the intent's "downloadUrl" and
 * "name" extras and the resolved target path, stopping the service on any missing or invalid
 * value. downloadAPK enqueues the request and registers a completion receiver; a non-null filePath
 * marks a download in progress and blocks a second one. The receiver, onDestroy and each new
 * request all go through one unregister helper, so at most one receiver is registered at a time.
 */
package com.norvario.bld.oss;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class DownloadApkService extends Service {

    private DownloadManager downloadManager;

    private File filePath;

    /**
     * Id returned by enqueue; the receiver acts only on completion broadcasts carrying this id.
     */
    private long downloadId;

    private BroadcastReceiver receiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, for example when the system restarts the service, stops this start
        // request without downloading.
        if (intent == null) {
            stopSelf(startId);
            return super.onStartCommand(null, flags, startId);
        }
        String downloadUrl = intent.getStringExtra("downloadUrl");
        if (downloadUrl == null) {
            Toast.makeText(getApplicationContext(), "下载地址为空", Toast.LENGTH_SHORT).show();
            stopSelf(startId);
            return super.onStartCommand(null, flags, startId);
        }
        String name = intent.getStringExtra("name");
        if (name == null) {
            Toast.makeText(getApplicationContext(), "apk另存地址为空", Toast.LENGTH_SHORT).show();
            stopSelf(startId);
            return super.onStartCommand(null, flags, startId);
        }
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name is resolved under the Downloads folder and rejected if its canonical path
        // escapes it, e.g. "../x.apk" resolves to the parent folder and fails.
        if (!isInsideDirectory(downloadDir, new File(downloadDir, name))) {
            Toast.makeText(getApplicationContext(), "apk另存地址无效", Toast.LENGTH_SHORT).show();
            stopSelf(startId);
            return super.onStartCommand(null, flags, startId);
        }
        downloadAPK(downloadUrl, name);
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Appending the separator makes a sibling such as "Downloads2" fail, and makes the
            // folder itself fail too.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that can't be canonicalised counts as outside.
            return false;
        }
    }

    private void downloadAPK(String url, String name) {
        // A second request while one is running only shows a toast; the new URL and name are
        // dropped.
        if (filePath != null) {
            Toast.makeText(getApplicationContext(), "正在下载...", Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(false);//漫游网络是否可以下载
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);//显示下载界面
        request.setTitle("发现新版本：" + name);
        request.setDescription(name + "正在下载...");
        request.setMimeType("application/vnd.android.package-archive");
        request.setVisibleInDownloadsUi(true);
        // Restricted to Wi-Fi, so on mobile data the download waits in the queue.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);

        request.setDestinationUri(Uri.fromFile(filePath));
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadId = downloadManager.enqueue(request);
        // Drops any earlier receiver before registering a new one, so completions are not handled
        // twice.
        unregisterReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    query.setFilterById(id);
                    Cursor c = downloadManager.query(query);
                    // Broadcasts for other downloads, or ids no longer in the manager, fall
                    // through to close the cursor.
                    if (c.moveToFirst()) {
                        if (filePath != null && downloadId == id) {
                            // Only a successful download is handed to the installer.
                            if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                                apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                apkIntent.setDataAndType(Uri.fromFile(filePath), "application/vnd.android.package-archive");
                                context.getApplicationContext().startActivity(apkIntent);
                            }
                            // Reached on success or failure of this download: state is cleared and
                            // the service stops, so a failed download ends without a retry.
                            downloadManager = null;
                            filePath = null;
                            unregisterReceiver();
                            stopSelf();
                        }
                    }
                    c.close();
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Shadows the Context method by name but takes no arguments; errors from unregistering are
     * logged, and the field is cleared either way.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                receiver = null;
            }
        }
    }
}
