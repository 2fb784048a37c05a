/*
 * Runs the same server version check and update dialog as VersionUpdate, but the system
 * DownloadManager fetches the APK instead of a thread of its own. updateVersion also gets the
 * DownloadManager, creates MyConstant.APKPATH and deletes any earlier kyl.apk before posting the
 * request, which frees the download target. Accepting the dialog calls showProgressBar, which
 * registers CompleteReceiver, enqueues the request and stores its id. When the matching completion
 * broadcast arrives, haveDownLoad moves to the handler's thread to unregister the receiver and
 * open the installer on the same file.
 */
package cn.ralvolix.kyl.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.ralvolix.kyl.Activity.SettingActivity;
import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.VersionReq;
import cn.ralvolix.kyl.model.VersionResp;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class VersionUpdates {

    /**
     * Single instance from getInstance. con is static, so all instances share the last context
     * passed in.
     */
    public static VersionUpdates locoper = null;
    private static Context con = null;
    private String currentVer;
    private String desc;
    private String apkUrl;
    private String newVer;
    private String newtime;
    /**
     * Id returned by enqueue. CompleteReceiver compares each completion broadcast against it, so
     * completions of other downloads are ignored.
     */
    private long downloadId;
    /**
     * Set in showProgressBar and unregistered in haveDownLoad. Both use this field, so they must
     * refer to the same registration.
     */
    private CompleteReceiver fCompleteReceiver;
    private DownloadManager downloadManager;

    public static VersionUpdates getInstance() {
        if (locoper == null) {
            locoper = new VersionUpdates();
        }
        return locoper;
    }

    public VersionUpdates() {

    }

    /**
     * The conn passed here serves getSystemService and every later dialog, receiver registration
     * and install call.
     */
    public void updateVersion(Context conn, String _currentVer) {
        con = conn;
        downloadManager = (DownloadManager) conn.getSystemService(Context.DOWNLOAD_SERVICE);

        File file = new File(MyConstant.APKPATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        // Removed before the request is sent, so a file from an earlier run is gone even if the
        // user then declines the update.
        File file1 = new File(MyConstant.APKPATH, "kyl.apk");
        if (file1.exists()) {
            file1.delete();
        }


        currentVer = _currentVer;

        VersionReq ver = new VersionReq();
        ver.setClient("android");
        try {
            // Exceptions thrown by send are swallowed. The only feedback comes through callBack
            // and handler.
            MyApplication.getHttpUtilsInstance()
                    .send(HttpRequest.HttpMethod.POST,
                            "https://api.appserver.example/api/version/client", Utils.getRequestParams(ver), callBack);
        } catch (Exception e) {
        }
    }

    private RequestCallBack<String> callBack = new RequestCallBack<String>() {

        @Override
        public void onStart() {

        }

        @Override
        public void onFailure(HttpException arg0, String arg1) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // Proceeds only for HTTP 200 with a body whose BaseResponse reports success. The data
            // field is parsed again into VersionResp and copied into the fields the handler reads.
            if (responseInfo.statusCode == 200) {
                String result = responseInfo.result;
                if (result != null) {
                    BaseResponse baseRes = JSON.parseObject(result,
                            BaseResponse.class);
                    if (baseRes.getResult()) {
                        // 处理数据
                        VersionResp info = JSON.parseObject(
                                baseRes.getData(), VersionResp.class);
                        apkUrl = info.getUpgradeUrl();
                        desc = info.getDescription();
                        newVer = info.getVersion();
                        newtime = info.getCreateTime();
                        // Message 2 opens the update dialog, and message 1 shows the up-to-date
                        // toast.
                        if (Utils.isNewVersion(newVer, currentVer)) {
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(1);
                        }

                    }
                }
            }

        }
    };

    /**
     * Bound to the Looper of the thread that constructed this instance, since it uses the
     * no-argument constructor. Both messages and haveDownLoad's runnable run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        // A ClassCastException when con is not a SettingActivity is caught, so the
                        // toast appears only when the check started from that screen.
                        SettingActivity m = (SettingActivity) con;
                        if (m != null) {
                            Toast.makeText(con, "当前已经是最新版本了", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                    break;

                case 2:
                    StringBuffer sb = new StringBuffer();
                    sb.append("当前版本：");
                    sb.append(currentVer);
                    sb.append("\n");
                    sb.append("发现新版本：");
                    sb.append(newVer);
                    sb.append("\n");
                    // The description line is skipped when null or equal to "无". The other values
                    // are appended as they are, so a missing value prints as "null".
                    if (desc != null && !desc.equals("无")) {
                        sb.append("更新内容:");
                        sb.append(desc);
                        sb.append("\n");
                    }
                    sb.append("更新时间:");
                    sb.append(newtime);
                    sb.append("\n");
                    sb.append("是否更新");
                    Dialog dialog = new AlertDialog.Builder(con)
                            .setTitle("版本更新")
                            .setMessage(sb.toString())
                            // 设置内容
                            .setPositiveButton("更新",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // 启动更新服务
                                            if (Utils.getNetType(con).equals(
                                                    "wifi")) {
                                                showProgressBar();
                                            } else {
                                                new AlertDialog.Builder(con)
                                                        .setMessage(
                                                                "您不在wifi环境下，是否继续下载！")
                                                        .setPositiveButton(
                                                                "是",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        showProgressBar();
                                                                    }
                                                                })
                                                        .setNegativeButton(
                                                                "否",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {

                                                                    }
                                                                }).create()
                                                        .show();
                                            }

                                        }
                                    }).setNegativeButton("暂不更新",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).create();// 创建

                    // 显示对话框
                    dialog.show();
                    break;
            }
        }
    };

    /**
     * Shows no dialog. Progress is left to the system notification and the Downloads UI, as the
     * request flags below set.
     */
    protected void showProgressBar() {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(apkUrl));
        // Same path that updateVersion cleared and installNewApk later opens. All three must agree
        // on MyConstant.APKPATH and kyl.apk.
        request.setDestinationUri(Uri.fromFile(new File(MyConstant.APKPATH, "kyl.apk")));
        request.setTitle("文件下载");
        request.setDescription("快渔乐");
        // Mobile and wifi are both allowed, matching the dialog that lets the user continue off
        // wifi.
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        request.setMimeType("application/cn.trinea.download.file");
        // 下载时才注册完成的广播
        fCompleteReceiver = new CompleteReceiver();
        con.registerReceiver(fCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadId = downloadManager.enqueue(request);

    }

    /**
     * Posting to handler runs the unregister and the install as a later message on the handler's
     * thread, after onReceive has returned.
     */
    protected void haveDownLoad() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // After this unregister, a further download must go through showProgressBar again
                // to get a receiver.
                con.unregisterReceiver(fCompleteReceiver);
                installNewApk();
            }
        });
    }

    protected void installNewApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The same file path that showProgressBar gave DownloadManager, opened with the APK MIME
        // type for the system installer.
        intent.setDataAndType(
                Uri.fromFile(new File(MyConstant.APKPATH, "kyl.apk")),
                "application/vnd.android.package-archive");
        con.startActivity(intent);
    }

    class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is used when the broadcast carries no id. Any id other than the stored downloadId
            // is ignored.
            long completeDownloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // 根据返回的消息ID进行操作你想要的操作，由于这里只有一个下载，所以就直接写了。

            if (completeDownloadId == downloadId) {
                haveDownLoad();
            }

        }

    }
}
