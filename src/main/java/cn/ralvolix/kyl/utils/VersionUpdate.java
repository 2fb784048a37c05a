/*
 * Checks the server for a newer app version and, if the user agrees, downloads the APK on a
 * background thread and opens the installer. updateVersion stores the context and current version,
 * then posts a VersionReq. The callback parses the reply into apkUrl, desc, newVer and newtime and
 * sends message 1 (already current) or 2 (newer) to handler. Message 2 shows the update dialog,
 * whose buttons lead to showProgressBar; downAppFile then shows the ProgressDialog and updates it
 * while writing kyl.apk under MyConstant.APKPATH. After the file is written, haveDownLoad returns
 * to the handler's thread to close the dialog and call installNewApk.
 */
package cn.ralvolix.kyl.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionUpdate {

    /**
     * getInstance hands out this single instance, but the public constructor still allows others.
     * Each instance has its own fields but shares the static con.
     */
    public static VersionUpdate locoper = null;
    /**
     * Static and overwritten by every updateVersion call. Dialogs, the progress bar and the
     * install intent all use whichever context was passed last.
     */
    private static Context con = null;
    /**
     * currentVer comes from the caller. desc, apkUrl, newVer and newtime are filled by callBack
     * and read later by the handler and download code, so they hold the last successful reply.
     */
    private String currentVer;
    private String desc;
    private String apkUrl;
    private String newVer;
    private String newtime;
    /**
     * Created by showProgressBar before downAppFile runs. downAppFile dereferences it directly, so
     * that order is required.
     */
    private ProgressDialog pBar;

    public static VersionUpdate getInstance() {
        if (locoper == null) {
            locoper = new VersionUpdate();
        }
        return locoper;
    }

    public VersionUpdate() {

    }

    /**
     * Returns nothing and swallows exceptions thrown by send. The outcome arrives only through
     * callBack and then handler.
     */
    public void updateVersion(Context conn, String _currentVer) {
        con = conn;
        currentVer = _currentVer;

        VersionReq ver = new VersionReq();
        ver.setClient("android");
        try {
            MyApplication.getHttpUtilsInstance()
                    .send(HttpRequest.HttpMethod.POST,
                            "https://api.appserver.example/api/version/client", Utils.getRequestParams(ver), callBack);
        } catch (Exception e) {
        }
    }

    /**
     * onStart and onFailure are empty, so a failed request gives the user no message.
     */
    private RequestCallBack<String> callBack = new RequestCallBack<String>() {

        @Override
        public void onStart() {

        }

        @Override
        public void onFailure(HttpException arg0, String arg1) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // Only an HTTP 200 with a body, whose BaseResponse reports getResult true, goes
            // further. The data field is itself parsed again as JSON into VersionResp.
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
                        // Utils.isNewVersion(newVer, currentVer) decides which message is sent,
                        // and the handler runs the matching UI step on its own thread.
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
     * Built with the no-argument constructor when the instance is constructed, so it is bound to
     * that thread's Looper. Messages 1 and 2 and the runnable posted by haveDownLoad all run
     * there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        // The cast throws ClassCastException unless con is a SettingActivity, and
                        // the catch swallows it. The up-to-date toast therefore appears only when
                        // the check started from that screen. A null con passes the cast and is
                        // stopped by the null test.
                        final SettingActivity m = (SettingActivity) con;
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
                    // The description line is skipped when desc is null or equals "无". The other
                    // values are always appended, and a null one prints as "null".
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
     * Builds a new ProgressDialog starting at 0 of the default maximum of 100. downAppFile then
     * shows it and drives it.
     */
    protected void showProgressBar() {
        // 启动更新服务
        pBar = new ProgressDialog(con);
        pBar.setTitle("正在下载");
        pBar.setMessage("请稍候！");
        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBar.setProgress(0);
        pBar.setCanceledOnTouchOutside(false);
        downAppFile(apkUrl);
    }

    /**
     * url is final so the thread body can read it. The blocking HTTP work runs on a new Thread,
     * not the caller's thread.
     */
    protected void downAppFile(final String url) {
        pBar.show();
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response = null;
                try {
                    response = client.execute(get);
                    // Any status other than 200 becomes an exception, so every failure reaches the
                    // catch blocks that cancel the dialog.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new RuntimeException("status " + response.getStatusLine().getStatusCode());
                    }
                    HttpEntity entity = response.getEntity();
                    // getContentLength is negative when the length is unknown. Divided by 1024
                    // that gives i = 0 (for example, -1 / 1024 is 0 in integer division), which
                    // turns off progress updates below. A body under 1024 bytes gives 0 too.
                    long length = entity.getContentLength();
                    InputStream is = entity.getContent();

                    if (is == null) {
                        throw new RuntimeException("isStream is null");
                    }
                    File file = new File(MyConstant.APKPATH);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    File file1 = new File(MyConstant.APKPATH, "kyl.apk");
                    // Deletes a kyl.apk left from an earlier download before the new file is
                    // written.
                    if (file1.exists()) {
                        file1.delete();
                    }

                    File f = new File(MyConstant.APKPATH, "kyl.apk");
                    // i is the size in whole kilobytes, and the loop counts each pass as one
                    // kilobyte. For 3,145,728 bytes, i = 3072, and on pass 1536 the bar shows 1536
                    // * 100 / 3072 = 50.
                    int i = (int) (length / 1024);
                    FileOutputStream fos = new FileOutputStream(f);
                    // 将输入流写入文件
                    // 每次写入1024byte
                    byte[] buf = new byte[1024];
                    int ch = -1;
                    int j = 0;

                    // j counts passes, and the condition holds while j is positive. The loop ends
                    // through the break when read returns -1 at end of stream, or 0.
                    while ((j = j + 1) > 0) {
                        // 长度未知或不足1KB时不计算进度
                        if (i > 0) {
                            // Progress is set before that pass's read, so it counts passes begun
                            // rather than bytes written.
                            int op = (j * 100) / i;
                            pBar.setProgress(op);
                        }

                        ch = is.read(buf);
                        if (ch <= 0) {
                            break;
                        }
                        fos.write(buf, 0, ch);
                    }

                    is.close();
                    fos.close();
                    // 关闭文件流
                    pBar.setProgress(100);
                    // Progress is forced to 100 after both streams close. haveDownLoad then moves
                    // to the handler's thread to start the install.
                    haveDownLoad();
                } catch (ClientProtocolException e) {
                    // Both catch blocks only cancel the dialog. The user sees no other message.
                    pBar.cancel();
                } catch (Exception e) {
                    pBar.cancel();
                }
            }
        }.start();
    }

    protected void haveDownLoad() {
        // Posted rather than run directly, because downAppFile's thread is not the one handler is
        // bound to.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pBar.cancel();
                installNewApk();
            }
        });
    }

    protected void installNewApk() {
        // Opens the downloaded file with the APK MIME type, so the system package installer
        // handles it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
                Uri.fromFile(new File(MyConstant.APKPATH, "kyl.apk")),
                "application/vnd.android.package-archive");
        con.startActivity(intent);
    }
}
