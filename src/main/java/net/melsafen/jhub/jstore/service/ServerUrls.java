/*
 * Builds server endpoint URLs from two base addresses, host and resource, held in static fields.
 * loadHostUrl and loadResUrl copy them from preferences, falling back to built-in defaults, and
 * must run before any builder because the fields start null. setHostUrl and setResUrl only write
 * preferences, so a new base takes effect at the next load. Builders append paths with no leading
 * slash, so a base must end in '/'.
 */
package net.melsafen.jhub.jstore.service;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;

public class ServerUrls {

	private static String hostUrl;
	private static String resUrl;

	public static String getHostUrl() {
		return hostUrl;
	}
	
	public static String getResUrl() {
		return resUrl;
	}

	/**
	 * Replaces the first occurrence of "https" anywhere in the host base with "http"; movieDashUrl
	 * builds on this.
	 */
	public static String getHttpHostUrl() {
		return getHostUrl().replaceFirst("https", "http");
	}

	public static String coverUrl(String market, Long id) {
		return getResUrl() + "ws/resource/cover/" + market + "/" + id;
	}

	public static String musicPreviewUrl(long id, long layeringId) {
		return getResUrl() + "ws/resource/music/preview/" + id + "/" + layeringId;
	}

	public static String movieDashUrl(Long assetKey, String mode) {
		return getHttpHostUrl() + "ws/dl/movie/" + mode + "/" + assetKey + ".mpd";
	}

	public static String storeContentUrl(String marketId, String type, long typeId, int storeType, Long unitId) {
		return getResUrl() + "ws/resource/sc/" + marketId + "/" + type + "/" + typeId + "/" + storeType + "/" + unitId;
	}

	public static String categoryUrl(long id) {
		return getResUrl() + "ws/resource/category/" + JHubApp.me.getResources().getString(R.string.marketId) + "/" + id;
	}

	public static String avatarUrl(long avatarId) {
		return getResUrl() + "ws/resource/avatar/" + avatarId;
	}

	public static String assetUrl(long avatarId) {
		return getResUrl() + "ws/resource/asset/" + avatarId;
	}

	public static String adImageUrl(long id) {
		return getResUrl() + "ws/resource/adv/image/" + id;
	}

	/**
	 * Uses a fixed socket base instead of the stored host, followed by this app's package name and
	 * version code.
	 */
	public static String getWebSocketUrl() {
		return "ws://cm.appstore.example:6080/cloud/jcm/" + JHubApp.me.getPackageName()
				+ "/" + GeneralUtil.getVersionCode(JHubApp.me);
	}

	/**
	 * Each null optional part is left out, so a null episodeId with a quality gives the package id
	 * followed directly by the quality.
	 */
	public static String trailerUrl(String marketId, Long packageId, Long episodeId, String quality) {
		return getResUrl() + "ws/resource/trailer/" + marketId + "/" + packageId
				+ (episodeId != null ? "/" + episodeId : "")
				+ (quality != null ? "/" + quality : "");
	}

	/**
	 * A null or zero versionId drops the last segment: iconUrl("m", 5, 0L) gives the resource base
	 * plus "ws/resource/icon/m/5".
	 */
	public static String iconUrl(String marketId, long appId, Long versionId) {
		return getResUrl() + "ws/resource/icon/" + marketId + "/" + appId + ((versionId == null || versionId == 0) ? "" : ("/" + versionId));
	}

	public static String groupIconUrl(String marketId, long appGroupId, Long versionId) {
		return getResUrl() + "ws/resource/gicon/" + marketId + "/" + appGroupId + ((versionId == null || versionId == 0) ? "" : ("/" + versionId));
	}

	public static String movieCoverUrl(String marketId) {
		return getHostUrl() + "ws/movie/covers/show/" + marketId;
	}

	/**
	 * Priority 0 selects the low banner path and any other value the high one. Only a null
	 * versionId drops the segment, so 0 is kept.
	 */
	public static String bannerUrl(String marketId, long packageId, Long versionId, int priority) {
		return getResUrl() + (priority == 0 ? "ws/resource/banner/low/" + marketId + "/" + packageId + (versionId != null ? "/" + versionId : "") 
				: "ws/resource/banner/high/" + marketId + "/" + packageId + (versionId != null ? "/" + versionId : ""));
	}

	public static String proAvatarUrl(Long avatarId) {
		return getResUrl() + "ws/resource/proAvatar/" + avatarId;
	}
	
	public static String contentDownloadUrl(String marketId, String hash) {
		return getHostUrl() + "ws/dl/content/" + marketId + (hash != null ? "/" + hash : "");
	}
	
	/**
	 * A null url is ignored, leaving the stored value unchanged.
	 */
	public static void setHostUrl(String url) {
		if (url != null) {
			PrefsHelper.putStringPref(JHubApp.me, "PREFS_HOST_HTTPS", url);
		}
	}

	public static void setResUrl(String url) {
		if (url != null) {
			PrefsHelper.putStringPref(JHubApp.me, "PREFS_RES_HTTP", url);
		}
	}

	public static void loadHostUrl() {
		hostUrl = PrefsHelper.getRawString(JHubApp.me, "PREFS_HOST_HTTPS", "https://mobi.appstore.example/");
	}

	public static void loadResUrl() {
		resUrl = PrefsHelper.getRawString(JHubApp.me, "PREFS_RES_HTTP", "http://res.appstore.example/");
	}

}
