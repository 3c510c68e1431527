/*
 * Binds the JhubApi interface to the server's "ws/..." endpoints. Each method copies its arguments
 * into a request model and, in some cases, adds device data through DeviceInfo.fillClientData. It
 * then hands the model, a path, the expected response class and a token-like string to the
 * inherited call method and casts what comes back. getInstance hands out one shared dynamic proxy
 * whose handler, a DnsLookUpInterceptor wrapping a new ApiService, receives every interface call.
 * Apart from that cached proxy the class keeps no state of its own. Every base URL comes from
 * ServerUrls.getHostUrl except in ping, which uses getHttpHostUrl, and getWordPress, which uses
 * the caller's path.
 */
package net.melsafen.jhub.service;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.http.AvatarUpload;
import net.melsafen.jhub.DeviceInfo;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.ReqAccessLevel;
import net.melsafen.jhub.json.ReqAds;
import net.melsafen.jhub.json.ReqBought;
import net.melsafen.jhub.json.ReqCM;
import net.melsafen.jhub.json.ReqCMMessage;
import net.melsafen.jhub.json.ReqCampaign;
import net.melsafen.jhub.json.ReqChange;
import net.melsafen.jhub.json.ReqCollection;
import net.melsafen.jhub.json.ReqComment;
import net.melsafen.jhub.json.ReqComplaint;
import net.melsafen.jhub.json.ReqConfig;
import net.melsafen.jhub.json.ReqConsumePurchase;
import net.melsafen.jhub.json.ReqContent;
import net.melsafen.jhub.json.ReqCoupon;
import net.melsafen.jhub.json.ReqDownload;
import net.melsafen.jhub.json.ReqFactor;
import net.melsafen.jhub.json.ReqFollow;
import net.melsafen.jhub.json.ReqFollowerList;
import net.melsafen.jhub.json.ReqGcm;
import net.melsafen.jhub.json.ReqGeneric;
import net.melsafen.jhub.json.ReqIPG;
import net.melsafen.jhub.json.ReqInApp;
import net.melsafen.jhub.json.ReqList;
import net.melsafen.jhub.json.ReqMembership;
import net.melsafen.jhub.json.ReqMovie;
import net.melsafen.jhub.json.ReqMovieQuality;
import net.melsafen.jhub.json.ReqMtn;
import net.melsafen.jhub.json.ReqNumber;
import net.melsafen.jhub.json.ReqPaging;
import net.melsafen.jhub.json.ReqPermission;
import net.melsafen.jhub.json.ReqProducer;
import net.melsafen.jhub.json.ReqPurchases;
import net.melsafen.jhub.json.ReqRedeem;
import net.melsafen.jhub.json.ReqRequest;
import net.melsafen.jhub.json.ReqReview;
import net.melsafen.jhub.json.ReqSearch;
import net.melsafen.jhub.json.ReqSign;
import net.melsafen.jhub.json.ReqSkuListDetail;
import net.melsafen.jhub.json.ReqSocial;
import net.melsafen.jhub.json.ReqStartPage;
import net.melsafen.jhub.json.ReqUsage;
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
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.dns.DnsLookUpInterceptor;
import net.melsafen.jhub.util.AccountUtil;

/**
 * Each method fills one request model and posts it through call to a "ws/..." path, then casts the
 * result to the expected Son type. The last argument given to call is the caller's token. Some
 * methods pass a parameter with another name there, such as purchase or purchaseToken, and some pass
 * null.
 */
public class ApiService extends JSonService implements JhubApi {

    /**
     * Caches the proxy built by getInstance. It is null until the first call, and nothing in this
     * class sets it back to null, so later calls get the same proxy.
     */
    private static JhubApi instance;

    /**
     * Builds the proxy lazily on first use. It implements only JhubApi, is defined through
     * JhubApi's class loader, and routes each interface call to the invoke method of a
     * DnsLookUpInterceptor holding a fresh ApiService. Code that writes new ApiService() itself
     * gets an object without that handler in front.
     */
    public static JhubApi getInstance() {
        if (instance == null) {
            // The cast is needed because Proxy.newProxyInstance returns Object, and it holds
            // because JhubApi is the one interface the proxy is created with.
            instance = (JhubApi) Proxy.newProxyInstance(JhubApi.class.getClassLoader(),
                    new Class<?>[]{JhubApi.class},
                    new DnsLookUpInterceptor(new ApiService()));
        }
        return instance;
    }

    /**
     * Looks accounts up by phone numbers under the caller's token. The same ReqMembership numbers
     * field carries content-type strings in getMembership.
     */
    @Override
    public SonAccountList getAccounts(String token, List<String> numbers) {
        ReqMembership model = new ReqMembership();

        model.setNumbers(numbers);

        return (SonAccountList) call(ServerUrls.getHostUrl(), "ws/account/searchByNumber", model, SonAccountList.class, token);
    }

    /**
     * Asks for real-time bids with no token. The three lists are sent as given, and device data is
     * added before the request goes out.
     */
    @Override
    public SonBidList getBids(List<String> rtbServices,
                              List<String> rtbStyles, List<Long> adsIds) {
        ReqAds model = new ReqAds();
        model.setRtbServices(rtbServices);
        model.setRtbStyles(rtbStyles);
        model.setAdsIds(adsIds);
        // Any return value of fillClientData is ignored, so the device data reaches the request
        // only through the model passed in, and this must run before call.
        DeviceInfo.fillClientData(model);

        return (SonBidList) call(ServerUrls.getHostUrl(), "ws/ads/fetch/rtb", model, SonBidList.class, null);
    }

    /**
     * Queries one campaign by id, with no token and no device data.
     */
    @Override
    public SonCampaign getCampaign(Long campId) {
        ReqCampaign model = new ReqCampaign();
        model.setCampId(campId);

        return (SonCampaign) call(ServerUrls.getHostUrl(), "ws/campaign/query", model, SonCampaign.class, null);
    }

    @Override
    public SonCloudMessage sendCloudMessage(String token, SonMessageBody body,
                                            String regId) {
        ReqCMMessage model = new ReqCMMessage();
        // The body is serialised to a JSON string with the inherited Gson instance, so the request
        // carries it as one string field rather than as a nested object.
        model.setMessage(getGson().toJson(body));
        model.setRegId(regId);

        return (SonCloudMessage) call(ServerUrls.getHostUrl(), "ws/gcm/sendToChat", model, SonCloudMessage.class, token);
    }

    /**
     * Posts a ReqGcm the caller has already filled to ws/gcm/register. unregisterCloudDevice sends
     * the same kind of model to ws/gcm/update and reads the same response type.
     */
    @Override
    public SonCloudRegister registerCloudDevice(String token, ReqGcm model) {
        return (SonCloudRegister) call(ServerUrls.getHostUrl(), "ws/gcm/register", model, SonCloudRegister.class, token);
    }

