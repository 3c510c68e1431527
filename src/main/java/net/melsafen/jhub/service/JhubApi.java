/*
 * Declares the calls a client makes to the remote service, each returning a typed Son result
 * object or a SonSuccess status. Calls made for a signed-in user take a String token, while others
 * carry none. A few take a whole request model such as ReqGcm or ReqSign instead of loose fields.
 * Paged calls take an Integer page size and page number, but the two appear in different orders
 * across methods, so arguments must be matched by name and not by habit.
 */
package net.melsafen.jhub.service;

import java.util.List;

import app.http.AvatarUpload;

import net.melsafen.jhub.json.ReqAccessLevel;
import net.melsafen.jhub.json.ReqGcm;
import net.melsafen.jhub.json.ReqMovieQuality;
import net.melsafen.jhub.json.ReqSign;
import net.melsafen.jhub.json.SonAccessLevel;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.json.SonBidList;
import net.melsafen.jhub.json.SonCampaign;
import net.melsafen.jhub.json.SonCategoryList;
import net.melsafen.jhub.json.SonCloudMessage;
import net.melsafen.jhub.json.SonCloudMessageList;
import net.melsafen.jhub.json.SonCloudRegister;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonConfig;
import net.melsafen.jhub.json.SonConfigList;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonContentCollectionList;
import net.melsafen.jhub.json.SonCoupon;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonEventAuditList;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.json.SonIPG;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonKey;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonMembership;
import net.melsafen.jhub.json.SonMessageBody;
import net.melsafen.jhub.json.SonPaymentList;
import net.melsafen.jhub.json.SonPaymentMethods;
import net.melsafen.jhub.json.SonPermissionList;
import net.melsafen.jhub.json.SonProducerList;
import net.melsafen.jhub.json.SonProducts;
import net.melsafen.jhub.json.SonPurchaseList;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.json.SonRedeemList;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSkuDetails;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonUpdateQuery;
import net.melsafen.jhub.json.SonVASList;
import net.melsafen.jhub.json.SonVersionList;
import net.melsafen.jhub.json.SonVideo;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.json.SonWikiList;
import net.melsafen.jhub.json.SonWordPress;

/**
 * The token is not always the first parameter. getReview, getReviews, getReviewsByUser, setSetting,
 * setSettingValue, updateContentSettings and postAnswer take it second or later, so check the order
 * before passing arguments.
 */
public interface JhubApi {

    /**
     * numbers is a list of strings. getEventAudits takes a List<String> of the same name, placed
     * after its paging arguments.
     */
    SonAccountList getAccounts(String token, List<String> numbers);

    /**
     * This and the other token-less methods carry no user token: getCampaign, getComplexScreen,
     * getItemById, getPagedContents, getListByIds, getProducers, getProductsByCategory, login, ping,
     * setSettingText, updateCount, getIpg, getUpdates, getProductsByItem, getVersions, getListByName,
     * getAccountInfo, getListByCode, signInByMtnCode, getComplexScreenByName, getSignStatus,
     * getItemByName, getWordPress and getCategories.
     */
    SonBidList getBids(List<String> rtbServices, List<String> rtbStyles, List<Long> adsIds);

    /**
     * campId is a boxed Long, unlike the primitive ids noted elsewhere in this interface, so the
     * compiler accepts a null here.
     */
    SonCampaign getCampaign(Long campId);

    /**
     * regId comes last here, while changePassword, removeSign, getCloudMessages and updateMembers
     * take regId as their second argument.
     */
    SonCloudMessage sendCloudMessage(String token, SonMessageBody body, String regId);

    /**
     * This call and unregisterCloudDevice take the same ReqGcm model and both return
     * SonCloudRegister.
     */
    SonCloudRegister registerCloudDevice(String token, ReqGcm model);

    /**
     * Takes a page number and a page name, while getComplexScreenByName takes the name alone.
     */
    SonComplexScreen getComplexScreen(Integer pageNumber, String pageName);

    /**
     * Both version arguments are Long, and insVersion comes before version here.
     * getContentRevision puts version first, so swapped values still compile.
     */
    SonContent getContentById(String token, Long uuid, Long insVersion, Long version);

    /**
     * Uses the same Long pair as getContentById but in version, insVersion order after a type
     * string, with otp as the last argument.
     */
    SonContent getContentRevision(String token, Long uuid, String type, Long version, Long insVersion,
            String otp);

    /**
     * Takes nine loose fields instead of a model. cost, category and collectionId are Long and the
     * rest are String, so neighbouring String arguments can be swapped without a compile error.
     */
    SonContent submitContent(String token, String title, Long cost, String introduction, String description,
            String indexTag, Long category, Long collectionId, String coverImage);

    /**
     * version is a String here, while getContentById takes a Long and getContentPage an Integer.
     */
    SonContent searchContents(String token, String type, String code, String version, Integer number);

    SonContentCollectionList getContentCollections(String token, String type);

    /**
     * Ten arguments, with same-typed ones next to each other: type and code, uuid and reference,
     * content and number. pause is a String and raw a boxed Boolean.
     */
    SonDownload getDownloadInfo(String token, String type, String code, Long uuid, Long reference,
            String version, Long content, Long number, String pause, Boolean raw);

