/*
 * Queues offline file downloads as DownloadInfo records and runs at most MAX_RUNNING of them at
 * once. addNewDownload stores or resets a record and calls schedule, which starts waiting records
 * in id order while skipping targets already being written. Each download's callback removes it
 * from running, saves the new state and schedules again; a success goes through finished, which
 * marks the owning offline record and checks whether the whole content is done. running exists
 * only in memory, so records left LOADING by an earlier process wait for resumeAllDownload.
 */
package cn.ralvolix.kyl.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.ralvolix.kyl.MyApplication;
import cn.ralvolix.kyl.model.ContentImage;
import cn.ralvolix.kyl.model.DbTWHtmlData;
import cn.ralvolix.kyl.model.DeviceContentDetailResp;
import cn.ralvolix.kyl.model.MainContentImage;
import cn.ralvolix.kyl.utils.Utils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 离线文件的下载队列。每个下载记在库里（DownloadInfo），同时最多下载 MAX_RUNNING 个，
 * 下载完成后把对应的离线记录标记为完成，一条内容的文件都下完时由 Utils.isMainFinish 标记该内容离线完成。
 * <p>
 * addNewDownload 的 id 和 contentType：
 * <ul>
 * <li>TYPE_HTML (1)：图文页面引用的图片、css 等，id 为新闻 id，全部完成时 DbTWHtmlData 完成；</li>
 * <li>2 段子、3 漫画的图片：id 为 ContentImage 的 id，图片完成；一条正文的图片都完成时
 * DeviceContentDetailResp 完成；</li>
 * <li>TYPE_COVER (4)：封面图，id 为新闻 id，MainContentImage 完成。</li>
 * </ul>
 */
public class DownloadManager {

	public static final int TYPE_HTML = 1;
	public static final int TYPE_COVER = 4;

	/** 同时下载的个数 */
	private static final int MAX_RUNNING = 3;

	/**
	 * States are stored as ints in the table. schedule picks up only WAITING, and
	 * resumeAllDownload turns LOADING, FAILURE and STOPPED back into WAITING.
	 */
	private static final int STATE_WAITING = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_SUCCESS = 2;
	private static final int STATE_FAILURE = 3;
	private static final int STATE_STOPPED = 4;

	private final FinalHttp finalHttp = new FinalHttp();
	/**
	 * Bound to the main looper, so the work posted by postFinished runs on the main thread
	 * whichever thread called addNewDownload.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** 正在下载的：记录 id -> 记录 */
	private final Map<Integer, DownloadInfo> running = new HashMap<Integer, DownloadInfo>();
	/** stopAllDownload 之后不再开始新的下载，直到 resumeAllDownload */
	private boolean active = true;

	private DbUtils db() {
		return MyApplication.getDbUtilsInstance();
	}

	/**
	 * 加入下载队列。同一内容、同一目标文件只记一次；已经下载完成且文件还在的，不再下载，只重新标记完成。
	 *
	 * @param url 下载地址
	 * @param fileName 文件名（不用，目标路径里已有）
	 * @param target 保存路径
	 * @param autoResume 已有部分文件时接着下载
	 * @param autoRename 不用（调用方都传 false）
	 * @param id 所属记录的 id（见类说明）
	 * @param contentType 所属记录的类型（见类说明）
	 */
	public void addNewDownload(String url, String fileName, String target,
			boolean autoResume, boolean autoRename, int id, int contentType) throws DbException {
		// Records are keyed by target plus content id and type, so the same file used by two
		// contents gets two records.
		DownloadInfo info = db().findFirst(DownloadInfo.class,
				WhereBuilder.b("target", "=", target).and("contentId", "=", id)
						.and("contentType", "=", contentType));
		if (info == null) {
			info = new DownloadInfo();
			info.setTarget(target);
			info.setContentId(id);
			info.setContentType(contentType);
			info.setState(STATE_WAITING);
		} else if (info.getState() == STATE_SUCCESS) {
			if (new File(info.getTarget()).exists()) {
				// 调用方接着会把记录存成未完成，完成标记放到之后
				postFinished(info);
				return;
			}
			info.setState(STATE_WAITING);
		} else if (info.getState() != STATE_LOADING) {
			info.setState(STATE_WAITING);
		}
		// The URL and resume flag are overwritten with this call's values, even on existing
		// records.
		info.setUrl(url);
		info.setAutoResume(autoResume);
		db().saveOrUpdate(info);
		schedule();
	}