    /**
     * Fetches one page of a named screen from ws/start. getComplexScreenByName uses the same path
     * with the page number fixed at 0.
     */
    @Override
    public SonComplexScreen getComplexScreen(Integer pageNumber, String pageName) {
        ReqStartPage model = new ReqStartPage();
        model.setPageName(pageName);
        model.setPageNumber(pageNumber);

        return (SonComplexScreen) call(ServerUrls.getHostUrl(), "ws/start", model, SonComplexScreen.class, null);
    }

    /**
     * Posts to ws/content/patchSize, not ws/content/fetch, with the target version, the installed
     * version and device data. Unlike getContentRevision, it sets no type and no one-time value.
     */
    @Override
    public SonContent getContentById(String token, Long uuid, Long insVersion, Long version) {
        ReqContent model = new ReqContent();

        model.setUuid(uuid);
        model.setVersion(version);
        model.setInsVersion(insVersion);
        DeviceInfo.fillClientData(model);

        return (SonContent) call(ServerUrls.getHostUrl(), "ws/content/patchSize", model, SonContent.class, token);
    }

    /**
     * Fetches a content revision from ws/content/fetch. Besides the uuid and both versions it
     * sends a type and, under the rule below, a one-time value, then adds device data.
     */
    @Override
    public SonContent getContentRevision(String token, Long uuid,
                                         String type, Long version, Long insVersion,
                                         String otp) {

        ReqContent model = new ReqContent();
        model.setUuid(uuid);
        model.setType(type);
        // version and insVersion come in the reverse order of getContentById's parameters.
        model.setVersion(version);
        model.setInsVersion(insVersion);
        // The one-time value is sent only when there is a token. With a null token it is dropped,
        // whatever otp holds.
        model.setOtp(token == null ? null : otp);
        DeviceInfo.fillClientData(model);

        return (SonContent) call(ServerUrls.getHostUrl(), "ws/content/fetch", model, SonContent.class, token);
    }

    /**
     * Saves movie metadata under the caller's token. Several arguments land in fields with other
     * names: introduction becomes shortDesc, category becomes categoryId and coverImage becomes
     * coverFile.
     */
    @Override
    public SonContent submitContent(String token, String title, Long cost,
                                    String introduction, String description, String indexTag,
                                    Long category, Long collectionId, String coverImage) {

        ReqMovie model = new ReqMovie();

        model.setTitle(title);
        model.setShortDesc(introduction);
        model.setDescription(description);
        model.setIndexTag(indexTag);
        model.setCategoryId(category);
        model.setCollectionId(collectionId);
        model.setCoverFile(coverImage);
        // The only market is the value the new model itself reports from getMarketPort, read back
        // before the request is sent. The authors field is set to an empty list instead of being
        // left unset.
        model.setMarkets(Collections.singletonList(model.getMarketPort()));
        model.setAuthors(new ArrayList<>());

        // Pay type and cost are set only for a positive cost. A null, 0 or negative cost leaves
        // both as ReqMovie starts them, while a cost of 5000 sets "PAID" and 5000.
        if (cost != null && cost > 0) {
            model.setPayType("PAID");
            model.setCost(cost);
        }

        return (SonContent) call(ServerUrls.getHostUrl(), "ws/movie/saveMeta", model, SonContent.class, token);
    }

    @Override
    public SonContent searchContents(String token, String packageName,
                                     String contentType, String versionInfo, Integer paymentType) {

        // The arguments land in fields with other names: packageName goes into sku, versionInfo
        // into packageName and paymentType into delayPayment. Only these field names reach the
        // server.
        ReqInApp model = new ReqInApp();
        model.setSku(packageName);
        model.setType(contentType);
        model.setPackageName(versionInfo);
        model.setDelayPayment(paymentType);

        return (SonContent) call(ServerUrls.getHostUrl(), "ws/inApp2/query", model, SonContent.class, token);
    }

    @Override
    public SonContentCollectionList getContentCollections(String token,
                                                          String type) {
        ReqCollection model = new ReqCollection();

        model.setType(type);
        // The request always asks for page 0 with page size 100, and this method gives the caller
        // no way to ask for any other page.
        model.setPageNumber(0);
        model.setPageSize(100);

        return (SonContentCollectionList) call(ServerUrls.getHostUrl(), "ws/collection/list", model, SonContentCollectionList.class, token);
    }

    @Override
    public SonDownload getDownloadInfo(String token,
                                       String typeOfService, String ext, Long uuid, Long correlationVersion,
                                       String activationKey, Long deviceId, Long buildVersion, String locale,
                                       Boolean simulation) {

        // Most arguments land in fields with other names: correlationVersion goes into version,
        // activationKey into preSignature, deviceId into preVersion, buildVersion into preCRC,
        // locale into partName and simulation into countDownload.
        ReqDownload model = new ReqDownload();
        model.setUuid(uuid);
        model.setVersion(correlationVersion);
        model.setPreSignature(activationKey);
        model.setPreVersion(deviceId);
        model.setPreCRC(buildVersion);
        model.setPartName(locale);
        model.setCountDownload(simulation);
        DeviceInfo.fillClientData(model);

        // Both path segments are joined in as given. typeOfService "t1" and ext "e1" give
        // "ws/download/t1/e1", and a null segment becomes the text "null" through string
        // concatenation.
        return (SonDownload) call(ServerUrls.getHostUrl(), "ws/download/" + typeOfService + "/" + ext, model, SonDownload.class, token);
    }

    @Override
    public SonEventAuditList getEventAudits(String token,
                                            Integer pageSize, long pageStartDate, List<String> numbers) {
        // pageStartDate is a primitive long, so unlike pageSize it can't be null and is always
        // sent as a number.
        ReqSocial model = new ReqSocial();

        model.setPageSize(pageSize);
        model.setPageStartDate(pageStartDate);
        model.setNumbers(numbers);
        return (SonEventAuditList) call(ServerUrls.getHostUrl(), "ws/social/main", model, SonEventAuditList.class, token);
    }

    @Override
    public SonFactor getPaymentFactor(String purchase, Long contentUuid,
                                      String contentType, String packageName, String packageVersion,
                                      String purchaseType, Integer subscriptionType) {

        // contentUuid goes into articleId, contentType into type, packageName into sellingPackage,
        // packageVersion into payment, purchaseType into developerPayload and subscriptionType
        // into delayPayment. The purchase argument is what call receives as its token.
        ReqFactor model = new ReqFactor();

        model.setArticleId(contentUuid);
        model.setType(contentType);
        model.setSellingPackage(packageName);
        model.setPayment(packageVersion);
        model.setDeveloperPayload(purchaseType);
        model.setDelayPayment(subscriptionType);
        return (SonFactor) call(ServerUrls.getHostUrl(), "ws/factor/make", model, SonFactor.class, purchase);
    }

