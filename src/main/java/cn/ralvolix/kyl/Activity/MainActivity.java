/*
 * Shows a feed of content items three at a time in a pull-to-refresh list, backed by a local
 * database cache and a server endpoint. onCreate builds contentLists from cached rows: up to 36
 * newest read items first, then unread ones. It then sets the adapter's currentIndex, the start of
 * the visible group of three. getContent appends fetched items asynchronously. The adapter holds
 * the same list. Paging, removal and onRestart move mainContentAdapter.currentIndex and post
 * message 3 to showhandler, which re-attaches the adapter so the list redraws. currentConrentIndex
 * remembers the item last opened in ContentActivity.
 */
package cn.ralvolix.kyl.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.R;
import cn.ralvolix.kyl.adapter.MainContentAdapter;
import cn.ralvolix.kyl.constant.MyConstant;
import cn.ralvolix.kyl.model.BaseResponse;
import cn.ralvolix.kyl.model.DbInfomationData;
import cn.ralvolix.kyl.model.DeviceDisLikeReq;
import cn.ralvolix.kyl.model.DeviceMainContentReq;
import cn.ralvolix.kyl.model.DeviceMainContentResp;
import cn.ralvolix.kyl.model.UserInfoData;
import cn.ralvolix.kyl.model.WebInfoData;
import cn.ralvolix.kyl.utils.ImageLoaderOperate;
import cn.ralvolix.kyl.utils.ManageActivity;
import cn.ralvolix.kyl.utils.Utils;
import cn.ralvolix.kyl.utils.VersionUpdates;
import cn.ralvolix.kyl.view.CircleImageView;
import cn.ralvolix.kyl.view.ScorePopupWindow;
import cn.ralvolix.kyl.view.SwipeMenu;
import cn.ralvolix.kyl.view.SwipeMenuCreator;
import cn.ralvolix.kyl.view.SwipeMenuItem;
import cn.ralvolix.kyl.view.XListView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends CancelBaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {

    /**
     * Stays true until a redisplay of the list has been posted; the first successful fetch uses it
     * to show the list only when onCreate did not.
     */
    private boolean isFrist = true;

    /**
     * Ordered items shared with the adapter; an item's index is the adapter's currentIndex plus
     * its row position.
     */
    private List<DeviceMainContentResp> contentLists = new ArrayList<>();
    /**
     * Read items beyond the newest 36, filled in onCreate and deleted later from a posted
     * Runnable.
     */
    private List<DeviceMainContentResp> isdels = new ArrayList<>();

    private MainContentAdapter mainContentAdapter;

    @ViewInject(R.id.iv_nextgroup)
    private ImageView mLaoimg;

    @ViewInject(R.id.tv_nextgroup)
    private TextView mLao;

    @ViewInject(R.id.tv_bawoxuan)
    private TextView mHelpMe;

    @ViewInject(R.id.tv_category)
    private TextView classifyList;

    @ViewInject(R.id.iv_userimage)
    private CircleImageView userImg;

    @ViewInject(R.id.tv_username)
    private TextView userName;

    @ViewInject(R.id.tv_selectsetting)
    private ImageView setting;

    @ViewInject(R.id.lv_showtest)
    private XListView mListView;

    @ViewInject(R.id.new_not)
    private ImageView new_not;

    /**
     * Absolute index in contentLists of the item last opened or picked; GetNextContent advances it
     * and onRestart moves the visible group to it.
     */
    private int currentConrentIndex;

    View.OnClickListener tryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openScore();
            getContent();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewUtils.inject(this);
        // The adapter is given the same list object, so later additions and removals in
        // contentLists reach it without copying.
        mainContentAdapter = new MainContentAdapter(this, contentLists);

        mListView.setAdapter(mainContentAdapter);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);

        // Each row's swipe menu has a single 90 dp item with a grey title and icon.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                openItem.setWidth(dp2px(90));
                openItem.setTitle("不感兴趣");
                openItem.setTitleSize(18);

                openItem.setTitleColor(Color.parseColor("#cccccc"));
                openItem.setIcon(R.drawable.delet);
                menu.addMenuItem(openItem);
            }
        };
        mListView.setMenuCreator(creator);
        VersionUpdates.getInstance().updateVersion(this, Utils.getVerName(this));
        // Time of the last successful fetch, written by contentCallBack.onSuccess.
        String time = MyApplication.getSharedPreferences("getmaintime");
        try {
            //获取内容，已读内容只保留最新的36条，其余删除
            List<DeviceMainContentResp> isreads = MyApplication.getDbUtilsInstance().findAll(Selector.from(DeviceMainContentResp.class).where("isOfffinish", "=", true).and("isreading", "=", true).orderBy("createTime", true).limit(36).offset(0));
            // With limit 36 and offset 36 this selects rows 37 to 72 of the same ordering, so one
            // launch removes at most 36 of them.
            isdels = MyApplication.getDbUtilsInstance().findAll(Selector.from(DeviceMainContentResp.class).where("isOfffinish", "=", true).and("isreading", "=", true).orderBy("createTime", true).limit(36).offset(36));
            if (isdels != null && isdels.size() > 0) {
                // Deletion is posted to the main-thread handler, so it runs after onCreate
                // returns; the Runnable reads the isdels field.
                showhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < isdels.size(); i++) {
                            Utils.delOffine(isdels.get(i).getId());
                        }
                    }
                });

            }
            List<DeviceMainContentResp> isoffNoreads;
            List<DeviceMainContentResp> noofflines;
            // When no fetch time is stored, or Utils.getMaintime(time) returns true, cached rows
            // with isOffline false are dropped before the list is built.
            if (time.equals("") || Utils.getMaintime(time)) {
                MyApplication.getDbUtilsInstance().delete(DeviceMainContentResp.class, WhereBuilder.b("isOffline", "=", false));
            }
            // On wifi, non-offline items and unread offline-finished items come from one query,
            // merged by createTime. On other networks they are two lists: unread offline-finished
            // first, then non-offline.
            if (Utils.getNetType(this).equals("wifi")) {
                isoffNoreads = MyApplication.getDbUtilsInstance().findAll(Selector.from(DeviceMainContentResp.class).where("isOffline", "=", false).or(WhereBuilder.b("isOfffinish", "=", true).and("isreading", "=", false)).orderBy("createTime", true));
                noofflines = new ArrayList<>();
            } else {
                isoffNoreads = MyApplication.getDbUtilsInstance().findAll(Selector.from(DeviceMainContentResp.class).where("isOfffinish", "=", true).and("isreading", "=", false).orderBy("createTime", true));
                noofflines = MyApplication.getDbUtilsInstance().findAll(Selector.from(DeviceMainContentResp.class).where("isOffline", "=", false).orderBy("createTime", true));
            }


            int isreadscount = 0;
            int isoffNoreadscount = 0;
            int noofflinescount = 0;
            if (isreads != null && isreads.size() > 0) {
                contentLists.addAll(isreads);
                isreadscount = isreads.size();
            }
            if (isoffNoreads != null && isoffNoreads.size() > 0) {
                contentLists.addAll(isoffNoreads);
                isoffNoreadscount = isoffNoreads.size();
            }
            if (noofflines != null && noofflines.size() > 0) {
                contentLists.addAll(noofflines);
                noofflinescount = noofflines.size();

            }
            // With more than three unread items, the view starts right after the read ones. For
            // example, 36 read and 5 unread gives currentIndex 36. Otherwise the last three items
            // are shown: 2 read and 2 unread gives 1. With three or fewer in all, it starts at 0.
            if ((isoffNoreadscount + noofflinescount) > 3) {
                mainContentAdapter.currentIndex = isreadscount;
                mainContentAdapter.isremove = false;
                mainContentAdapter.Refresh = true;
                showhandler.sendEmptyMessage(3);
                // Cleared here so the first fetch does not post another redisplay.
                isFrist = false;
            } else {
                int count = isreadscount + isoffNoreadscount + noofflinescount;
                if (count > 3) {
                    mainContentAdapter.currentIndex = count - 3;
                    mainContentAdapter.isremove = false;
                    mainContentAdapter.Refresh = true;
                    showhandler.sendEmptyMessage(3);
                    isFrist = false;
                } else {
                    mainContentAdapter.currentIndex = 0;
                }
            }

            // Fewer than 12 unread cached items triggers a fetch. The fetched items are appended
            // after everything already in the list.
            if ((isoffNoreadscount + noofflinescount) < 12) { // 获取服务器数据
                getContent();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Message 1 reaches showhandler after one second, and the rating popup is checked there.
     */
    private void openScore() {
        showhandler.sendEmptyMessageDelayed(1, 1 * 1000);
    }

    /**
     * Moves currentConrentIndex forward and returns that item. At the end of the list the index is
     * stepped back and null is returned. A fetch starts once the index passes size minus 6: with
     * 20 items, index 15 is past 14 and triggers one.
     */
    public DeviceMainContentResp GetNextContent() {
        DeviceMainContentResp content = null;

        currentConrentIndex++;
        if (currentConrentIndex < contentLists.size()) {
            content = contentLists.get(currentConrentIndex);
        } else {
            currentConrentIndex--;
        }
        if (currentConrentIndex > contentLists.size() - 6) {
            getContent();
        }
        return content;
    }

    /**
     * Converts using the display density and truncates: 90 dp at density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Case 1 shows the rating popup, anchored to the setting view, only when "isscore" is empty
     * and "openapptime" is at least 10. Case 2 opens LoginActivity with slide-up animations. Case
     * 3 sets the adapter again so the list rebuilds from its currentIndex.
     */
    Handler showhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (MyApplication.getSharedPreferences("isscore").equals("") && MyApplication.getSharedPreferencesInt("openapptime") >= 10) {
                        ScorePopupWindow.getSInstance(MainActivity.this).Show(setting);
                    }
                    break;
                case 2:
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.activity_up_open, R.anim.activity_up);
                    break;
                case 3:
                    mListView.setAdapter(mainContentAdapter);
                    break;
            }
        }
    };

    /**
     * Message 1 here opens a randomly chosen visible item through Getrandom.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Getrandom();
                    break;
            }
        }
    };

    /**
     * Each time the screen returns, this reloads the avatar and schedules the rating check. The
     * new_not badge shows while any DbInfomationData row has hasRead false; a database error
     * leaves the badge as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
        InitUser();
        openScore();
        try {
            if (MyApplication.getDbUtilsInstance().count(Selector.from(DbInfomationData.class).where(
                    "hasRead", "=", false)) > 0) {
                new_not.setVisibility(View.VISIBLE);
            } else {
                new_not.setVisibility(View.GONE);
            }
        } catch (DbException e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @OnClick({R.id.iv_userimage, R.id.tv_bawoxuan, R.id.tv_selectsetting, R.id.tv_category, R.id.iv_nextgroup})
    public void click(View v) {
        switch (v.getId()) {
            /**
             * 个人中心
             */
            case R.id.iv_userimage:
                Intent iIntent = new Intent(this, PersonActivity.class);
                startActivity(iIntent);
                break;
            case R.id.tv_selectsetting:
                Intent i = new Intent(this, InfoActivity.class);
                startActivity(i);
                break;
            case R.id.tv_bawoxuan:
                Getrandom();
                break;
            case R.id.tv_category:
                Intent ii = new Intent(this, ListActivity.class);
                startActivity(ii);
                break;
            // Same paging rule as onLoadMore.
            case R.id.iv_nextgroup:
                mainContentAdapter.scrollDirection = 1;
                // Moves ahead only while more than 7 items lie past currentIndex. With 20 items
                // and currentIndex 12, 13 > 12, so it moves to 15. Then 10 < 15 starts a fetch. At
                // currentIndex 13 nothing moves and only a fetch starts.
                if ((contentLists.size() - 7) > mainContentAdapter.currentIndex) {
                    mainContentAdapter.currentIndex += 3;
                    mainContentAdapter.isremove = false;
                    mainContentAdapter.Refresh = true;
                    showhandler.sendEmptyMessage(3);
                    if ((contentLists.size() - 10) < mainContentAdapter.currentIndex) {
                        getContent();
                    }
                } else {
                    getContent();
                }
                break;
        }
    }

    /**
     * Runs only when "islog" is "true". The stored JSON is parsed as UserInfoData first and, if
     * that yields null, as WebInfoData for its profile image URL. A UserInfoData avatar loads only
     * when non-empty.
     */
    public void InitUser() {
        if (MyApplication.getSharedPreferences("islog").equals("true")) {
            UserInfoData infoData = JSON.parseObject(
                    MyApplication.getSharedPreferences("userinfo"),
                    UserInfoData.class);
            if (infoData == null) {
                WebInfoData webInfoData = JSON.parseObject(
                        MyApplication.getSharedPreferences("userinfo"),
                        WebInfoData.class);
                if (webInfoData != null) {
                    ImageLoaderOperate.getInstance(MainActivity.this)
                            .loaderImage(webInfoData.getProfileImageUrl(),
                                    userImg);
                }
            } else {
                if (infoData.getAvatarUrl() != null && !infoData.getAvatarUrl().equals("")) {
                    ImageLoaderOperate.getInstance(MainActivity.this)
                            .loaderImage(infoData.getAvatarUrl(), userImg);
                }
            }
        }
    }

    /**
     * Math.random() * 3 truncates to 0, 1 or 2, so one of the three visible items is chosen. If
     * that index is past the end of the list, nothing opens.
     */
    private void Getrandom() {
        currentConrentIndex = (int) (Math.random() * 3) + mainContentAdapter.currentIndex;
        if (contentLists.size() > currentConrentIndex) {
            DeviceMainContentResp content = contentLists.get(currentConrentIndex);
            Intent i = new Intent(this, ContentActivity.class);
            Bundle argument = new Bundle();
            argument.putInt("from", 1);
            argument.putSerializable("Content", content);
            i.putExtra("Bundle", argument);
            startActivity(i);
        }
    }

    /**
     * Posts the stored device id and user id. The reply is handled asynchronously by
     * contentCallBack, which appends to contentLists.
     */
    private void getContent() {
        final DeviceMainContentReq contenReq = new DeviceMainContentReq();
        contenReq.setKylDsn(MyApplication.getSharedPreferences("kylDsn"));
        contenReq.setKylUid(MyApplication.getSharedPreferenceslong("kylUid"));
        try {
            MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,
                    "http://api.app.example/api/content/snap_list",
                    Utils.getRequestParams(contenReq), contentCallBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RequestCallBack<String> contentCallBack = new RequestCallBack<String>() {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // A non-200 status only dismisses the progress dialog; the list is left unchanged.
            if (responseInfo.statusCode != 200) {
                dismissProgressDialog();
                return;
            }
            String result = responseInfo.result;
            if (result != null) {
                BaseResponse baseResponse = JSON.parseObject(result,
                        BaseResponse.class);
                // Parses the data array, stores the fetch time and saves the items to the
                // database. Any exception is swallowed, and the items are still appended to the
                // list afterwards.
                if (baseResponse.getResult()) {
                    List<DeviceMainContentResp> list = JSON.parseArray(
                            baseResponse.getData(), DeviceMainContentResp.class);
                    try {
                        MyApplication.setKey("getmaintime", Utils.getCurrenttime());
                        MyApplication.getDbUtilsInstance().saveOrUpdateAll(list);
                    } catch (Exception e) {

                    }
                    contentLists.addAll(list);
                    // Assigns the list the adapter already holds. New items appear once a later
                    // page change or redisplay rebuilds the list.
                    mainContentAdapter.list = contentLists;
                    if (isFrist) {
                        mainContentAdapter.isremove = false;
                        mainContentAdapter.Refresh = true;
                        showhandler.sendEmptyMessage(3);
                        isFrist = false;
                    }

                }
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {
        }
    };

    /**
     * Registers the Weibo SSO handler on the shared social controller.
     */
    public void SinaSSo() {
        // 配置SSO
        MyConstant.mController.getConfig().setSsoHandler(new SinaSsoHandler());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = MyConstant.mController.getConfig()
                .getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }

    }

    /**
     * Pulling down moves back one group, clamped at 0: currentIndex 5 becomes 2, and 2 becomes 0.
     * At 0 only a toast is shown.
     */
    @Override
    public void onRefresh() {
        if (mainContentAdapter.currentIndex >= 1) {
            mainContentAdapter.scrollDirection = -1;
            if (mainContentAdapter.currentIndex >= 3) {
                mainContentAdapter.currentIndex -= 3;
            } else {
                mainContentAdapter.currentIndex = 0;
            }
            mainContentAdapter.isremove = false;
            mainContentAdapter.Refresh = true;
            showhandler.sendEmptyMessage(3);
        } else {
            Toast.makeText(this, "已经是第一组了！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoadMore() {

        // Pulling up moves forward three items when more than 7 lie past currentIndex. A fetch
        // starts when fewer than 10 remain past the new start, or when it cannot move at all.
        mainContentAdapter.scrollDirection = 1;
        if ((contentLists.size() - 7) > mainContentAdapter.currentIndex) {
            mainContentAdapter.currentIndex += 3;
            mainContentAdapter.isremove = false;
            mainContentAdapter.Refresh = true;
            showhandler.sendEmptyMessage(3);
            if ((contentLists.size() - 10) < mainContentAdapter.currentIndex) {
                getContent();
            }
        } else {
            getContent();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's position is added to the group start to find the item in contentLists.
        currentConrentIndex = mainContentAdapter.currentIndex + position;
        DeviceMainContentResp content = contentLists.get(currentConrentIndex);
        Intent i = new Intent(this, ContentActivity.class);
        Bundle argument = new Bundle();
        argument.putInt("from", 1);
        argument.putSerializable("Content", content);
        i.putExtra("Bundle", argument);
        startActivity(i);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning from an item, the group moves forward so the opened item is the last of
        // three. For example, currentConrentIndex 10 with currentIndex 3 gives 8 > 3, so the group
        // starts at 8 and shows items 8 to 10. Moving backward never happens here.
        if ((currentConrentIndex - 2) > mainContentAdapter.currentIndex) {
            mainContentAdapter.currentIndex = currentConrentIndex - 2;
            mainContentAdapter.isremove = false;
            showhandler.sendEmptyMessage(3);
        }
    }

    /**
     * Time of the first back press, used for the three-second exit window.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // The first press, or a press more than 3 s after the last, only shows a toast. A second
        // press within 3 s finishes, stops the app's services and closes every activity through
        // ManageActivity.
        if (lastBackPressTime < System.currentTimeMillis() - 3000) {
            Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
            MyApplication.stopServices();
            ManageActivity.getInstance().exit();
        }

    }

    @Override
    public void onRemove(int Position) {
        reMoveItem(Position);
    }

    private void reMoveItem(int Position) {
        // A negative position is used as its absolute value, so -1 and 1 pick the same row.
        int index = Position < 0 ? Math.abs(Position) : Position;
        int removePosition = mainContentAdapter.currentIndex + index;
        DeviceDisLikeReq mDeviceDisLikeReq = new DeviceDisLikeReq();
        mDeviceDisLikeReq.setCaller("android");
        mDeviceDisLikeReq.setKylDsn(MyApplication
                .getSharedPreferences("kylDsn"));
        mDeviceDisLikeReq.setKylUid(MyApplication
                .getSharedPreferenceslong("kylUid"));
        mDeviceDisLikeReq
                .setLabel(MyApplication.getSharedPreferences("people"));
        // The dislike request names the item by its id along with the stored device id, user id
        // and "people" label. Any response is ignored.
        mDeviceDisLikeReq.setSnapId(contentLists.get(removePosition).getId());
        try {
            MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.POST,
                    "http://api.app.example/api/content/snap_dislike",
                    Utils.getRequestParams(mDeviceDisLikeReq),
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> arg0) {
                        }

                        @Override
                        public void onFailure(HttpException arg0, String arg1) {
                        }

                    });
            // The cached row is deleted without waiting for the server. If this throws, the item
            // is still removed from the list below.
            MyApplication.getDbUtilsInstance().delete(contentLists.get(removePosition));
        } catch (Exception e) {
        }
        contentLists.remove(removePosition);
        // isremove tells the adapter the redraw follows a removal rather than a page move.
        mainContentAdapter.isremove = true;
        mainContentAdapter.Refresh = true;
        showhandler.sendEmptyMessage(3);
        // Removal shortens the list, so the same look-ahead rule as paging decides whether to
        // fetch more.
        if ((contentLists.size() - 10) < mainContentAdapter.currentIndex) {
            getContent();
        }

    }
}
