/*
 * Runs a started service that shows an ongoing notification, rewrites the download engine's
 * settings file, and then passes the magnet link and play index from the start intent to
 * ThunderLinkChecker.startTask. The task callback turns engine events into three broadcasts
 * limited to this package: status text, a sorted playlist string, and the name and link to play.
 * The settings file and notification are produced on every start command, before the intent is
 * checked for null. onDestroy releases the checker and then kills the whole process.
 */
package com.cyriro.hghkf.Widget.ThunderServer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.qq.e.R;
import com.xunlei.downloadlib.parameter.TorrentFileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class ThunderService extends Service {

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Before Android O the notification was posted with notify under the id R.string.app_name,
        // so it must be cancelled with that same id; on O and later it belongs to startForeground
        // and goes away with the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(R.string.app_name);
        }
        ThunderLinkChecker.release();
        // This ends the entire app process, not just this service, so any other component running
        // in the same process stops with it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through startService and
        // onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent nfIntent = new Intent();
        nfIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The intent names no target component, and FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with request code 1 on each start.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, nfIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager;
            mNotificationManager = (NotificationManager) getSystemService("notification");
            // A channel is required from O onward; calling this again with the same channel id on
            // later starts does not create a duplicate.
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel("SonicePlusThunder", "SonicePlusThunder", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, "SonicePlusThunder")
                    .setSmallIcon(com.wbtrans.usapp.omni.R.drawable.logo_ekan_pro)
                    .setSubText("SonicePlusThunder")
                    .setLargeIcon(BitmapFactory.decodeResource(
                            this.getResources(), com.wbtrans.usapp.omni.R.drawable.logo_ekan_pro))
                    .setContentTitle("磁力视频服务运行中")
                    .setContentIntent(pendingIntent)
                    .build();
            // Id 456 identifies the foreground notification; repeated starts update the same one.
            startForeground(456, notification);
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(com.wbtrans.usapp.omni.R.drawable.logo_ekan_pro)
                    .setSubText("SonicePlusThunder")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), com.wbtrans.usapp.omni.R.drawable.logo_ekan_pro))
                    .setContentTitle("磁力视频服务运行中")
                    .setContentIntent(pendingIntent)
                    .build();
            // Plain assignment replaces any flags set by the builder, leaving only the ongoing
            // flag so the notification cannot be swiped away.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(R.string.app_name, notification);
        }

        // Write the download engine settings file with a fresh update tick
        try {
            // The template is reparsed each time and its control block is replaced, so the tick is
            // in seconds. For example, 5,000 ms becomes 5.
            JSONObject config = new JSONObject(thunderConfig);
            JSONObject control = new JSONObject();
            control.put("last_update_tick", System.currentTimeMillis() / 1000L);
            config.put("control", control);
            File file = new File(this.getFilesDir(), "setting.cfg");
            // The file in the app's private files directory is truncated and fully rewritten on
            // each start.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(config.toString().getBytes());
            fos.close();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        // The system passes a null intent when it restarts the service, so no task is started in
        // that case, although the notification and settings file have already been refreshed.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String magnetUrl = intent.getStringExtra("magnetUrl");
        // Defaults to the first file, index 0, when the extra is absent.
        int playIndex = intent.getIntExtra("playIndex", 0);

        ThunderLinkChecker.startTask(this, magnetUrl, playIndex, new ThunderLinkChecker.TaskCallback() {
            // Numeric file names are compared by value, others by text
            public static int compareFileInfo(TorrentFileInfo a, TorrentFileInfo b) {
                String fileName1 = a.mFileName;
                String fileName2 = b.mFileName;
                try {
                    int intValue1 = Integer.parseInt(fileName1);
                    int intValue2 = Integer.parseInt(fileName2);
                    return Integer.compare(intValue1, intValue2);
                } catch (NumberFormatException e) {
                    // Reached when either name is not an integer: shorter names sort first, then
                    // equal lengths compare as text, so "b" comes before "aa" and "9" before "10".
                    if (fileName1.length() != fileName2.length()) {
                        return Integer.compare(fileName1.length(), fileName2.length());
                    }
                    return fileName1.compareTo(fileName2);
                }
            }

            @Override
            public void onStatus(int statusCode, String statusMsg) {
                Intent statusIntent = new Intent("com.cyriro.hghkf.ACTION_TASK_STATUS");
                // Setting the package keeps the broadcast inside this app.
                statusIntent.setPackage(getPackageName());
                statusIntent.putExtra("status", statusMsg);
                sendBroadcast(statusIntent);
            }

            @Override
            public void onFileList(ArrayList<TorrentFileInfo> fileList) {
                // Sorts the engine's list in place, and the indexes below refer to this sorted
                // order.
                Collections.sort(fileList, (tfi1, tfi2) -> compareFileInfo(tfi1, tfi2));
                ArrayList<String> fileNames = new ArrayList<>();
                int index = -1;

                // Entries are "name$index", joined with '#'
                for (TorrentFileInfo fileInfo : fileList) {
                    // The index advances before the empty-name skip, so each entry keeps its
                    // sorted position. For sorted [a, b, c] where b formats to empty, the result
                    // is "a$0#c$2".
                    index++;
                    String playUrl = ThunderLinkChecker.formatFileName(fileInfo.mFileName);
                    if (TextUtils.isEmpty(playUrl)) continue;
                    fileNames.add(playUrl + "$" + index);
                }

                // An empty or fully skipped list yields an empty playList string.
                String allFileName = TextUtils.join("#", fileNames);
                Intent playlistIntent = new Intent("com.cyriro.hghkf.ACTION_TASK_LIST");
                playlistIntent.setPackage(getPackageName());
                playlistIntent.putExtra("playList", allFileName);
                sendBroadcast(playlistIntent);
            }

            @Override
            public void onPlay(String fileName, String playUrl) {
                // Uses the same formatting as the playlist entries, so receivers can match the
                // name against the list.
                String playName = ThunderLinkChecker.formatFileName(fileName);
                Intent playIntent = new Intent("com.cyriro.hghkf.ACTION_TASK_PLAY");
                playIntent.setPackage(getPackageName());
                playIntent.putExtra("playName", playName);
                playIntent.putExtra("playLink", playUrl);
                sendBroadcast(playIntent);
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * JSON template for the engine settings; its control.last_update_tick is always overwritten
     * with the current time before the file is written.
     */
    private final String thunderConfig = "{\n" +
            "   \"content\" : {\n" +
            "      \"P2P\" : {\n" +
            "         \"max_phub_pipe_count\" : 50\n" +
            "      },\n" +
            "      \"origin\" : {\n" +
            "         \"origin_max_pipe_count\" : 2\n" +
            "      },\n" +
            "      \"query_config\" : {\n" +
            "         \"int32_query_interval\" : 28800\n" +
            "      },\n" +
            "      \"scdn\" : {\n" +
            "         \"switch\" : 0\n" +
            "      },\n" +
            "      \"server\" : {\n" +
            "         \"int32_server_min_pipe_count\" : 10,\n" +
            "         \"phub_host\" : \"pr.m.hub.sandai.net\",\n" +
            "         \"server_max_pipe_count\" : 50\n" +
            "      },\n" +
            "      \"special_domain\" : {\n" +
            "         \"domain\" : \"localhost;kpan.mioffice.cn\"\n" +
            "      },\n" +
            "      \"strategy\" : {\n" +
            "         \"name\" : \"(server.resStrategy_20210727)(P2P.p2pPipeCount_20210727)(origin.originPipeCount_20230510)(special_domain.domainStrategy)(scdn.closeScdn)\"\n" +
            "      }\n" +
            "   },\n" +
            "   \"control\" : {\n" +
            "      \"last_update_tick\" : 1732677600\n" +
            "   }\n" +
            "}";
}
