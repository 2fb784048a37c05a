// Stand-in for the umeng social SDK's sign-in and share service: no real sign-in or sharing; accounts come only from setSignedInAccount, shares are recorded.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sign-in and share service of the stand-in.
 * <p>
 * No platform account is signed in until a test calls {@link #setSignedInAccount}. Each call's
 * onStart runs at once, inside the call; its result (onComplete) is posted to the main looper,
 * as an answer coming back from the platform would be.
 * <ul>
 * <li>doOauthVerify: onComplete with a Bundle holding "uid" when the platform has an account,
 * otherwise with an empty Bundle (the app shows its "授权失败").</li>
 * <li>getPlatformInfo: status 200 and the account's profile, otherwise -101 (not authorized) and null.</li>
 * <li>postShare: always onComplete(platform, 200, entity); the entity records the text shared and
 * is kept in {@link #getSharedEntities()}.</li>
 * </ul>
 */
public class UMSocialService {
	public static final int STATUS_OK = 200;
	public static final int STATUS_NOT_AUTHORIZED = -101;

	private static final Map<SHARE_MEDIA, String> accountUids = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);
	private static final Map<SHARE_MEDIA, Map<String, Object>> accountProfiles = new EnumMap<SHARE_MEDIA, Map<String, Object>>(SHARE_MEDIA.class);
	private static final List<SocializeEntity> sharedEntities = new ArrayList<SocializeEntity>();

	/**
	 * Test-facing, and the only way to sign in: makes uid the account signed in on the platform,
	 * with the profile getPlatformInfo gives (the keys the app reads, e.g. "uid",
	 * "screen_name", ...; the map is copied). A null uid signs the platform out.
	 */
	public static void setSignedInAccount(SHARE_MEDIA platform, String uid, Map<String, Object> profile) {
		synchronized (accountUids) {
			if (uid == null) {
				accountUids.remove(platform);
				accountProfiles.remove(platform);
			} else {
				accountUids.put(platform, uid);
				accountProfiles.put(platform, profile == null ? new HashMap<String, Object>()
						: new HashMap<String, Object>(profile));
			}
		}
	}

	/** Test-facing: every share posted so far, oldest first. */
	public static List<SocializeEntity> getSharedEntities() {
		synchronized (sharedEntities) {
			return Collections.unmodifiableList(new ArrayList<SocializeEntity>(sharedEntities));
		}
	}

	private final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, BaseShareContent> shareMedia = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
	private String shareContent;

	public SocializeConfig getConfig() {
		return config;
	}

	/** Text for platforms that have no content of their own (setShareMedia). */
	public void setShareContent(String content) {
		shareContent = content;
	}

	/** Picture for platforms that have no content of their own: not kept. */
	public void setShareImage(UMImage image) {
	}

	/** Content for the platform it is made for, replacing the one set before. */
	public void setShareMedia(BaseShareContent media) {
		shareMedia.put(media.getTargetPlatform(), media);
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		final Bundle value = new Bundle();
		synchronized (accountUids) {
			String uid = accountUids.get(platform);
			if (uid != null) {
				value.putString("uid", uid);
			}
		}
		onMainLooper(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		final Map<String, Object> info;
		synchronized (accountUids) {
			Map<String, Object> profile = accountProfiles.get(platform);
			info = profile == null ? null : new HashMap<String, Object>(profile);
		}
		onMainLooper(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(info == null ? STATUS_NOT_AUTHORIZED : STATUS_OK, info);
			}
		});
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		BaseShareContent media = shareMedia.get(platform);
		final SocializeEntity entity = new SocializeEntity(media != null ? media.getShareContent() : shareContent);
		synchronized (sharedEntities) {
			sharedEntities.add(entity);
		}
		onMainLooper(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, STATUS_OK, entity);
			}
		});
	}

	/** Posted afresh each time: the main looper is looked up when the call is made. */
	private static void onMainLooper(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