    /**
     * pageStartDate is a primitive long, so a null cannot be passed for it.
     */
    SonEventAuditList getEventAudits(String token, Integer pageSize, long pageStartDate, List<String> numbers);

    /**
     * ref is a Long and amount an Integer. Provider, promotion and currency are adjacent strings.
     */
    SonFactor getPaymentFactor(String token, Long ref, String type, String provider, String promotion,
            String currency, Integer amount);

    /**
     * Page number comes before page size here, the reverse of getRequests and getProducers.
     * getFollowings uses the same order as this call.
     */
    SonFollowList getFollowers(String token, Long flwgProfileId, Integer pageNumber, Integer pageSize);

    SonItem getItemById(Long uuid, Long version);

    /**
     * Takes code then type, both String, in the same order as deleteItem. redeemCode uses a Long
     * id in that position.
     */
    SonItem renewPurchase(String token, String code, String type);

    /**
     * key is a String and id a Long.
     */
    SonKey getLicenseKey(String token, String key, Long id);

    /**
     * categoryId is a primitive long, so a null cannot be passed for it.
     */
    SonList getPagedContents(long categoryId, String type, String sort, String pvideo, String payment,
            String boundry, String nationality, Integer pageSize, Integer pageNumber);

    /**
     * Page size comes before page number, as in most paged calls here.
     */
    SonList getRequests(String token, Integer pageSize, Integer pageNumber);

    /**
     * The ids are passed as strings, whereas getItemById and getContentById take a Long uuid.
     */
    SonList getListByIds(List<String> uuids);

    SonPaymentMethods getPaymentMethods(String token, Long part);

    SonPermissionList getPermissions(String token);

    /**
     * searchStr and sort are both String and sit next to each other.
     */
    SonProducerList getProducers(String searchStr, String sort, Integer pageSize, Integer pageNumber);

    SonProducts getProductsByCategory(Long collectionId, String type, Integer pageSize, Integer pageNumber);

    SonPurchaseList getPurchases(String token, String state, String type, String content);

    SonReview getReview(Long uuid, Long templateId, String token);

    /**
     * order is a String, and page size comes before page number.
     */
    SonReviewList getReviews(Long uuid, String order, Integer pageSize, Integer pageNumber, String token);

    /**
     * Five String arguments in a row, so a misplaced phone number, user name or email still
     * compiles.
     */
    SonSign login(String cellPhoneNo, String password, String userName, String email, String gcmRegId);

    /**
     * Takes no arguments and returns a SonSuccess.
     */
    SonSuccess ping();

    SonSuccess setSetting(Long cmId, String token);

    /**
     * The rank here is an Integer, while postAnswer takes the rank as text.
     */
    SonSuccess setSettingValue(Long commentId, String token, Integer rank);

    SonSuccess setSettingText(Long id, String packageName, String deviceId);

    /**
     * Six Integer marks in a row, then two string lists. The marks are told apart only by
     * position.
     */
    SonSuccess updateContentSettings(Long uuid, String token, String comment, Long templateId, Integer mark1,
            Integer mark2, Integer mark3, Integer mark4, Integer mark5, Integer mark6,
            List<String> pros, List<String> cons);

    /**
     * commentId comes last here, while setSettingValue takes its comment id first.
     */
    SonSuccess postAnswer(Long uuid, String token, String comment, String rank, Long commentId);

    /**
     * This call and uploadImage both take an AvatarUpload and return SonSuccess.
     */
    SonSuccess uploadVideoFile(String token, AvatarUpload file);

    SonSuccess updateCount(String packageName, Integer versionCode, String action, String gcmId);

    /**
     * answer is a primitive int, so a null cannot be passed for it.
     */
    SonSuccess updateRating(String token, Long flwId, int answer);

    /**
     * duration is a boxed Integer, unlike the primitive int answer of updateRating.
     */
    SonSuccess updateProgress(String token, Long uuid, Integer duration);

    SonSuccess updateLink(String token, Long uuid, Long version, String link);

    SonSuccess updateState(String token, Long uuid, String state);

    SonSuccess updateOwner(String token, Long uuid, String type, Long version);

    /**
     * Takes a list of ReqMovieQuality, and videoFile and videoFormat are adjacent strings.
     */
    SonSuccess submitVideo(String token, Long uuid, String videoFile, String videoFormat,
            List<ReqMovieQuality> qualities);

    /**
     * cmIds is a list of Long, while setSetting takes a single cmId.
     */
    SonSuccess updateMembers(String token, String regId, List<Long> cmIds);

    SonSuccess setAccessLevel(String token, ReqAccessLevel model);

    SonSuccess changeUsername(String token, ReqSign model);

    /**
     * sort comes first, then page size and page number.
     */
    SonAccountList getAccountPage(String token, String sort, Integer pageSize, Integer pageNumber);

    SonCloudRegister unregisterCloudDevice(String token, ReqGcm model);

    /**
     * version is an Integer here but a Long in getContentById.
     */
    SonContent getContentPage(String token, Long uuid, Integer version);