	/**
	 * 继续所有未完成的下载（等待、失败、暂停的）
	 */
	public void resumeAllDownload() throws DbException {
		active = true;
		List<DownloadInfo> list = db().findAll(DownloadInfo.class,
				WhereBuilder.b("state", "<>", STATE_SUCCESS).and("state", "<>", STATE_WAITING));
		if (list != null) {
			for (DownloadInfo info : list) {
				// Records really downloading in this process keep LOADING. A LOADING record not in
				// running is left over from an earlier process and is queued again.
				if (!running.containsKey(info.getId())) {
					info.setState(STATE_WAITING);
					db().saveOrUpdate(info);
				}
			}
		}
		schedule();
	}

	/**
	 * 暂停所有下载，记录留在库里
	 */
	public void stopAllDownload() {
		// Clearing active first means no callback can start a new download during the stop.
		active = false;
		for (DownloadInfo info : running.values()) {
			info.handler.stop();
			info.setState(STATE_STOPPED);
			save(info);
		}
		// With running emptied, any late onSuccess or onFailure from a stopped handler returns
		// early.
		running.clear();
	}

	/**
	 * 删除某条记录的全部下载（离线内容被删除时），正在下载的停下。
	 *
	 * @return 这些下载的目标文件里，已不被其他下载使用的
	 */
	public List<String> removeDownloads(int id, int contentType) throws DbException {
		List<String> targets = new ArrayList<String>();
		List<DownloadInfo> list = db().findAll(DownloadInfo.class,
				WhereBuilder.b("contentId", "=", id).and("contentType", "=", contentType));
		if (list == null || list.isEmpty()) {
			return targets;
		}
		for (DownloadInfo info : list) {
			// Taking the record out of running before stopping it makes its callback drop the
			// result.
			DownloadInfo r = running.remove(info.getId());
			if (r != null) {
				r.handler.stop();
			}
			db().delete(info);
		}
		// Runs after all deletes, so the count sees only other contents' records. For example, a
		// css file shared by two articles stays on disk when one article is removed.
		for (DownloadInfo info : list) {
			String target = info.getTarget();
			if (target != null && !targets.contains(target)
					&& db().count(DownloadInfo.class, WhereBuilder.b("target", "=", target)) == 0) {
				targets.add(target);
			}
		}
		// Gives the slots of the stopped downloads to waiting ones.
		schedule();
		return targets;
	}

	/**
	 * 空位够时开始等待中的下载；同一个文件同时只下载一个
	 */
	private void schedule() {
		if (!active || running.size() >= MAX_RUNNING) {
			return;
		}
		List<DownloadInfo> waiting;
		try {
			// false means ascending id order, so older requests start first.
			waiting = db().findAll(Selector.from(DownloadInfo.class)
					.where("state", "=", STATE_WAITING).orderBy("id", false));
		} catch (DbException e) {
			// On a database error the queue stays as it is until the next schedule call.
			return;
		}
		if (waiting == null) {
			return;
		}
		// busy holds the targets being written now. Two records for the same path never download
		// at once: the second waits, and when it starts later, start finds the finished file and
		// reuses it.
		Set<String> busy = new HashSet<String>();
		for (DownloadInfo info : running.values()) {
			busy.add(info.getTarget());
		}
		for (DownloadInfo info : waiting) {
			// start can return without adding to running when it reuses a file, so one pass may
			// handle more than MAX_RUNNING waiting records.
			if (running.size() >= MAX_RUNNING) {
				break;
			}
			if (busy.contains(info.getTarget())) {
				continue;
			}
			busy.add(info.getTarget());
			start(info);
		}
	}

