/*
 * Stand-in backend written for this project (not the app's real server): the JSON API of the stub
 * server. Each api/... path takes the request object the app posts (the data of a BaseRequest
 * envelope, or the bare object) and answers a BaseResponse {result, message, data} whose data is
 * the JSON text (or plain text) the caller parses again, computed from the request and StubState.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubState.Category;
import stubserver.StubState.Collect;
import stubserver.StubState.Comment;
import stubserver.StubState.Content;
import stubserver.StubState.Device;
import stubserver.StubState.Notice;
import stubserver.StubState.User;

public class StubApi {

    /** Thrown by a handler to answer result false with this message. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    private final StubState s;

    StubApi(StubState state) {
        s = state;
    }

    static JSONObject answer(boolean result, String message, Object data) {
        JSONObject j = new JSONObject(true);
        j.put("result", result);
        j.put("message", message);
        if (data != null) {
            j.put("data", data instanceof String ? data : com.alibaba.fastjson.JSON.toJSONString(data));
        }
        return j;
    }

    /** Answers one api path (without host, e.g. "content/snap_list"); null if no such path. */
    JSONObject handle(String path, JSONObject q) {
        try {
            Object data = route(path, q == null ? new JSONObject() : q);
            return data == NONE ? null : answer(true, "", data);
        } catch (Refusal r) {
            return answer(false, r.getMessage(), null);
        }
    }

    private static final Object NONE = new Object();

    private Object route(String path, JSONObject q) {
        switch (path) {
            case "terminal/device_sign": return deviceSign(q);
            case "terminal/set_label": return setLabel(q);
            case "terminal/user_login": return login(q);
            case "terminal/check_unique": return checkUnique(q);
            case "terminal/user_register": return register(q);
            case "terminal/news_list": return newsList(q);
            case "content/snap_list": return snapList(q);
            case "content/snap_dislike": return dislike(q);
            case "content/category_list": return categoryList();
            case "content/info_list": return infoList(q);
            case "content/snap_detail": return snapDetail(q);
            case "content/info_detail": return infoDetail(q);
            case "content/info_general": return infoGeneral(q);
            case "content/info_comments": return infoComments(q);
            case "content/log_action": return logAction(q);
            case "content/reading_log": return readingLog(q);
            case "personal/collects": return myCollects(q);
            case "personal/comments": return myComments(q);
            case "personal/del_collect": return removeCollect(q);
            case "personal/del_comment": return removeComment(q);
            case "version/client": return s.versionJson();
            default:
                return NONE;
        }
    }

    // ---------------------------------------------------------------- api/terminal

    private Object deviceSign(JSONObject q) {
        Device d = s.signDevice(q);
        JSONObject j = new JSONObject(true);
        j.put("kylDsn", d.kylDsn);
        return j;
    }

    private Object setLabel(JSONObject q) {
        User u = userOf(q);
        synchronized (s) {
            u.label = StubState.str(q.getString("label"));
        }
        return s.userJson(u);
    }

    private Object login(JSONObject q) {
        String label = s.labelOf(StubState.str(q.getString("kylDsn")), 0);
        User u;
        JSONObject weibo = q.getJSONObject("weiboInfo");
        JSONObject qq = q.getJSONObject("qqInfo");
        if (weibo != null || qq != null) {
            JSONObject p = weibo != null ? weibo : qq;
            long openid = p.getLongValue("openid");
            String nick = StubState.str(p.getString("screenName"));
            u = s.socialUser(weibo != null ? "weibo" : "qq", openid,
                    nick.isEmpty() ? (weibo != null ? "微博用户" : "QQ用户") + openid : nick, p.getString("profileImageUrl"), label);
        } else {
            JSONObject e = q.getJSONObject("emailInfo");
            String email = e == null ? "" : StubState.str(e.getString("email"));
            String password = e == null ? "" : StubState.str(e.getString("password"));
            u = s.userByEmail(email);
            if (u == null) {
                throw new Refusal("该邮箱尚未注册");
            }
            if (!password.equals(u.password)) {
                throw new Refusal("密码错误");
            }
        }
        return s.userJson(u);
    }

    /** check_unique {checkField "email", checkValue}: "true" while no user has that e-mail. */
    private Object checkUnique(JSONObject q) {
        return String.valueOf(s.userByEmail(StubState.str(q.getString("checkValue"))) == null);
    }

    private Object register(JSONObject q) {
        String email = StubState.str(q.getString("email"));
        String password = StubState.str(q.getString("password"));
        String nick = StubState.str(q.getString("nickName"));
        if (nick.isEmpty()) {
            throw new Refusal("昵称不能为空");
        }
        User u;
        synchronized (s) {
            if (s.userByEmail(email) != null) {
                throw new Refusal("该邮箱已被注册");
            }
            u = s.addUser(email, password, nick, s.labelOf(q.getString("kylDsn"), 0));
        }
        return s.userJson(u);
    }

    private Object newsList(JSONObject q) {
        JSONArray a = new JSONArray();
        for (Notice n : s.noticesFor(q.getString("kylDsn"), q.getLongValue("kylUid"))) {
            a.add(s.noticeJson(n));
        }
        return a;
    }

    // ---------------------------------------------------------------- api/content

    private Object snapList(JSONObject q) {
        JSONArray a = new JSONArray();
        for (Content c : s.nextFeed(q.getString("kylDsn"), q.getLongValue("kylUid"))) {
            a.add(s.mainJson(c));
        }
        return a;
    }

    private Object dislike(JSONObject q) {
        Content c = contentOf(q.getIntValue("snapId"));
        s.dislike(q.getString("kylDsn"), q.getLongValue("kylUid"), c.id);
        return String.valueOf(c.id);
    }

    private Object categoryList() {
        JSONArray a = new JSONArray();
        for (Category c : s.categories()) {
            a.add(s.categoryJson(c));
        }
        return a;
    }

    private Object infoList(JSONObject q) {
        Category cat = s.category(StubState.str(q.getString("categoryName")));
        if (cat == null) {
            throw new Refusal("分类不存在");
        }
        JSONArray a = new JSONArray();
        for (Content c : page(s.itemsOf(cat), q.getIntValue("pageNumber"), StubState.LIST_PAGE)) {
            a.add(s.categoryRowJson(c));
        }
        return a;
    }

    private Object snapDetail(JSONObject q) {
        JSONArray a = new JSONArray();
        for (String part : StubState.str(q.getString("ids")).split(",")) {
            Content c = part.trim().matches("\\d+") ? s.content(Integer.parseInt(part.trim())) : null;
            if (c == null) {
                continue;
            }
            if (c.group()) {
                for (int m : c.members) {
                    a.add(s.detailJson(s.content(m)));
                }
            } else {
                a.add(s.detailJson(c));
            }
        }
        return a;
    }

    private Object infoDetail(JSONObject q) {
        Content c = contentOf(q.getIntValue("contentId"));
        JSONObject j = comments(c.id, 1, true);
        JSONObject info = s.detailJson(c);
        info.remove("contentImages");
        j.put("contentInfo", info);
        return j;
    }

    private Object infoGeneral(JSONObject q) {
        Content c = contentOf(q.getIntValue("contentId"));
        JSONObject j = s.detailJson(c);
        j.remove("contentImages");
        j.remove("content");
        j.put("categroy", s.categoryJson(c.cat).toJSONString());
        return j;
    }

    private Object infoComments(JSONObject q) {
        Content c = contentOf(q.getIntValue("contentId"));
        String type = StubState.str(q.getString("type"));
        return comments(c.id, type.equals("all") ? 1 : q.getIntValue("pageNumber"), type.equals("all"));
    }

    private JSONObject comments(int contentId, int pageNumber, boolean withHot) {
        JSONObject j = new JSONObject(true);
        if (withHot) {
            j.put("hotComments", commentArray(s.hotComments(contentId)));
        }
        List<Comment> all = s.comments(contentId);
        j.put("newComments", commentArray(page(all, pageNumber, StubState.COMMENT_PAGE)));
        j.put("total", all.size());
        j.put("pageNumber", Math.max(1, pageNumber));
        return j;
    }

    private JSONArray commentArray(List<Comment> l) {
        JSONArray a = new JSONArray();
        for (Comment c : l) {
            a.add(s.commentJson(c));
        }
        return a;
    }

    private Object logAction(JSONObject q) {
        String action = StubState.str(q.getString("action"));
        String dsn = StubState.str(q.getString("kylDsn"));
        long uid = q.getLongValue("kylUid");
        int id = q.getIntValue("infoId");
        String who = uid > 0 ? "u" + uid : "d" + dsn;
        switch (action) {
            case "like":
                if (!s.like("content", contentOf(id).id, who)) {
                    throw new Refusal("已经赞过了");
                }
                return String.valueOf(s.likes(id));
            case "like_comment":
                Comment cm = commentOf(id);
                if (!s.like("comment", cm.id, who)) {
                    throw new Refusal("已经赞过了");
                }
                return String.valueOf(cm.likes);
            case "collect": {
                User u = loggedIn(uid);
                Collect c = s.collect(u.kylUid, contentOf(id).id);
                if (c == null) {
                    throw new Refusal("已经收藏过了");
                }
                return String.valueOf(c.id);
            }
            case "share":
                return String.valueOf(s.share(contentOf(id).id));
            case "comment": {
                User u = loggedIn(uid);
                String text = StubState.str(q.getString("content"));
                if (text.isEmpty()) {
                    throw new Refusal("评论内容不能为空");
                }
                return String.valueOf(s.addComment(u.kylUid, contentOf(id).id, text).id);
            }
            case "inform":
                return String.valueOf(s.report(action, contentOf(id).id, dsn, uid));
            case "inform_comment":
                return String.valueOf(s.report(action, commentOf(id).id, dsn, uid));
            default:
                throw new Refusal("未知操作：" + action);
        }
    }

    private Object readingLog(JSONObject q) {
        JSONArray logs = q.getJSONArray("readingLogs");
        List<Long> failed = new ArrayList<Long>();
        int n = logs == null ? 0 : logs.size();
        for (int i = 0; i < n; i++) {
            JSONObject log = logs.getJSONObject(i);
            if (!s.readingLog(log)) {
                failed.add(log.getLongValue("logId"));
            }
        }
        JSONObject j = new JSONObject(true);
        j.put("total", n);
        j.put("success", n - failed.size());
        j.put("failure", failed.size());
        j.put("logIds", failed);
        return j;
    }

    // ---------------------------------------------------------------- api/personal

    private Object myCollects(JSONObject q) {
        User u = loggedIn(q.getLongValue("kylUid"));
        List<Collect> all = s.collectsOf(u.kylUid);
        JSONArray a = new JSONArray();
        for (Collect c : page(all, q.getIntValue("pageNumber"), pageSize(q))) {
            a.add(s.collectJson(c));
        }
        return lists(a, all.size(), q);
    }

    private Object myComments(JSONObject q) {
        User u = loggedIn(q.getLongValue("kylUid"));
        List<Comment> all = s.commentsOf(u.kylUid);
        return lists(commentArray(page(all, q.getIntValue("pageNumber"), pageSize(q))), all.size(), q);
    }

    private JSONObject lists(JSONArray a, int total, JSONObject q) {
        JSONObject j = new JSONObject(true);
        j.put("lists", a);
        j.put("total", total);
        j.put("pageNumber", Math.max(1, q.getIntValue("pageNumber")));
        j.put("pageSize", pageSize(q));
        return j;
    }

    private static int pageSize(JSONObject q) {
        int n = q.getIntValue("pageSize");
        return n <= 0 ? 20 : Math.min(n, 100);
    }

    /** personal/del_collect {kylUid, contentId}: how many collects of the user went (0 is fine). */
    private Object removeCollect(JSONObject q) {
        User u = loggedIn(q.getLongValue("kylUid"));
        return String.valueOf(s.uncollect(u.kylUid, q.getIntValue("contentId")));
    }

    /** personal/del_comment {kylUid, commentId}: how many of the user's comments went. */
    private Object removeComment(JSONObject q) {
        User u = loggedIn(q.getLongValue("kylUid"));
        return String.valueOf(s.removeComment(u.kylUid, q.getIntValue("commentId")));
    }

    // ---------------------------------------------------------------- helpers

    private Content contentOf(int id) {
        Content c = s.content(id);
        if (c == null) {
            throw new Refusal("内容不存在");
        }
        return c;
    }

    private Comment commentOf(int id) {
        synchronized (s) {
            Comment c = s.comments.get(id);
            if (c == null) {
                throw new Refusal("评论不存在");
            }
            return c;
        }
    }

    private User loggedIn(long kylUid) {
        User u = kylUid > 0 ? s.user(kylUid) : null;
        if (u == null) {
            throw new Refusal("请先登录");
        }
        return u;
    }

    private User userOf(JSONObject q) {
        User u = s.user(q.getLongValue("kylUid"));
        if (u == null) {
            throw new Refusal("用户不存在");
        }
        return u;
    }

    /** Page n (1-based; 0 counts as the first) of a list. */
    static <T> List<T> page(List<T> l, int n, int size) {
        int from = (Math.max(1, n) - 1) * size;
        return from >= l.size() ? new ArrayList<T>() : new ArrayList<T>(l.subList(from, Math.min(l.size(), from + size)));
    }
}