    @Override
    public SonFollowList getFollowers(String token,
                                       Long flwgProfileId, Integer pageNumber, Integer pageSize) {

        // getFollowings builds the identical ReqFollowerList from the same three values, so only
        // the path, ws/social/followers here, tells the two apart.
        ReqFollowerList model = new ReqFollowerList();

        model.setPageNumber(pageNumber);
        model.setPageSize(pageSize);
        model.setFlwgProfileId(flwgProfileId);
        return (SonFollowList) call(ServerUrls.getHostUrl(), "ws/social/followers", model, SonFollowList.class, token);
    }

    @Override
    public SonItem getItemById(Long uuid, Long version) {
        // Looks an item up by uuid and version on ws/content/queryType with no token and, unlike
        // getContentById, without device data.
        ReqContent model = new ReqContent();

        model.setUuid(uuid);
        model.setVersion(version);

        return (SonItem) call(ServerUrls.getHostUrl(), "ws/content/queryType", model, SonItem.class, null);
    }

    @Override
    public SonItem renewPurchase(String token, String purchaseToken,
                                 String packageName) {
        // The caller's token goes to call, while purchaseToken and packageName travel inside the
        // model to ws/inApp2/cancelSubscribe.
        ReqInApp model = new ReqInApp();

        model.setPurchaseToken(purchaseToken);
        model.setPackageName(packageName);

        return (SonItem) call(ServerUrls.getHostUrl(), "ws/inApp2/cancelSubscribe", model, SonItem.class, token);
    }

    @Override
    public SonKey getLicenseKey(String typeOfService, String purchaseToken,
                                Long uuid) {

        // Only the uuid and device data go into the model. purchaseToken is not placed in the
        // model but is the token handed to call.
        ReqDownload model = new ReqDownload();
        model.setUuid(uuid);
        DeviceInfo.fillClientData(model);

        // The path shares the "ws/download/" prefix with getDownloadInfo but always ends in "drm".
        // A typeOfService of "t1" gives "ws/download/t1/drm".
        return (SonKey) call(ServerUrls.getHostUrl(), "ws/download/" + typeOfService + "/drm", model, SonKey.class, purchaseToken);
    }

    @Override
    public SonList getPagedContents(long categoryId, String type,
                                    String sort, String pvideo, String payment, String boundry,
                                    String nationality,
                                    Integer pageSize, Integer pageNumber) {

        // Lists contents for a category on ws/list with no token. categoryId is a primitive long
        // and is always sent, while every other filter and both paging values are copied as given.
        ReqList model = new ReqList();
        model.setCatId(categoryId);
        model.setSort(sort);
        model.setPayment(payment);
        model.setBoundry(boundry);
        model.setNationality(nationality);
        model.setType(type);
        model.setPvideo(pvideo);

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/list", model, SonList.class, null);
    }

    @Override
    public SonList getRequests(String token, Integer pageSize,
                                Integer pageNumber) {

        // Declared as ReqPaging but built as ReqRequest. It hits the same endpoint as
        // getProfileRequests, without a profile id.
        ReqPaging model = new ReqRequest();

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/request/requestsOf", model, SonList.class, token);
    }