	private void start(final DownloadInfo info) {
		File file = new File(info.getTarget());
		// 别的内容已经下好的同一个文件，直接用
		try {
			// Reuse needs a SUCCESS record with the same target and URL, and the file still on
			// disk.
			DownloadInfo done = db().findFirst(DownloadInfo.class,
					WhereBuilder.b("target", "=", info.getTarget()).and("url", "=", info.getUrl())
							.and("state", "=", STATE_SUCCESS));
			if (done != null && file.exists()) {
				info.setState(STATE_SUCCESS);
				save(info);
				postFinished(info);
				return;
			}
		} catch (DbException e) {
		}
		// Also reached when the reuse lookup failed with a database error.
		info.setState(STATE_LOADING);
		save(info);
		// With autoResume set, an existing partial file is continued rather than started over.
		info.handler = finalHttp.download(info.getUrl(), info.getTarget(),
				info.isAutoResume(), new AjaxCallBack<File>() {
					@Override
					public void onSuccess(File t) {
						// A null result means the download was stopped or removed in the meantime,
						// so its result is dropped.
						if (running.remove(info.getId()) == null) {
							return;
						}
						// Saved before finished runs, because finished counts SUCCESS records for
						// HTML files.
						info.setState(STATE_SUCCESS);
						save(info);
						finished(info);
						schedule();
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						if (running.remove(info.getId()) == null) {
							return;
						}
						Log.d("download", "failed " + info.getUrl() + ": " + errorNo + " " + strMsg);
						// Stays FAILURE until resumeAllDownload queues it again; schedule fills
						// the freed slot now.
						info.setState(STATE_FAILURE);
						save(info);
						schedule();
					}
				});
		// Added once the handler is set, so stopAllDownload and removeDownloads always find a
		// handler on running records.
		running.put(info.getId(), info);
	}

	/**
	 * Database errors are swallowed so a callback never throws; the in-memory state has already
	 * changed.
	 */
	private void save(DownloadInfo info) {
		try {
			db().saveOrUpdate(info);
		} catch (DbException e) {
		}
	}

	private void postFinished(final DownloadInfo info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				finished(info);
			}
		});
	}

	/**
	 * 一个下载完成：标记它所属的离线记录
	 */
	private void finished(DownloadInfo info) {
		try {
			DbUtils db = db();
			int id = info.getContentId();
			switch (info.getContentType()) {
			case TYPE_COVER:
				// For covers the content id is the news id, which is also the MainContentImage
				// key.
				MainContentImage cover = db.findById(MainContentImage.class, id);
				if (cover != null) {
					cover.setIsfinish(true);
					db.saveOrUpdate(cover);
				}
				Utils.isMainFinish(id);
				break;
			case TYPE_HTML:
				// Counts this news id's HTML files that are not yet done. Only the last to finish
				// sees 0: with 4 files, the first three see 3, 2 and 1 left and do nothing.
				long left = db.count(DownloadInfo.class, WhereBuilder.b("contentId", "=", id)
						.and("contentType", "=", TYPE_HTML).and("state", "<>", STATE_SUCCESS));
				if (left == 0) {
					DbTWHtmlData html = db.findById(DbTWHtmlData.class, id);
					if (html != null) {
						html.setIsfinish(true);
						db.saveOrUpdate(html);
					}
					Utils.isMainFinish(id);
				}
				break;
			default:
				// For images the content id is the ContentImage's own id. The content is done when
				// every image sharing its contentid is finished.
				ContentImage image = db.findById(ContentImage.class, id);
				if (image == null) {
					break;
				}
				image.setIsfinish(true);
				db.saveOrUpdate(image);
				List<ContentImage> images = db.findAll(ContentImage.class,
						WhereBuilder.b("contentid", "=", image.getContentid()));
				boolean all = true;
				// A null result leaves all true.
				if (images != null) {
					for (ContentImage c : images) {
						if (!c.isIsfinish()) {
							all = false;
							break;
						}
					}
				}
				if (all) {
					DeviceContentDetailResp detail = db.findById(DeviceContentDetailResp.class,
							image.getContentid());
					if (detail != null) {
						detail.setFinish(true);
						db.saveOrUpdate(detail);
						// isMainFinish gets the detail's snapid, not the detail's own id.
						Utils.isMainFinish(detail.getSnapid());
					}
				}
				break;
			}
		} catch (DbException e) {
		}
	}

	/**
	 * 一个下载的记录
	 */
	@Table(name = "downloadinfo")
	public static class DownloadInfo {
		/**
		 * running is keyed by this id and schedule orders by it. New records get it when first
		 * saved.
		 */
		private int id;
		private String url;
		private String target;
		private boolean autoResume;
		private int contentId;
		private int contentType;
		private int state;
		/** 正在进行的下载（不存库） */
		transient HttpHandler<File> handler;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getTarget() {
			return target;
		}

		public void setTarget(String target) {
			this.target = target;
		}

		public boolean isAutoResume() {
			return autoResume;
		}

		public void setAutoResume(boolean autoResume) {
			this.autoResume = autoResume;
		}

		public int getContentId() {
			return contentId;
		}

		public void setContentId(int contentId) {
			this.contentId = contentId;
		}

		public int getContentType() {
			return contentType;
		}

		public void setContentType(int contentType) {
			this.contentType = contentType;
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}
	}
}
