/*
 * Stand-in backend written for this project (not the app's real server): the in-memory state of the
 * stub API server. It is seeded from stubs/server-data.json (categories, users, items, feed groups,
 * comments, collects, notifications, version) and changed by the requests the app sends; every
 * answer the server gives is computed from it. All methods are synchronized on the instance.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class StubState {

    /** Host names the answers put in URLs (all resolve to the stub through stubs/hosts). */
    public static final String IMG_HOST = "http://img1.fishapp.example";
    public static final String WEB_HOST = "http://www.app.example";
    public static final int FEED_BATCH = 12;
    public static final int COMMENT_PAGE = 10;
    public static final int LIST_PAGE = 20;

    public static class Category {
        public int id, contentType;
        public String name, color, source;
    }

    public static class Image {
        public int id, width, height;
        public String format, color;
        public String url() { return IMG_HOST + "/img/" + id + "." + format; }
    }

    /** What the lists give newest first. */
    public static class Row {
        public int id;
        public long createTime;
    }

    /** An item (image-text, joke, comic) or a feed group of jokes or comics (members set). */
    public static class Content extends Row {
        public int likes, shares, reads;
        public Category cat;
        public String title, source, author;
        public long authorUid;
        public List<String> paragraphs = new ArrayList<String>();
        public List<Image> images = new ArrayList<Image>();
        public List<Integer> members;
        public boolean group() { return members != null; }
        public int type() { return cat.contentType; }
    }

    public static class User {
        public long kylUid;
        public String email, password, nickName, label, avatarUrl, weiboId, qqId;
        public Set<Integer> disliked = new HashSet<Integer>();
    }

    public static class Device {
        public String kylDsn, label;
        public Set<Integer> served = new LinkedHashSet<Integer>();
        public Set<Integer> disliked = new LinkedHashSet<Integer>();
    }

    public static class Comment extends Row {
        public int contentId, likes;
        public long kylUid;
        public String content;
    }

    public static class Collect extends Row {
        public int contentId;
        public long kylUid;
    }

    public static class Notice extends Row {
        public long kylUid;
        public String newsSn, title, content, target;
    }

    final long started = System.currentTimeMillis();
    final Map<String, Category> categories = new LinkedHashMap<String, Category>();
    final Map<String, List<String>> labels = new LinkedHashMap<String, List<String>>();
    final Map<Integer, Content> contents = new LinkedHashMap<Integer, Content>();
    final Map<Integer, Image> images = new HashMap<Integer, Image>();
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
    final Map<Integer, Collect> collects = new LinkedHashMap<Integer, Collect>();
    final List<Notice> notices = new ArrayList<Notice>();
    final Set<String> likes = new HashSet<String>();
    final List<JSONObject> reports = new ArrayList<JSONObject>();
    final List<String> feedback = new ArrayList<String>();
    final Map<Long, JSONObject> readingLogs = new LinkedHashMap<Long, JSONObject>();
    final Set<Long> rejectedLogIds = new HashSet<Long>();
    String version, versionDescription;
    long versionTime;
    int nextComment, nextCollect = 1, nextNotice = 1;
    long nextUid;

    /** Loads the seed file (system property stub.data, else stubs/server-data.json). */
    public static StubState load() {
        String name = System.getProperty("stub.data", "stubs/server-data.json");
        File f = new File(name);
        if (!f.isFile()) {
            f = new File(System.getProperty("user.dir"), name);
        }
        try {
            return new StubState(JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("stub server: cannot read seed data " + f.getAbsolutePath(), e);
        }
    }

    StubState(JSONObject seed) {
        for (Category c : rows(seed, "categories", Category.class)) {
            categories.put(c.name, c);
        }
        JSONObject l = seed.getJSONObject("labels");
        for (String k : l.keySet()) {
            labels.put(k, l.getJSONArray(k).toJavaList(String.class));
        }
        for (User u : rows(seed, "users", User.class)) {
            u.avatarUrl = IMG_HOST + "/avatar/" + u.kylUid + ".png";
            users.put(u.kylUid, u);
            nextUid = Math.max(nextUid, u.kylUid + 1);
        }
        for (String kind : new String[] {"items", "groups"}) {
            for (Object o : seed.getJSONArray(kind)) {
                Content c = row((JSONObject) o, Content.class);
                c.cat = categories.get(((JSONObject) o).getString("category"));
                if (c.group()) {
                    c.source = c.author = c.cat.source;
                    for (int m : c.members) {
                        c.images.addAll(contents.get(m).images);
                    }
                } else {
                    c.paragraphs = ((JSONObject) o).getJSONArray("content").toJavaList(String.class);
                    for (Image im : c.images) {
                        im.color = c.cat.color;
                        images.put(im.id, im);
                    }
                }
                contents.put(c.id, c);
            }
        }
        for (Comment c : rows(seed, "comments", Comment.class)) {
            comments.put(c.id, c);
            nextComment = Math.max(nextComment, c.id + 1);
        }
        for (Collect c : rows(seed, "collects", Collect.class)) {
            collects.put(c.id, c);
            nextCollect = Math.max(nextCollect, c.id + 1);
        }
        for (Object o : seed.getJSONArray("notifications")) {
            JSONObject j = (JSONObject) o;
            addNotice(j.getString("title"), j.getString("content"), j.getString("target"), 0, ago(j.getLongValue("age")));
        }
        JSONObject v = seed.getJSONObject("version");
        setVersion(v.getString("version"), v.getString("description"));
        versionTime = ago(v.getLongValue("age"));
    }

    /** The seed's objects under key as objects of the type (public fields by name). */
    <T> List<T> rows(JSONObject seed, String key, Class<T> type) {
        List<T> l = new ArrayList<T>();
        for (Object o : seed.getJSONArray(key)) {
            l.add(row((JSONObject) o, type));
        }
        return l;
    }

    /** A seed object as an object of the type; its age (minutes before the start) becomes createTime. */
    <T> T row(JSONObject j, Class<T> type) {
        T t = j.toJavaObject(type);
        if (t instanceof Row) {
            ((Row) t).createTime = ago(j.getLongValue("age"));
        }
        return t;
    }

    long ago(long minutes) {
        return started - minutes * 60000L;
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    // ---------------------------------------------------------------- lookups

    public synchronized Content content(int id) {
        return contents.get(id);
    }

    public synchronized Image image(int id) {
        return images.get(id);
    }

    public synchronized User user(long kylUid) {
        return users.get(kylUid);
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    public synchronized Device device(String kylDsn) {
        return devices.get(kylDsn);
    }

    public synchronized Notice notice(String newsSn) {
        for (Notice n : notices) {
            if (n.newsSn.equals(newsSn)) {
                return n;
            }
        }
        return null;
    }

    public synchronized List<Category> categories() {
        return new ArrayList<Category>(categories.values());
    }

    public synchronized Category category(String name) {
        return categories.get(name);
    }

    /** The label that orders a feed: the user's, else the device's, else 普通. */
    public synchronized String labelOf(String kylDsn, long kylUid) {
        User u = users.get(kylUid);
        if (u != null && u.label != null && !u.label.isEmpty()) {
            return u.label;
        }
        Device d = devices.get(kylDsn);
        return d != null && d.label != null && !d.label.isEmpty() ? d.label : "普通";
    }

    public synchronized int likes(int contentId) {
        Content c = contents.get(contentId);
        return c == null ? 0 : c.likes;
    }

    public synchronized int commentCount(int contentId) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.contentId == contentId) {
                n++;
            }
        }
        return n;
    }

    /**
     * Heat shown in the lists: grows with likes, comments, shares and accepted reading logs; a
     * group adds the mean heat of its members.
     */
    public synchronized int hotValue(Content c) {
        int own = 20 + likes(c.id) * 2 + commentCount(c.id) * 5 + c.shares * 3 + c.reads;
        if (c.group()) {
            int sum = 0;
            for (int m : c.members) {
                sum += hotValue(contents.get(m)) - 20;
            }
            own += sum / c.members.size();
        }
        return own;
    }

    /** The rows that pass, newest first (at the same time, the higher id first). */
    static <T extends Row> List<T> newest(Collection<T> all, Predicate<T> keep) {
        List<T> l = new ArrayList<T>();
        for (T r : all) {
            if (keep.test(r)) {
                l.add(r);
            }
        }
        l.sort((a, b) -> a.createTime != b.createTime ? Long.compare(b.createTime, a.createTime) : b.id - a.id);
        return l;
    }

    /** Comments of a content, newest first. */
    public synchronized List<Comment> comments(int contentId) {
        return newest(comments.values(), c -> c.contentId == contentId);
    }

    /** Up to three comments with five or more likes, most liked first. */
    public synchronized List<Comment> hotComments(int contentId) {
        List<Comment> l = newest(comments.values(), c -> c.contentId == contentId && c.likes >= 5);
        l.sort((a, b) -> b.likes - a.likes);
        return l.size() > 3 ? new ArrayList<Comment>(l.subList(0, 3)) : l;
    }

    public synchronized List<Comment> commentsOf(long kylUid) {
        return newest(comments.values(), c -> c.kylUid == kylUid);
    }

    public synchronized List<Collect> collectsOf(long kylUid) {
        return newest(collects.values(), c -> c.kylUid == kylUid);
    }

    /** Items of a category (not feed groups), newest first. */
    public synchronized List<Content> itemsOf(Category cat) {
        return newest(contents.values(), c -> c.cat == cat && !c.group());
    }

    /** Grows a category to n items with older reruns of its own items (long lists for paging). */
    public synchronized void fillCategory(String name, int n) {
        List<Content> l = itemsOf(categories.get(name));
        for (int i = l.size(), id = Collections.max(contents.keySet()); i < n; i++) {
            Content o = l.get(i % l.size()), c = new Content();
            c.id = ++id;
            c.cat = o.cat;
            c.title = o.title + " (" + (i / l.size() + 1) + ")";
            c.source = o.source;
            c.author = o.author;
            c.paragraphs = o.paragraphs;
            c.images = o.images;
            c.createTime = ago(100000 + i);
            contents.put(c.id, c);
        }
    }

    /** Notifications a device/user sees: for all, for its label, or for the user; newest first. */
    public synchronized List<Notice> noticesFor(String kylDsn, long kylUid) {
        String label = labelOf(kylDsn, kylUid);
        return newest(notices, n -> n.kylUid != 0 ? n.kylUid == kylUid : ("all".equals(n.target) || label.equals(n.target)));
    }

    // ---------------------------------------------------------------- changes

    /** device_sign: the same sn and imei find the same device again; its label is updated. */
    public synchronized Device signDevice(JSONObject info) {
        String key = str(info.getString("sn")) + "|" + str(info.getString("imei"));
        String dsn = key.equals("|") ? "dsn" + (devices.size() + 1) + Long.toHexString(System.nanoTime())
                : "dsn" + cn.ralvolix.kyl.utils.MD5Util.md5(key).substring(0, 16);
        Device d = device(dsn, true);
        if (!str(info.getString("label")).isEmpty()) {
            d.label = info.getString("label");
        }
        return d;
    }

    /** A device record, made on first sight when create is set (a feed asked by an unknown dsn). */
    public synchronized Device device(String kylDsn, boolean create) {
        Device d = devices.get(str(kylDsn));
        if (d == null && create) {
            d = new Device();
            d.kylDsn = str(kylDsn);
            devices.put(d.kylDsn, d);
        }
        return d;
    }

    /**
     * snap_list: the next batch of the feed (image-text items and groups) for a device. It leaves
     * out what the device or user disliked and what this device has been sent already, and puts
     * the categories its label prefers first, newest first within each part. Once everything was
     * sent, a new round starts.
     */
    public synchronized List<Content> nextFeed(String kylDsn, long kylUid) {
        Device d = device(kylDsn, true);
        User u = users.get(kylUid);
        final List<String> prefer = labels.containsKey(labelOf(kylDsn, kylUid)) ? labels.get(labelOf(kylDsn, kylUid))
                : Collections.<String>emptyList();
        List<Content> all = newest(contents.values(),
                c -> (c.group() || c.type() == 1) && !d.disliked.contains(c.id) && (u == null || !u.disliked.contains(c.id)));
        List<Content> fresh = newest(all, c -> !d.served.contains(c.id));
        if (fresh.isEmpty()) {
            d.served.clear();
            fresh = all;
        }
        fresh.sort(Comparator.comparingInt(c -> prefer.contains(c.cat.name) ? 0 : 1));
        List<Content> batch = new ArrayList<Content>(fresh.subList(0, Math.min(FEED_BATCH, fresh.size())));
        for (Content c : batch) {
            d.served.add(c.id);
        }
        return batch;
    }

    public synchronized void dislike(String kylDsn, long kylUid, int snapId) {
        device(kylDsn, true).disliked.add(snapId);
        User u = users.get(kylUid);
        if (u != null) {
            u.disliked.add(snapId);
        }
    }

    public synchronized User addUser(String email, String password, String nickName, String label) {
        User u = new User();
        u.kylUid = nextUid++;
        u.email = email;
        u.password = password;
        u.nickName = nickName;
        u.label = label == null || label.isEmpty() ? "普通" : label;
        u.avatarUrl = IMG_HOST + "/avatar/" + u.kylUid + ".png";
        users.put(u.kylUid, u);
        return u;
    }

    /** Finds the user of a Weibo or QQ profile (by openid), or makes one from the profile. */
    public synchronized User socialUser(String mode, long openid, String nickName, String avatarUrl, String label) {
        for (User u : users.values()) {
            if (String.valueOf(openid).equals("weibo".equals(mode) ? u.weiboId : u.qqId)) {
                return u;
            }
        }
        User u = addUser(null, null, nickName, label);
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            u.avatarUrl = avatarUrl;
        }
        if ("weibo".equals(mode)) {
            u.weiboId = String.valueOf(openid);
        } else {
            u.qqId = String.valueOf(openid);
        }
        return u;
    }

    /** Records a like by who ("u"+uid or "d"+dsn) of a content or a comment; false if already liked. */
    public synchronized boolean like(String kind, int id, String who) {
        if (!likes.add(kind + ":" + id + ":" + who)) {
            return false;
        }
        if (kind.equals("comment")) {
            comments.get(id).likes++;
        } else {
            contents.get(id).likes++;
        }
        return true;
    }

    public synchronized Collect collect(long kylUid, int contentId) {
        for (Collect c : collects.values()) {
            if (c.kylUid == kylUid && c.contentId == contentId) {
                return null;
            }
        }
        Collect c = new Collect();
        c.id = nextCollect++;
        c.kylUid = kylUid;
        c.contentId = contentId;
        c.createTime = System.currentTimeMillis();
        collects.put(c.id, c);
        return c;
    }

    /** Removes a user's collect rows of a content; gives how many went. */
    public synchronized int uncollect(long kylUid, int contentId) {
        int n = 0;
        for (Collect c : new ArrayList<Collect>(collects.values())) {
            if (c.kylUid == kylUid && c.contentId == contentId) {
                collects.remove(c.id);
                n++;
            }
        }
        return n;
    }

    public synchronized Comment addComment(long kylUid, int contentId, String text) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.kylUid = kylUid;
        c.contentId = contentId;
        c.content = text;
        c.createTime = System.currentTimeMillis();
        comments.put(c.id, c);
        return c;
    }

    /** Removes a user's own comment; gives how many went. */
    public synchronized int removeComment(long kylUid, int id) {
        Comment c = comments.get(id);
        return c != null && c.kylUid == kylUid && comments.remove(id) != null ? 1 : 0;
    }

    public synchronized int report(String action, int id, String kylDsn, long kylUid) {
        JSONObject r = new JSONObject(true);
        r.put("id", reports.size() + 1);
        r.put("action", action);
        r.put("targetId", id);
        r.put("kylDsn", kylDsn);
        r.put("kylUid", kylUid);
        reports.add(r);
        return reports.size();
    }

    public synchronized int share(int contentId) {
        return ++contents.get(contentId).shares;
    }

    public synchronized Notice addNotice(String title, String content, String target, long kylUid, long time) {
        Notice n = new Notice();
        n.id = nextNotice++;
        n.newsSn = String.format("N%04d", n.id);
        n.title = title;
        n.content = content;
        n.target = target;
        n.kylUid = kylUid;
        n.createTime = time;
        notices.add(n);
        return n;
    }

    /**
     * reading_log rule: a log is rejected when its reading time (duration) is zero or negative,
     * when its item does not exist, or when a test marked its logId with {@link #rejectLog}.
     * Accepted logs are kept (once per logId) and count towards the item's heat.
     */
    public synchronized boolean readingLog(JSONObject log) {
        long logId = log.getLongValue("logId");
        Content c = contents.get(log.getIntValue("infoId"));
        if (log.getLongValue("duration") <= 0 || c == null || rejectedLogIds.contains(logId)) {
            return false;
        }
        if (readingLogs.put(logId, log) == null) {
            c.reads++;
        }
        return true;
    }

    /** Makes reading_log reject the log with this id from now on. */
    public synchronized void rejectLog(long logId) {
        rejectedLogIds.add(logId);
    }

    public synchronized void setVersion(String v, String description) {
        version = v;
        versionDescription = description;
        versionTime = System.currentTimeMillis();
    }

    public synchronized void addFeedback(String text) {
        feedback.add(text);
    }

    // ---------------------------------------------------------------- views for tests

    public synchronized List<JSONObject> reports() {
        return new ArrayList<JSONObject>(reports);
    }

    public synchronized List<String> feedback() {
        return new ArrayList<String>(feedback);
    }

    /** Accepted reading logs as posted, in order of arrival. */
    public synchronized List<JSONObject> readingLogs() {
        return new ArrayList<JSONObject>(readingLogs.values());
    }

    public synchronized List<Integer> collectedIds(long kylUid) {
        List<Integer> l = new ArrayList<Integer>();
        for (Collect c : collectsOf(kylUid)) {
            l.add(c.contentId);
        }
        return l;
    }

    public synchronized String version() {
        return version;
    }

    // ---------------------------------------------------------------- JSON in the app's names

    /** DeviceMainContentResp */
    public synchronized JSONObject mainJson(Content c) {
        JSONObject j = new JSONObject(true);
        j.put("id", c.id);
        j.put("title", c.title);
        j.put("source", c.source);
        j.put("categoryName", c.cat.name);
        j.put("categoryColor", c.cat.color);
        j.put("hotValue", hotValue(c));
        j.put("coverPicUrl", IMG_HOST + "/cover/" + c.id + ".png");
        j.put("contentType", typeJson(c.type()));
        j.put("ids", c.group() ? join(c.members) : String.valueOf(c.id));
        j.put("createTime", time(c.createTime));
        return j;
    }

    /** ContentType as JSON text */
    static String typeJson(int type) {
        JSONObject j = new JSONObject(true);
        j.put("id", type);
        j.put("name", type == 2 ? "段子" : type == 3 ? "漫画" : "图文");
        return j.toJSONString();
    }

    /** DeviceCategoryResp */
    public synchronized JSONObject categoryJson(Category c) {
        JSONObject j = new JSONObject(true);
        j.put("id", c.id);
        j.put("name", c.name);
        j.put("color", c.color);
        j.put("contentType", typeJson(c.contentType));
        return j;
    }

    /** ContentImage */
    public static JSONObject imageJson(Image im) {
        JSONObject j = new JSONObject(true);
        j.put("id", im.id);
        j.put("width", im.width);
        j.put("height", im.height);
        j.put("localUrl", im.url());
        return j;
    }

    public static String imagesJson(List<Image> l) {
        JSONArray a = new JSONArray();
        for (Image im : l) {
            a.add(imageJson(im));
        }
        return a.toJSONString();
    }

    /** The item's text as the app receives it (paragraphs in <p>). */
    public static String html(Content c) {
        StringBuilder s = new StringBuilder();
        for (String p : c.paragraphs) {
            s.append("<p>").append(p).append("</p>");
        }
        return s.toString();
    }

    String avatar(Content c) {
        User u = users.get(c.authorUid);
        return u != null ? u.avatarUrl : IMG_HOST + "/avatar/" + (1000 + c.cat.id) + ".png";
    }

    /** DeviceContentDetailResp, ContentInfo and DeviceCategoryDZContentResp share these names. */
    public synchronized JSONObject detailJson(Content c) {
        JSONObject j = new JSONObject(true);
        j.put("id", c.id);
        j.put("title", c.title);
        j.put("content", html(c));
        j.put("author", c.author);
        j.put("avatarUrl", avatar(c));
        j.put("source", c.source);
        j.put("likes", likes(c.id));
        j.put("comments", commentCount(c.id));
        j.put("createTime", time(c.createTime));
        if (!c.images.isEmpty()) {
            j.put("coverImage", imageJson(c.images.get(0)).toJSONString());
            j.put("contentImages", imagesJson(c.images));
        }
        return j;
    }

    /** A row of info_list: DeviceCategoryDZContentResp for jokes, DeviceCategoryContentResp else. */
    public synchronized JSONObject categoryRowJson(Content c) {
        if (c.type() == 2) {
            JSONObject j = detailJson(c);
            j.remove("contentImages");
            Object cover = j.remove("coverImage");
            if (cover != null) {
                j.put("image", cover);
            }
            return j;
        }
        JSONObject j = new JSONObject(true);
        j.put("id", c.id);
        j.put("title", c.title);
        j.put("source", c.source);
        j.put("hotValue", hotValue(c));
        j.put("coverPicUrl", IMG_HOST + "/cover/" + c.id + ".png");
        j.put("likes", likes(c.id));
        j.put("comments", commentCount(c.id));
        j.put("createTime", time(c.createTime));
        return j;
    }

    /** CommentData */
    public synchronized JSONObject commentJson(Comment c) {
        Content item = contents.get(c.contentId);
        User u = users.get(c.kylUid);
        JSONObject j = new JSONObject(true);
        j.put("id", c.id);
        j.put("kylUid", c.kylUid);
        j.put("nickName", u != null ? u.nickName : "网友");
        j.put("avatarUrl", u != null ? u.avatarUrl : IMG_HOST + "/avatar/0.png");
        j.put("content", c.content);
        j.put("likes", c.likes);
        j.put("contentId", c.contentId);
        j.put("contentType", item != null ? item.type() : 1);
        j.put("title", item != null ? item.title : "");
        j.put("createTime", time(c.createTime));
        return j;
    }

    /** DbCollectData */
    public synchronized JSONObject collectJson(Collect c) {
        Content item = contents.get(c.contentId);
        JSONObject j = new JSONObject(true);
        j.put("id", c.id);
        j.put("kylUid", c.kylUid);
        j.put("contentId", c.contentId);
        j.put("contentType", item.type());
        j.put("type", item.group() ? "snap" : "info");
        j.put("title", item.title);
        j.put("source", item.source);
        j.put("categoryName", item.cat.name);
        j.put("coverPicUrl", item.images.isEmpty() ? "" : item.images.get(0).url());
        j.put("createTime", time(c.createTime));
        j.put("modifyTime", time(c.createTime));
        return j;
    }

    /** UserInfoData (its kylUid also fills DeviceLoginResp) */
    public synchronized JSONObject userJson(User u) {
        JSONObject j = new JSONObject(true);
        j.put("kylUid", u.kylUid);
        j.put("nickName", u.nickName);
        j.put("avatarUrl", u.avatarUrl);
        j.put("label", u.label);
        return j;
    }

    /** DbInfomationData (its local id is left to the app) */
    public synchronized JSONObject noticeJson(Notice n) {
        JSONObject j = new JSONObject(true);
        j.put("newsId", n.id);
        j.put("newsSn", n.newsSn);
        j.put("title", n.title);
        j.put("createTime", time(n.createTime));
        j.put("hasRead", false);
        return j;
    }

    /** VersionResp */
    public synchronized JSONObject versionJson() {
        JSONObject j = new JSONObject(true);
        j.put("version", version);
        j.put("upgradeUrl", WEB_HOST.replace("http:", "https:") + "/download/kyl-" + version + ".apk"); // the package over TLS
        j.put("description", versionDescription);
        j.put("createTime", time(versionTime));
        return j;
    }

    static String join(List<Integer> ids) {
        StringBuilder s = new StringBuilder();
        for (int i : ids) {
            s.append(s.length() == 0 ? "" : ",").append(i);
        }
        return s.toString();
    }

    static String str(String s) {
        return s == null ? "" : s.trim();
    }
}