    @Override
    public SonList getListByIds(List<String> uuids) {
        // Fetches several contents at once by uuids given as strings, whereas the single-item
        // methods take Long uuids. No token is used.
        ReqContent model = new ReqContent();
        model.setUuids(uuids);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/content/query", model, SonList.class,
                null);
    }

    @Override
    public SonPaymentMethods getPaymentMethods(String purchaseToken, Long factor) {
        // The factor goes into articleId, the field getPaymentFactor fills from contentUuid, and
        // purchaseToken is what call receives as its token.
        ReqFactor model = new ReqFactor();

        model.setArticleId(factor);

        return (SonPaymentMethods) call(ServerUrls.getHostUrl(), "ws/factor/paymentMethods", model, SonPaymentMethods.class, purchaseToken);
    }

    @Override
    public SonPermissionList getPermissions(String token) {
        // Apart from the token, the only value sent is the fixed resource string.
        // getPermissionList uses a different resource on the same path.
        ReqPermission model = new ReqPermission();
        model.setResource("net.melsafen.seller.login");

        return (SonPermissionList) call(ServerUrls.getHostUrl(), "ws/account/permissions", model, SonPermissionList.class, token);
    }

    @Override
    public SonProducerList getProducers(String searchStr, String sort,
                                        Integer pageSize, Integer pageNumber) {

        // ReqProducer is shared with getProductsByCategory and getProductsByItem, each filling a
        // different subset of its fields. This one sends a search string, a sort and paging, with
        // no token.
        ReqProducer model = new ReqProducer();
        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);
        model.setSearchStr(searchStr);
        model.setSort(sort);

        return (SonProducerList) call(ServerUrls.getHostUrl(), "ws/producer/list", model, SonProducerList.class,
                null);
    }

    @Override
    public SonProducts getProductsByCategory(
            Long collectionId, String type, Integer pageSize,
            Integer pageNumber) {
        // Pages through the products of one collection on ws/producer/products. It sets no
        // producer id, which is what separates it from getProductsByItem.
        ReqProducer model = new ReqProducer();

        model.setCollectionId(collectionId);
        model.setType(type);
        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonProducts) call(ServerUrls.getHostUrl(), "ws/producer/products", model, SonProducts.class, null);
    }

    @Override
    public SonPurchaseList getPurchases(String token, String skuType,
                                        String packageName, String continuationToken) {
        // Paging here is driven by continuationToken rather than by page numbers, and the value is
        // sent as given, null included.
        ReqPurchases model = new ReqPurchases();
        model.setType(skuType);
        model.setPackageName(packageName);
        model.setContinuationToken(continuationToken);

        return (SonPurchaseList) call(ServerUrls.getHostUrl(), "ws/inApp2/purchases", model, SonPurchaseList.class, token);
    }

    @Override
    public SonReview getReview(Long uuid, Long templateId, String token) {
        // The token comes last in this method's parameters rather than first. The latest review
        // for a uuid and template is read from ws/review/last.
        ReqReview model = new ReqReview();

        model.setUuid(uuid);
        model.setTemplateId(templateId);

        return (SonReview) call(ServerUrls.getHostUrl(), "ws/review/last", model, SonReview.class, token);
    }

    @Override
    public SonReviewList getReviews(Long uuid, String order,
                                    Integer pageSize,
                                    Integer pageNumber, String token) {

        // Sets the same four ReqComment fields as getReviewsByUser. This one posts to
        // ws/review/list and the other to ws/comment/list.
        ReqComment model = new ReqComment();
        model.setUuid(uuid);
        model.setPageSize(pageSize);
        model.setOrder(order);
        model.setPageNumber(pageNumber);

        return (SonReviewList) call(ServerUrls.getHostUrl(), "ws/review/list", model, SonReviewList.class, token);
    }

    @Override
    public SonSign login(String cellPhoneNo, String password, String userName, String email, String gcmRegId) {
        // Signs in without a token. The credentials, the cloud registration id and the campaign id
        // read from JHubApp.campaignId at the moment of the call go into one ReqSign, and device
        // data follows.
        ReqSign req = new ReqSign();
        req.setCellPhoneNo(cellPhoneNo);
        req.setPassword(password);
        req.setUserName(userName);
        req.setEmail(email);
        req.setGcmRegId(gcmRegId);
        req.setCampaignId(JHubApp.campaignId);

        DeviceInfo.fillClientData(req);

        return (SonSign) call(ServerUrls.getHostUrl(), "ws/account/sign", req, SonSign.class, null);
    }

    @Override
    public SonSuccess ping() {
        ReqNumber model = new ReqNumber();
        // Sends only the current time in milliseconds, so each ping carries a fresh value.
        model.setTime(System.currentTimeMillis());

        return (SonSuccess) call(ServerUrls.getHttpHostUrl(), "ws/account/msisdn", model, SonSuccess.class, null);
    }

    @Override
    public SonSuccess setSetting(Long cmId, String token) {
        // Posts a single id as a list to ws/gcm/complaint. updateMembers sends a whole list of ids
        // together with a registration id to ws/gcm/ack.
        ReqCM model = new ReqCM();

        // Wraps the single id in a one-element list. A null cmId gives a list that holds one null.
        List<Long> cmIds = new ArrayList<Long>();
        cmIds.add(cmId);
        model.setCmIds(cmIds);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/gcm/complaint", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess setSettingValue(Long commentId, String token, Integer rank) {
        // Posts a comment id and a rank to ws/comment/thumb. The rank is taken here as an Integer,
        // unlike postAnswer, which parses it from a string.
        ReqComment model = new ReqComment();

        model.setCommentId(commentId);
        model.setRank(rank);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/comment/thumb", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess setSettingText(Long id, String packageName, String deviceId) {

        // Reports an ad click on ws/ads/click using ReqAds, the model getBids also uses. The id,
        // package name and device id are set by hand rather than through fillClientData.
        ReqAds model = new ReqAds();
        // No token is passed.
        model.setId(id);
        model.setPackageName(packageName);
        model.setDeviceId(deviceId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/ads/click", model, SonSuccess.class, null);
    }

    @Override
    public SonSuccess updateContentSettings(Long uuid, String token, String comment,
                                            Long templateId, Integer mark1, Integer mark2,
                                            Integer mark3, Integer mark4, Integer mark5,
                                            Integer mark6, List<String> pros,
                                            List<String> cons) {

        // Each of the comment, the template, the six marks and the pros and cons lists is copied
        // into ReqReview with no check or default in this method, then posted to ws/review/submit.
        ReqReview model = new ReqReview();

        model.setUuid(uuid);
        model.setComment(comment);
        model.setTemplateId(templateId);

        model.setMark1(mark1);
        model.setMark2(mark2);
        model.setMark3(mark3);
        model.setMark4(mark4);
        model.setMark5(mark5);
        model.setMark6(mark6);

        model.setPros(pros);
        model.setCons(cons);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/review/submit", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess postAnswer(Long uuid, String token, String comment,
                                     String rank, Long commentId) {
        ReqComment model = new ReqComment();

        model.setUuid(uuid);
        model.setComment(comment);
        // The rank string is parsed with Integer.valueOf, so "4" becomes 4. A null, empty or
        // non-numeric rank throws NumberFormatException before any request is made.
        model.setRank(Integer.valueOf(rank));
        model.setCommentId(commentId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/comment/submit", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess uploadVideoFile(String token, AvatarUpload file) {

        // The single file is wrapped in a list because the upload form of call takes a list. A
        // null file still gives a list of size one holding null.
        List<AvatarUpload> list = new ArrayList<AvatarUpload>();
        list.add(file);

        ReqGeneric model = new ReqGeneric();
        // The ReqGeneric gets no fields set here. The file list is the extra argument that selects
        // the six-argument upload form of call, which uploadImage also uses.
        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/tmp/upload", model, SonSuccess.class, list, token);
    }

    @Override
    public SonSuccess updateCount(String packageName, Integer versionCode,
                                  String action, String gcmId) {
        // Reports a package change to ws/content/change with no token and no device data.
        ReqChange model = new ReqChange();
        model.setPackageName(packageName);
        model.setVersionCode(versionCode);
        model.setAction(action);
        model.setGcmId(gcmId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/content/change", model, SonSuccess.class, null);
    }

    @Override
    public SonSuccess updateRating(String token, Long flwId, int answer) {
        // answer is a primitive int, so it is always sent as a number, unlike the boxed Integer
        // values elsewhere.
        ReqFollow model = new ReqFollow();
        model.setFlwId(flwId);
        model.setAnswer(answer);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/social/answer", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess updateProgress(String token, Long uuid,
                                     Integer duration) {
        // Reports usage for one uuid with the given duration to ws/usage/submit.
        ReqUsage model = new ReqUsage();
        model.setUuid(uuid);
        model.setDuration(duration);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/usage/submit", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess updateLink(String purchase, Long uuid, Long articleId,
                                 String packageName) {

        // packageName goes into type, articleId into factorId and uuid into walletTypeId.
        // updateState and deleteMember set the same type and factorId fields but no wallet, and
        // post to their own payment paths.
        ReqFactor model = new ReqFactor();

        model.setType(packageName);
        model.setFactorId(articleId);
        model.setWalletTypeId(uuid);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/factor/payByCredit", model, SonSuccess.class, purchase);
    }

    @Override
    public SonSuccess updateState(String purchase, Long articleId,
                                  String packageName) {

        // The model holds only type and factorId, and the path is ws/factor/payByDaric. purchase
        // is the token given to call.
        ReqFactor model = new ReqFactor();

        model.setType(packageName);
        model.setFactorId(articleId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/factor/payByDaric", model, SonSuccess.class, purchase);
    }

    @Override
    public SonSuccess updateOwner(String token, Long uuid, String type,
                                  Long version) {

        // Posts a complaint about a content item to ws/content/complaint. redeemCode uses the same
        // ReqComplaint type for ws/comment/complaint.
        ReqComplaint model = new ReqComplaint();

        model.setUuid(uuid);
        model.setType(type);
        // The Long version is narrowed with intValue, which keeps only the low 32 bits. 7L stays
        // 7, but 4294967297L becomes 1. A null version stays null.
        model.setVersion(version != null ? Integer.valueOf(version.intValue()) : null);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/content/complaint", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess submitVideo(String token, Long uuid, String videoFile,
                                      String videoFormat, List<ReqMovieQuality> qualities) {

        // The uuid goes into movieId here, while deleteClip fills movieUUID. The qualities list is
        // sent as given to ws/movie/save.
        ReqMovie model = new ReqMovie();

        model.setMovieId(uuid);
        model.setVideoFile(videoFile);
        model.setVideoFormat(videoFormat);
        model.setQualities(qualities);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/movie/save", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess updateMembers(String token, String regId, List<Long> cmIds) {
        // Acknowledges a list of ids together with a registration id on ws/gcm/ack.
        ReqCM model = new ReqCM();
        model.setRegId(regId);
        model.setCmIds(cmIds);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/gcm/ack", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess setAccessLevel(String token, ReqAccessLevel model) {
        // setAccessLevel, changeUsername and updateProfile each send a model the caller has built,
        // with nothing added here.
        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/updatePrivacy", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess changeUsername(String token, ReqSign model) {
        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/changeUserName", model, SonSuccess.class, token);
    }

    @Override
    public SonAccountList getAccountPage(String token, String sort,
                                         Integer pageSize, Integer pageNumber) {
        // Reuses ReqList, the model of getPagedContents, filling only the sort and paging fields,
        // and posts to ws/account/list.
        ReqList model = new ReqList();

        model.setSort(sort);
        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonAccountList) call(ServerUrls.getHostUrl(), "ws/account/list", model, SonAccountList.class, token);
    }

    @Override
    public SonCloudRegister unregisterCloudDevice(String token, ReqGcm model) {
        return (SonCloudRegister) call(ServerUrls.getHostUrl(), "ws/gcm/update", model, SonCloudRegister.class, token);
    }

    @Override
    public SonContent getContentPage(String purchaseToken, Long uuid, Integer subscriptionType) {
        // subscriptionType goes into delayPayment, device data is added, and purchaseToken is the
        // token given to call. The path is ws/content/buyInfo.
        ReqContent model = new ReqContent();

        model.setUuid(uuid);
        model.setDelayPayment(subscriptionType);
        DeviceInfo.fillClientData(model);

        return (SonContent) call(ServerUrls.getHostUrl(), "ws/content/buyInfo", model, SonContent.class, purchaseToken);
    }

    @Override
    public SonContentCollection createCollection(String token, String type, String label) {

        ReqCollection model = new ReqCollection();
        model.setTitle(label);
        // label becomes the title, and nationality is always the constant "IRAN". The type is the
        // only other field set.
        model.setNationality("IRAN");
        model.setType(type);

        return (SonContentCollection) call(ServerUrls.getHostUrl(), "ws/collection/save", model, SonContentCollection.class,
                token);
    }


    @Override
    public SonCoupon getCoupon(String token, String couponCode) {

        // The coupon code goes into the number field for ws/coupon/query. deleteSetting sends the
        // same field to ws/coupon/consume.
        ReqCoupon model = new ReqCoupon();
        model.setNumber(couponCode);

        return (SonCoupon) call(ServerUrls.getHostUrl(), "ws/coupon/query", model, SonCoupon.class, token);
    }

    @Override
    public SonIPG getIpg(Long paymentId, String purchaseType) {

        // The model carries only paymentId. purchaseType is what call receives as its token.
        ReqIPG model = new ReqIPG();
        model.setPaymentId(paymentId);

        return (SonIPG) call(ServerUrls.getHostUrl(), "ws/factor/ipgParams", model, SonIPG.class, purchaseType);
    }

    @Override
    public SonList getProfileRequests(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber) {

        // Built directly as ReqRequest so that flwgProfileId can be set. It posts to the same path
        // as getRequests.
        ReqRequest model = new ReqRequest();
        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);
        model.setFlwgProfileId(flwgProfileId);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/request/requestsOf", model, SonList.class, token);
    }

    @Override
    public SonList getUpdates(List<SonUpdateQuery> packages) {
        // Sends the list of package queries together with device data to ws/content/update, with
        // no token.
        ReqContent model = new ReqContent();
        model.setPackages(packages);
        DeviceInfo.fillClientData(model);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/content/update", model, SonList.class, null);
    }

    @Override
    public SonPaymentList getPaymentList(String token, Integer pageSize, Integer pageNumber) {
        // Reads paged payments from ws/bought/payments. Only the paging fields are set.
        ReqBought model = new ReqBought();

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonPaymentList) call(ServerUrls.getHostUrl(), "ws/bought/payments", model, SonPaymentList.class, token);
    }

    @Override
    public SonProducts getProductsByItem(Long producerId, Long collectionId, String type) {

        // Differs from getProductsByCategory by setting a producer id and by posting to
        // ws/producer/collections, with no paging.
        ReqProducer model = new ReqProducer();

        model.setType(type);
        model.setCollectionId(collectionId);
        model.setProducerId(producerId);

        return (SonProducts) call(ServerUrls.getHostUrl(), "ws/producer/collections", model, SonProducts.class, null);
    }

    @Override
    public SonReviewList getReviewsByUser(Long uuid, String order, Integer pageSize,
                                          Integer pageNumber, String token) {

        // Same four fields as getReviews, but the request goes to ws/comment/list.
        ReqComment model = new ReqComment();

        model.setUuid(uuid);
        model.setPageSize(pageSize);
        model.setOrder(order);
        model.setPageNumber(pageNumber);

        return (SonReviewList) call(ServerUrls.getHostUrl(), "ws/comment/list", model, SonReviewList.class, token);
    }

    @Override
    public SonSuccess updateDeviceInfo(String token) {
        // Kept ahead of fillClientData, so the reloaded identifiers are in place when the model is
        // filled.
        DeviceInfo.reload();

        // Apart from the device data filled in below, this ReqSign carries nothing.
        ReqSign model = new ReqSign();
        DeviceInfo.fillClientData(model);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/device", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess uploadImage(String token, AvatarUpload file) {

        // Same upload pattern as uploadVideoFile, with the single file in a list, but the target
        // is ws/account/uploadAvatar.
        List<AvatarUpload> list = new ArrayList<AvatarUpload>();
        list.add(file);

        ReqGeneric model = new ReqGeneric();
        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/uploadAvatar", model, SonSuccess.class, list, token);
    }

    @Override
    public SonSuccess unfollow(String token, Long flwId) {

        // Sends flwId to ws/social/unFollow. removeFollower sends the same field to
        // ws/social/breakFollow, while follow uses flwgProfileId instead.
        ReqFollow model = new ReqFollow();
        model.setFlwId(flwId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/social/unFollow", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess removeMember(String token, Long uuid, String comment) {

        // Posts a uuid and comment text to ws/wiki/submit. These are the same two fields
        // deleteContentLink sends to ws/pcomment/store.
        ReqComment model = new ReqComment();

        model.setUuid(uuid);
        model.setComment(comment);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/wiki/submit", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess updateAccount(String token, String firstName,
                                    String lastName,
                                    String email) {

        // Only the first name, last name and email are set. The token decides whose account
        // ws/account/upgrade receives them for.
        ReqSign model = new ReqSign();

        model.setFirstName(firstName);
        model.setLastName(lastName);
        model.setEmail(email);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/upgrade", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess saveConfigs(String token, List<SonConfig> configs) {

        // Writes the config list to ws/account/notify/config/set. getConfigs reads by name from
        // the matching "get" path.
        ReqConfig model = new ReqConfig();
        model.setConfigs(configs);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/notify/config/set", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess updateProfile(String token, ReqSign model) {

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/update", model, SonSuccess.class, token);
    }

    @Override
    public SonVersionList getVersions(Long uuid) {

        // Lists versions for a uuid with device data added and no token.
        ReqContent model = new ReqContent();

        model.setUuid(uuid);
        DeviceInfo.fillClientData(model);

        return (SonVersionList) call(ServerUrls.getHostUrl(), "ws/content/versions", model, SonVersionList.class, null);
    }

    @Override
    public SonAccountList getAccount(String token) {
        // The ReqCM is sent with no fields set, so the token alone decides the result from
        // ws/gcm/listChatMembers.
        ReqCM model = new ReqCM();

        return (SonAccountList) call(ServerUrls.getHostUrl(), "ws/gcm/listChatMembers", model, SonAccountList.class, token);
    }

    @Override
    public SonContent deleteClip(String token, Long movieUuid) {
        ReqMovie model = new ReqMovie();

        // Here the uuid goes into movieUUID, the field submitVideo leaves unset, and the request
        // posts to ws/movie/delete.
        model.setMovieUUID(movieUuid);

        return (SonContent) call(ServerUrls.getHostUrl(), "ws/movie/delete", model, SonContent.class, token);
    }

    @Override
    public SonFollowList getFollowings(String token,
                                          Long flwgProfileId, Integer pageNumber, Integer pageSize) {

        // Mirror of getFollowers that posts the identical model to ws/social/followings.
        ReqFollowerList model = new ReqFollowerList();

        model.setPageNumber(pageNumber);
        model.setPageSize(pageSize);
        model.setFlwgProfileId(flwgProfileId);
        return (SonFollowList) call(ServerUrls.getHostUrl(), "ws/social/followings", model, SonFollowList.class, token);
    }

    @Override
    public SonList getListPage(String purchaseToken, Integer pageSize,
                               Integer pageNumber) {

        ReqBought model = new ReqBought();

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);
        // Shares "ws/bought" with getBoughtItems and getProfileBoughtItems. This variant is the one that sets
        // subs to true.
        model.setSubs(true);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/bought", model, SonList.class, purchaseToken);
    }

    @Override
    public SonList getListByName(String searchStr, String contentType,
                                 Integer pageSize, Integer pageNumber) {

        ReqSearch model = new ReqSearch();
        model.setSearchStr(searchStr);
        // Only "GLOBAL" in exact case clears the content type; any other value is sent as given. A
        // null contentType throws NullPointerException before anything is sent.
        model.setContentType(contentType.equals("GLOBAL") ? null : contentType);
        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/search/text", model, SonList.class, null);
    }

    @Override
    public SonMembership getMembership(String purchaseToken, List<String> contentType) {
        // The contentType list goes into the numbers field that getAccounts fills with phone
        // numbers, and purchaseToken is the token given to call.
        ReqMembership model = new ReqMembership();

        model.setNumbers(contentType);

        return (SonMembership) call(ServerUrls.getHostUrl(), "ws/account/checkMembership", model, SonMembership.class, purchaseToken);
    }

    @Override
    public SonSuccess deleteMember(String purchaseToken, Long uuid, String packageName) {
        // Same type and factorId fields as updateState, but the path is ws/factor/payByMtn, and
        // the uuid argument fills factorId.
        ReqFactor model = new ReqFactor();

        model.setType(packageName);
        model.setFactorId(uuid);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/factor/payByMtn", model, SonSuccess.class, purchaseToken);
    }

    @Override
    public SonSuccess deleteItem(String purchaseToken, String purchaseToken1, String packageName) {
        // Two tokens are in play: purchaseToken1 goes into the model, and purchaseToken is what
        // call receives.
        ReqConsumePurchase model = new ReqConsumePurchase();

        model.setPurchaseToken(purchaseToken1);
        model.setPackageName(packageName);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/inApp2/consumePurchase", model, SonSuccess.class, purchaseToken);
    }

    @Override
    public SonVideo getVideo(String token, String videoFile) {
        ReqMovie model = new ReqMovie();

        model.setVideoFile(videoFile);
        // makeCover is always true, so every check request sent through this method asks for it.
        model.setMakeCover(true);

        return (SonVideo) call(ServerUrls.getHostUrl(), "ws/movie/check/video", model, SonVideo.class, token);
    }

    @Override
    public SonAccessLevel getAccessLevel(String token) {
        // Posts with no model fields to ws/account/query, the same path getSignInfo uses, but
        // reads the answer as SonAccessLevel instead of SonSign.
        ReqGeneric model = new ReqGeneric();

        return (SonAccessLevel) call(ServerUrls.getHostUrl(), "ws/account/query", model, SonAccessLevel.class,
                token);
    }

    @Override
    public SonAccountList searchAccounts(String token, String userName,
                                               Integer pageSize, Integer pageNumber) {
        ReqMembership model = new ReqMembership();

        // The user name goes into the setter named setUseName, the same one getAccountByLogin
        // uses, along with paging for ws/account/search.
        model.setUseName(userName);
        model.setPageNumber(pageNumber);
        model.setPageSize(pageSize);

        return (SonAccountList) call(ServerUrls.getHostUrl(), "ws/account/search", model, SonAccountList.class, token);
    }

    @Override
    public SonReviewList getReviewPage(String token, Integer pageSize,
                                       Integer pageNumber) {
        // Built as ReqComment but held as ReqPaging, so only the paging setters are reached. It
        // shares ws/comment/commentsOf with getReviewPageByUser, which adds a profile id.
        ReqPaging model = new ReqComment();

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonReviewList) call(ServerUrls.getHostUrl(), "ws/comment/commentsOf", model, SonReviewList.class, token);
    }

    @Override
    public SonSuccess follow(String token, Long flwgProfileId) {
        ReqFollow model = new ReqFollow();
        // Following is keyed by flwgProfileId, while unfollow and removeFollower are keyed by
        // flwId.
        model.setFlwgProfileId(flwgProfileId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/social/follow", model, SonSuccess.class, token);
    }

    @Override
    public SonReviewList getReviewPageByUser(String token, Long flwgProfileId,
                                             Integer pageSize, Integer pageNumber) {
        // Adds flwgProfileId to the paging fields of getReviewPage on the same path.
        ReqComment model = new ReqComment();

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);
        model.setFlwgProfileId(flwgProfileId);

        return (SonReviewList) call(ServerUrls.getHostUrl(), "ws/comment/commentsOf", model, SonReviewList.class, token);
    }

    @Override
    public SonSuccess deleteContentLink(String token, Long uuid,
                                        String comment) {
        // Stores a uuid and comment on ws/pcomment/store. getReviewsByContent reads the list back
        // from ws/pcomment/list.
        ReqComment model = new ReqComment();

        model.setUuid(uuid);
        model.setComment(comment);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/pcomment/store", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess deleteSetting(String purchaseToken, String field) {
        // The field value goes into the coupon number and is consumed on ws/coupon/consume, with
        // purchaseToken as the token.
        ReqCoupon model = new ReqCoupon();

        model.setNumber(field);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/coupon/consume", model, SonSuccess.class, purchaseToken);
    }

    @Override
    public SonSkuDetails getSkuDetails(String skuList, String type,
                                       String packageName) {
        ReqSkuListDetail model = new ReqSkuListDetail();

        // The SKU list is a single string here, sent with type and package name and no token.
        model.setSkuList(skuList);
        model.setType(type);
        model.setPackageName(packageName);

        return (SonSkuDetails) call(ServerUrls.getHostUrl(), "ws/inApp2/skuDetails", model, SonSkuDetails.class, null);
    }

    @Override
    public SonAccount getAccountInfo(String mtnNum) {
        ReqMtn model = new ReqMtn();
        // call receives null for its token.
        model.setMtnNum(mtnNum);
        // Device data is added after the number is set.
        DeviceInfo.fillClientData(model);

        return (SonAccount) call(ServerUrls.getHostUrl(), "ws/mtn/regsign", model, SonAccount.class, null);
    }

    @Override
    public SonList getRedeemList(String token, Integer pageSize,
                                 Integer pageNumber) {
        ReqList model = new ReqList();

        // The type is always "CLIP", and the path is ws/movie/list rather than a redeem endpoint.
        model.setType("CLIP");
        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/movie/list", model, SonList.class, token);
    }

    @Override
    public SonList getListByCode(String searchStr, String contentType) {

        // Unlike getListByName, it sends no paging and posts to ws/search/title.
        ReqSearch model = new ReqSearch();
        model.setSearchStr(searchStr);
        // Only "GLOBAL" in exact case clears the content type. A null contentType throws
        // NullPointerException.
        model.setContentType(contentType.equals("GLOBAL") ? null : contentType);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/search/title", model, SonList.class, null);
    }

    @Override
    public SonRedeem getRedeem(String purchaseToken, Long payload) {
        ReqRedeem model = new ReqRedeem();

        // The payload argument fills the model's id for ws/redeem/fetch.
        model.setId(payload);

        return (SonRedeem) call(ServerUrls.getHostUrl(), "ws/redeem/fetch", model, SonRedeem.class, purchaseToken);
    }

    @Override
    public SonReviewList getReviewsByContent(String token, Long contentUuid,
                                             Integer pageSize, Integer pageNumber) {
        ReqComment model = new ReqComment();

        // Reads a paged list for one content item from ws/pcomment/list, with no order field,
        // unlike getReviews.
        model.setUuid(contentUuid);
        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        return (SonReviewList) call(ServerUrls.getHostUrl(), "ws/pcomment/list", model, SonReviewList.class, token);
    }

    @Override
    public SonSuccess redeemCode(String token, Long id, String type) {
        // Sends an id and a type to ws/comment/complaint, while updateOwner uses the same model
        // type for ws/content/complaint.
        ReqComplaint model = new ReqComplaint();
        model.setId(id);
        model.setType(type);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/comment/complaint", model, SonSuccess.class, token);
    }

    @Override
    public SonSign signInByMtnCode(String mtnNum, String username, String mtnCode) {
        ReqMtn model = new ReqMtn();
        // call receives null for its token.
        model.setMtnNum(mtnNum);
        // The user name and code travel with the number, then device data is added before posting
        // to ws/mtn/verifysign.
        model.setUsername(username);
        model.setMtnCode(mtnCode);

        DeviceInfo.fillClientData(model);

        return (SonSign) call(ServerUrls.getHostUrl(), "ws/mtn/verifysign", model, SonSign.class, null);
    }

    @Override
    public SonComplexScreen getComplexScreenByName(String pageName) {
        ReqStartPage model = new ReqStartPage();

        model.setPageName(pageName);
        model.setPageNumber(0);

        return (SonComplexScreen) call(ServerUrls.getHostUrl(), "ws/start", model, SonComplexScreen.class, null);
    }

    @Override
    public SonConfigList getConfigs(String token, String configName) {
        ReqConfig model = new ReqConfig();

        // Reads configs by name, the counterpart to saveConfigs.
        model.setName(configName);

        return (SonConfigList) call(ServerUrls.getHostUrl(), "ws/account/notify/config/get", model, SonConfigList.class, token);
    }

    @Override
    public SonList getBoughtItems(String purchaseToken, Integer pageSize, Integer pageNumber) {

        ReqBought model = new ReqBought();

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);

        // Same endpoint as getListPage and getProfileBoughtItems, but it sets neither subs nor a profile
        // id.
        return (SonList) call(ServerUrls.getHostUrl(), "ws/bought", model, SonList.class, purchaseToken);
    }

    @Override
    public SonList getProfileBoughtItems(String token, Long flwgProfileId,
                                 Integer pageSize, Integer pageNumber) {

        ReqBought model = new ReqBought();

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);
        // Differs from getBoughtItems only by the profile id.
        model.setFlwgProfileId(flwgProfileId);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/bought", model, SonList.class, token);
    }

    @Override
    public SonRedeemList getRedeemHistory(String purchaseToken,
                                          Long walletTypeId) {
        ReqRedeem model = new ReqRedeem();

        // Only walletTypeId is set, and purchaseToken is the token given to call.
        model.setWalletTypeId(walletTypeId);

        return (SonRedeemList) call(ServerUrls.getHostUrl(), "ws/redeem/list", model, SonRedeemList.class, purchaseToken);
    }

    @Override
    public SonSign getSignStatus(String cellPhoneNo) {
        ReqSign model = new ReqSign();
        // call receives null for its token.
        model.setCellPhoneNo(cellPhoneNo);

        return (SonSign) call(ServerUrls.getHostUrl(), "ws/account/reqOTP", model, SonSign.class, null);
    }

    @Override
    public SonAccount getAccountByLogin(String token, String userName) {
        ReqMembership model = new ReqMembership();
        // The user name goes through setUseName, as in searchAccounts, but here one account is
        // read from ws/account/fetch.
        model.setUseName(userName);

        return (SonAccount) call(ServerUrls.getHostUrl(), "ws/account/fetch", model, SonAccount.class, token);
    }

    @Override
    public SonContent getContentLink(String token, Long uuid) {
        ReqContent model = new ReqContent();

        model.setUuid(uuid);
        // Sends the uuid with device data to ws/content/compatible.
        DeviceInfo.fillClientData(model);

        return (SonContent) call(ServerUrls.getHostUrl(), "ws/content/compatible", model, SonContent.class, token);
    }

    @Override
    public SonWikiList getWikiList(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber) {
        ReqComment model = new ReqComment();

        model.setPageSize(pageSize);
        model.setPageNumber(pageNumber);
        // Paged wiki entries for a profile, using ReqComment's paging and flwgProfileId fields.
        model.setFlwgProfileId(flwgProfileId);

        return (SonWikiList) call(ServerUrls.getHostUrl(), "ws/wiki/wikiOf", model, SonWikiList.class, token);
    }

    @Override
    public SonItem getItemByName(String searchStr) {
        ReqSearch model = new ReqSearch();
        // Only the search string is sent, with no token, to ws/search/package, and the result is
        // read as SonItem.
        model.setSearchStr(searchStr);

        return (SonItem) call(ServerUrls.getHostUrl(), "ws/search/package", model, SonItem.class, null);
    }

    @Override
    public SonSign getSignByToken(String token, String mtnCode) {
        ReqMtn model = new ReqMtn();
        // Only the code goes into the model. The caller's token is passed to call for
        // ws/mtn/verify.
        model.setMtnCode(mtnCode);

        return (SonSign) call(ServerUrls.getHostUrl(), "ws/mtn/verify", model, SonSign.class, token);
    }

    @Override
    public SonSuccess removeFollower(String token, Long flwId) {

        ReqFollow model = new ReqFollow();
        model.setFlwId(flwId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/social/breakFollow", model, SonSuccess.class, token);
    }

    @Override
    public SonAccount registerMtn(String token, String mtnNum) {
        ReqMtn model = new ReqMtn();
        // Unlike getAccountInfo, the number goes out with the caller's token and without device
        // data.
        model.setMtnNum(mtnNum);

        return (SonAccount) call(ServerUrls.getHostUrl(), "ws/mtn/register", model, SonAccount.class, token);
    }

    @Override
    public SonList getOwnedContent(String purchaseToken, Long uuid) {
        ReqBought model = new ReqBought();
        // Looks ownership up for one uuid on ws/bought/query, with purchaseToken as the token.
        model.setUuid(uuid);

        return (SonList) call(ServerUrls.getHostUrl(), "ws/bought/query", model, SonList.class, purchaseToken);
    }

    @Override
    public SonWordPress getWordPress(String path) {
        ReqGeneric model = new ReqGeneric();

        // The caller's path replaces the host URL, and "?json=1" takes the endpoint's place. This
        // six-argument form of call gets a null token and a trailing false instead of a file list.
        return (SonWordPress) call(path, "?json=1", model, SonWordPress.class, null, false);
    }

    @Override
    public SonAccount getAccountById(String token, Long flwgProfileId) {
        ReqSocial model = new ReqSocial();
        // Reads one profile header from ws/social/header by flwgProfileId.
        model.setFlwgProfileId(flwgProfileId);

        return (SonAccount) call(ServerUrls.getHostUrl(), "ws/social/header", model, SonAccount.class, token);
    }

    @Override
    public SonCategoryList getCategories(String category) {

        ReqGeneric model = new ReqGeneric();

        // The category path segment is lower-cased, so "Apps" requests "ws/category/apps". A null
        // category throws NullPointerException.
        return (SonCategoryList) call(ServerUrls.getHostUrl(), "ws/category/" + category.toLowerCase(), model, SonCategoryList.class, null);
    }

    @Override
    public SonSuccess setAccountState(String token, String packageName) {
        ReqRequest model = new ReqRequest();
        // Posts a package name to ws/request/submit under the caller's token.
        model.setPackageName(packageName);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/request/submit", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess logout(String token) {
        ReqGeneric model = new ReqGeneric();

        SonSuccess logoutSuccess = (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/signOut", model, SonSuccess.class, token);

        // The cookies are cleared only after call returns normally. If call throws, this line is
        // skipped and the cookies stay. The response is returned whatever it reports.
        AccountUtil.clearSessionCookies();

        return logoutSuccess;
    }

    @Override
    public SonSuccess removeSign(String token, String regId) {
        ReqCM model = new ReqCM();

        // Posts the registration id to ws/gcm/enterChat. changePassword sends the same field to
        // ws/gcm/leaveChat.
        model.setRegId(regId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/gcm/enterChat", model, SonSuccess.class, token);
    }

    @Override
    public SonWiki getWiki(String token, Long uuid) {
        ReqComment model = new ReqComment();
        // Reads one wiki entry by uuid from ws/wiki/fetch.
        model.setUuid(uuid);

        return (SonWiki) call(ServerUrls.getHostUrl(), "ws/wiki/fetch", model, SonWiki.class, token);
    }

    @Override
    public SonCloudMessageList getCloudMessages(String token, String regId) {
        ReqGcm model = new ReqGcm();

        // This ReqGcm carries only the registration id, and the request goes to ws/gcm/fetch.
        model.setRegId(regId);

        return (SonCloudMessageList) call(ServerUrls.getHostUrl(), "ws/gcm/fetch", model, SonCloudMessageList.class, token);
    }

    @Override
    public SonSuccess clearCloudMessages(String token) {
        ReqGeneric model = new ReqGeneric();

        // Sends no model fields, and the path is ws/account/deleteAvatar.
        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/account/deleteAvatar", model, SonSuccess.class, token);
    }

    @Override
    public SonSuccess cancelSubscription(String purchaseToken) {
        ReqGeneric model = new ReqGeneric();

        // Sends no model fields to ws/commercial/query, with purchaseToken as the token.
        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/commercial/query", model, SonSuccess.class, purchaseToken);
    }

    @Override
    public SonSuccess changePassword(String token, String regId) {
        ReqCM model = new ReqCM();

        // Mirror of removeSign: the same single field, posted to ws/gcm/leaveChat.
        model.setRegId(regId);

        return (SonSuccess) call(ServerUrls.getHostUrl(), "ws/gcm/leaveChat", model, SonSuccess.class, token);
    }

    @Override
    public SonPermissionList getPermissionList(String token) {
        ReqPermission model = new ReqPermission();
        // Asks under the resource "net.melsafen.jhub.client.", while getPermissions uses
        // "net.melsafen.seller.login" on the same endpoint.
        model.setResource("net.melsafen.jhub.client.");

        return (SonPermissionList) call(ServerUrls.getHostUrl(), "ws/account/permissions", model, SonPermissionList.class, token);
    }

    @Override
    public SonSign getSignByUser(String token, String userName) {
        ReqSign model = new ReqSign();

        // Only the user name is set, and it is posted to ws/account/switch under the caller's
        // token.
        model.setUserName(userName);

        return (SonSign) call(ServerUrls.getHostUrl(), "ws/account/switch", model, SonSign.class, token);
    }

    @Override
    public SonSign getSignInfo(String token) {

        ReqGeneric model = new ReqGeneric();

        // Same path and empty model as getAccessLevel, but the result is cast to SonSign.
        return (SonSign) call(ServerUrls.getHostUrl(), "ws/account/query", model, SonSign.class, token);
    }

    @Override
    public SonVASList getVasList(String purchaseToken) {

        ReqGeneric model = new ReqGeneric();

        // Sends no model fields, and purchaseToken is what call receives as its token.
        return (SonVASList) call(ServerUrls.getHostUrl(), "ws/vas/list", model, SonVASList.class, purchaseToken);
    }
}