    SonContentCollection createCollection(String token, String type, String label);

    /**
     * code is a String here, while getRedeem and getRedeemHistory take a Long code.
     */
    SonCoupon getCoupon(String token, String code);

    SonIPG getIpg(Long ref, String description);

    SonList getProfileRequests(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber);

    /**
     * Takes a list of SonUpdateQuery objects and no token.
     */
    SonList getUpdates(List<SonUpdateQuery> packages);

    /**
     * The arguments are named page and size, in that order, the reverse of most paged calls here.
     */
    SonPaymentList getPaymentList(String token, Integer page, Integer size);

    SonProducts getProductsByItem(Long producerId, Long collectionId, String type);

    SonReviewList getReviewsByUser(Long uuid, String order, Integer pageSize, Integer pageNumber, String token);

    SonSuccess updateDeviceInfo(String token);

    SonSuccess uploadImage(String token, AvatarUpload file);

    SonSuccess unfollow(String token, Long flwId);

    SonSuccess removeMember(String token, Long uuid, String comment);

    SonSuccess updateAccount(String token, String firstName, String lastName, String email);

    /**
     * Sends a list of SonConfig and gets only a SonSuccess back. getConfigs reads configs by
     * configName.
     */
    SonSuccess saveConfigs(String token, List<SonConfig> configs);

    SonSuccess updateProfile(String token, ReqSign model);

    SonVersionList getVersions(Long uuid);

    /**
     * Returns a SonAccountList for the token, while getAccountInfo, getAccountById and
     * getAccountByLogin each return a single SonAccount.
     */
    SonAccountList getAccount(String token);

    SonContent deleteClip(String token, Long movieUuid);

    SonFollowList getFollowings(String token, Long flwgProfileId, Integer pageNumber, Integer pageSize);

    /**
     * pageNum comes before pageSize, as in getBoughtItems and getProfileBoughtItems.
     */
    SonList getListPage(String token, Integer pageNum, Integer pageSize);

    SonList getListByName(String searchStr, String contentType, Integer pageSize, Integer pageNumber);

    SonMembership getMembership(String token, List<String> codes);

    SonSuccess deleteMember(String token, Long uuid, String reference);

    SonSuccess deleteItem(String token, String code, String type);

    SonVideo getVideo(String token, String videoFile);

    SonAccessLevel getAccessLevel(String token);

    SonAccountList searchAccounts(String token, String userName, Integer pageSize, Integer pageNumber);

    SonReviewList getReviewPage(String token, Integer pageSize, Integer pageNumber);

    SonReviewList getReviewPageByUser(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber);

    SonSkuDetails getSkuDetails(String token, String packageName, String sku);

    SonSuccess follow(String token, Long flwgProfileId);

    SonSuccess deleteContentLink(String token, Long uuid, String comment);

    SonSuccess deleteSetting(String token, String state);

    SonAccount getAccountInfo(String mtnNum);

    SonList getRedeemList(String token, Integer pageSize, Integer pageNumber);

    SonList getListByCode(String searchStr, String contentType);

    SonRedeem getRedeem(String token, Long code);

    SonReviewList getReviewsByContent(String token, Long contentUuid, Integer pageSize, Integer pageNumber);

    /**
     * Three adjacent String arguments: mtnNum, username and mtnCode.
     */
    SonSign signInByMtnCode(String mtnNum, String username, String mtnCode);

    SonSuccess redeemCode(String token, Long id, String type);

    SonComplexScreen getComplexScreenByName(String pageName);

    SonConfigList getConfigs(String token, String configName);

    SonList getBoughtItems(String token, Integer pageNum, Integer pageSize);

    /**
     * ref is a Long and comes before the paging pair.
     */
    SonList getProfileBoughtItems(String token, Long ref, Integer pageNum, Integer pageSize);

    SonRedeemList getRedeemHistory(String token, Long code);

    SonAccount getAccountByLogin(String token, String userName);

    SonContent getContentLink(String token, Long uuid);

    SonSign getSignStatus(String cellPhoneNo);

    SonWikiList getWikiList(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber);

    SonItem getItemByName(String searchStr);

    /**
     * token and mtnCode are both Strings.
     */
    SonSign getSignByToken(String token, String mtnCode);

    SonSuccess removeFollower(String token, Long flwId);

    SonAccount registerMtn(String token, String mtnNum);

    SonList getOwnedContent(String token, Long ref);

    SonWordPress getWordPress(String path);

    SonAccount getAccountById(String token, Long flwgProfileId);

    SonCategoryList getCategories(String category);

    SonSuccess setAccountState(String token, String packageName);

    SonSuccess logout(String token);

    SonSuccess removeSign(String token, String regId);

    SonWiki getWiki(String token, Long uuid);

    SonCloudMessageList getCloudMessages(String token, String regId);

    SonSuccess clearCloudMessages(String token);

    SonSuccess cancelSubscription(String token);

    SonSuccess changePassword(String token, String regId);

    SonPermissionList getPermissionList(String token);

    SonSign getSignByUser(String token, String userName);

    SonSign getSignInfo(String token);

    SonVASList getVasList(String token);
}
