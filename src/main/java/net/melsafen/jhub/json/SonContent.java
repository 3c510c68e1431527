/*
 * Holds one content record as a mutable set of nullable fields on top of SonSuccess, with a plain
 * getter and setter for each field. Nested objects and lists are stored by reference as given, so
 * getters hand back the same instances a caller or setter put in. Beyond the accessors,
 * containsRelated searches the related list by uuid, and getProducerTitle reads the producer's
 * title without failing when no producer is set. The tracks field holds further SonContent
 * objects, so a record can carry child records of its own type, each with its own tracks.
 */
package net.melsafen.jhub.json;

import java.util.List;

/**
 * No constructor or initializer assigns a field, so every field starts null; callers must check
 * before unboxing any Long, Integer, Float or Boolean value read from here.
 */
public class SonContent extends SonSuccess {

    /**
     * id and uuid are separate Long fields; containsRelated matches related items by uuid, never
     * by id.
     */
    private Long id;
    private Long uuid;
    /**
     * packageName, versionCode and versionName are stored side by side but never compared or
     * combined in this class.
     */
    private String packageName;
    private Long versionCode;
    private String versionName;
    private Long contentCollectionId;
    private String contentCollectionTitle;

    /**
     * The catagory spelling is carried into getCatagoryId, getCatagoryName and their setters,
     * while categoryShowPage uses the other spelling, so renaming either field means renaming its
     * accessors too.
     */
    private Long catagoryId;
    private String catagoryName;

    /**
     * A Boolean rather than boolean, so an unset value stays null instead of defaulting to false.
     */
    private Boolean categoryShowPage;

    private String title;
    private String titleEn;
    private String url;
    private String wikiDescription;
    /**
     * publishDate, expireDate and officialDate are kept as raw Long values; no unit or time zone
     * is applied here.
     */
    private Long publishDate;
    private Long articleId;
    private Long size;
    private String description;
    private String shortDesc;
    /**
     * compatibilityLevel, minGrade, duration and sdkVersion are Integer, the remaining counts and
     * sizes Long, so each getter returns exactly the boxed type declared.
     */
    private Integer compatibilityLevel;
    private String updateDesc;
    private String permissions;
    private Long downloads;
    private Long preCost;
    private Long cost;
    private Long sells;
    private Long rateCount;
    private Long patchSize;
    private Long patchObbSize;
    private Long dataObbSize;

    /**
     * commentList (a SonReviewList) and sonReviewSummary (a SonReviewSummary) are independent
     * fields, and setting one does not fill the other.
     */
    private SonReviewList commentList;
    /**
     * The only Float field; getFrate returns it unchanged, or null if unset.
     */
    private Float frate;
    private Boolean paid;
    private Boolean streamSupport;
    private String dataObb;
    private String patchObb;
    private String shamad;
    private String signature;

    private SonProducer producer;

    /**
     * related is the list containsRelated searches; posts has the same element type but no lookup
     * method uses it.
     */
    private List<SonItem> related;
    private List<SonItem> posts;
    /**
     * relatedRows holds SonAds entries, the same type as the single ads field declared further
     * down.
     */
    private List<SonAds> relatedRows;
    
    /**
     * authors is a list of SonAuthor while author is a single String; both are kept and neither is
     * derived from the other.
     */
    private List<SonAuthor> authors;


    private Boolean sample;
    private Boolean trial;
    private Boolean wikiAble;
    private Boolean wikiProgress;

    private List<SonAccount> wikiWriters;

    private SonAds ads;
    private SonReviewSummary sonReviewSummary;

    /**
     * Elements are SonContent, so a record can nest child records to any depth.
     */
    private List<SonContent> tracks;

    /**
     * renewable and expireDate are stored independently; nothing here checks expireDate against
     * the current time.
     */
    private Boolean renewable;
    private Long expireDate;

    private String type;

    private Integer duration;

    private String author;

    private Long deric;
    
    /**
     * aboutUUID is a Long apart from uuid; nothing in this class links the two.
     */
    private Long aboutUUID;

    private Integer scCount;

    private Long officialDate;

    private List<SonAgeRate> ageRates;

    /**
     * featureMask, cpuMask and gpuMask are Long, giving 64 bits each; no bits are tested in this
     * class.
     */
    private Long featureMask;
    private Long cpuMask;
    private Long gpuMask;
    private Integer minGrade;
    private String language;
    private Boolean descriptionTranslated;

    private Integer tcCount;
    private Integer pvCount;
    private Integer sdkVersion;

    /**
     * Walks related in order and returns the first SonItem whose getUuid() equals the argument, or
     * null when the list is null, empty or has no match; with items of uuids 5, 9, 9, a call with
     * 9 returns the first of the two 9s.
     */
    public SonItem containsRelated(long uuid) {
        if (related != null && related.size() > 0) {
            for (SonItem item : related) {
                if (item.getUuid().equals(uuid)) {
                    return item;
                }
            }
        }
        return null;
    }

    public Long getAboutUUID() {
        return aboutUUID;
    }

    public SonAds getAds() {
        return ads;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes to it show up in this
     * object; the same holds for every list getter here.
     */
    public List<SonAgeRate> getAgeRates() {
        return ageRates;
    }

    public Long getArticleId() {
        return articleId;
    }

    public String getAuthor() {
        return author;
    }

    public List<SonAuthor> getAuthors() {
		return authors;
	}

	public Long getCatagoryId() {
		return catagoryId;
	}

	public String getCatagoryName() {
		return catagoryName;
	}

	/**
	 * Boolean getters return null when unset, and using one directly in an if statement unboxes it
	 * and throws NullPointerException.
	 */
	public Boolean getCategoryShowPage() {
        return categoryShowPage;
    }

	public SonReviewList getCommentList() {
        return commentList;
    }

	public Integer getCompatibilityLevel() {
        return compatibilityLevel;
    }

	public Long getContentCollectionId() {
        return contentCollectionId;
    }

	public String getContentCollectionTitle() {
        return contentCollectionTitle;
    }

	public Long getCost() {
        return cost;
    }

	public Long getCpuMask() {
        return cpuMask;
    }

	public String getDataObb() {
        return dataObb;
    }

	public Long getDataObbSize() {
        return dataObbSize;
    }

	public Long getDeric() {
        return deric;
    }

	public String getDescription() {
        return description;
    }

	public Boolean getDescriptionTranslated() {
        return descriptionTranslated;
    }

	public Long getDownloads() {
        return downloads;
    }

	public Integer getDuration() {
        return duration;
    }

	public Long getExpireDate() {
        return expireDate;
    }

	public Long getFeatureMask() {
        return featureMask;
    }

	/**
	 * Returns the boxed Float as stored, so null must be handled before arithmetic.
	 */
	public Float getFrate() {
        return frate;
    }

	public Long getGpuMask() {
        return gpuMask;
    }

	public Long getId() {
        return id;
    }

	public String getLanguage() {
        return language;
    }

	public Integer getMinGrade() {
        return minGrade;
    }

	public Long getOfficialDate() {
        return officialDate;
    }

	public String getPackageName() {
        return packageName;
    }

	public Boolean getPaid() {
        return paid;
    }

	public String getPatchObb() {
        return patchObb;
    }

	public Long getPatchObbSize() {
        return patchObbSize;
    }

	public Long getPatchSize() {
        return patchSize;
    }

	public String getPermissions() {
        return permissions;
    }

	public List<SonItem> getPosts() {
        return posts;
    }

	public Long getPreCost() {
        return preCost;
    }

	public SonProducer getProducer() {
        return producer;
    }

	/**
	 * Returns null both when producer is unset and when the producer's title is null, so a caller
	 * cannot tell those two cases apart from the result.
	 */
	public String getProducerTitle() {
		return producer == null ? null : producer.getTitle();
	}

	public Long getPublishDate() {
        return publishDate;
    }

	public Integer getPvCount() {
        return pvCount;
    }

	public Long getRateCount() {
        return rateCount;
    }

	public List<SonItem> getRelated() {
        return related;
    }

	public List<SonAds> getRelatedRows() {
        return relatedRows;
    }

	public Boolean getRenewable() {
        return renewable;
    }

	public Boolean getSample() {
        return sample;
    }

	public Integer getScCount() {
        return scCount;
    }

	public Integer getSdkVersion() {
        return sdkVersion;
    }

	public Long getSells() {
        return sells;
    }

	public String getShamad() {
        return shamad;
    }

	public String getShortDesc() {
        return shortDesc;
    }

	public String getSignature() {
        return signature;
    }

	public Long getSize() {
        return size;
    }

	public SonReviewSummary getSonReviewSummary() {
        return sonReviewSummary;
    }

	public Boolean getStreamSupport() {
        return streamSupport;
    }

	public Integer getTcCount() {
        return tcCount;
    }

	public String getTitle() {
        return title;
    }

	public String getTitleEn() {
        return titleEn;
    }

	/**
	 * Each element may carry its own tracks, so a walk over all descendants has to recurse.
	 */
	public List<SonContent> getTracks() {
        return tracks;
    }

	public Boolean getTrial() {
        return trial;
    }

	public String getType() {
        return type;
    }

	public String getUpdateDesc() {
        return updateDesc;
    }

	public String getUrl() {
        return url;
    }

	public Long getUuid() {
        return uuid;
    }

	public Long getVersionCode() {
        return versionCode;
    }

	public String getVersionName() {
        return versionName;
    }

	public Boolean getWikiAble() {
        return wikiAble;
    }

	public String getWikiDescription() {
        return wikiDescription;
    }

	public Boolean getWikiProgress() {
        return wikiProgress;
    }

	public List<SonAccount> getWikiWriters() {
        return wikiWriters;
    }

	public void setAboutUUID(Long aboutUUID) {
        this.aboutUUID = aboutUUID;
    }

	public void setAds(SonAds ads) {
        this.ads = ads;
    }

	public void setAgeRates(List<SonAgeRate> ageRates) {
        this.ageRates = ageRates;
    }

	public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

	public void setAuthor(String author) {
        this.author = author;
    }

	public void setAuthors(List<SonAuthor> authors) {
		this.authors = authors;
	}

	public void setCatagoryId(Long catagoryId) {
		this.catagoryId = catagoryId;
	}

	public void setCatagoryName(String catagoryName) {
		this.catagoryName = catagoryName;
	}

	public void setCategoryShowPage(Boolean categoryShowPage) {
        this.categoryShowPage = categoryShowPage;
    }

	public void setCommentList(SonReviewList commentList) {
        this.commentList = commentList;
    }

	public void setCompatibilityLevel(Integer compatibilityLevel) {
        this.compatibilityLevel = compatibilityLevel;
    }

	public void setContentCollectionId(Long contentCollectionId) {
        this.contentCollectionId = contentCollectionId;
    }

	public void setContentCollectionTitle(String contentCollectionTitle) {
        this.contentCollectionTitle = contentCollectionTitle;
    }

	public void setCost(Long cost) {
        this.cost = cost;
    }

	public void setCpuMask(Long cpuMask) {
        this.cpuMask = cpuMask;
    }

	public void setDataObb(String dataObb) {
        this.dataObb = dataObb;
    }

	public void setDataObbSize(Long dataObbSize) {
        this.dataObbSize = dataObbSize;
    }

	public void setDeric(Long deric) {
        this.deric = deric;
    }

	public void setDescription(String description) {
        this.description = description;
    }

	public void setDescriptionTranslated(Boolean descriptionTranslated) {
        this.descriptionTranslated = descriptionTranslated;
    }

	public void setDownloads(Long downloads) {
        this.downloads = downloads;
    }

	public void setDuration(Integer duration) {
        this.duration = duration;
    }

	public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }

	public void setFeatureMask(Long featureMask) {
        this.featureMask = featureMask;
    }

	public void setFrate(Float frate) {
        this.frate = frate;
    }

	public void setGpuMask(Long gpuMask) {
        this.gpuMask = gpuMask;
    }

	public void setId(Long id) {
        this.id = id;
    }

	public void setLanguage(String language) {
        this.language = language;
    }

	public void setMinGrade(Integer minGrade) {
        this.minGrade = minGrade;
    }

	public void setOfficialDate(Long officialDate) {
        this.officialDate = officialDate;
    }

	public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

	public void setPaid(Boolean paid) {
        this.paid = paid;
    }

	public void setPatchObb(String patchObb) {
        this.patchObb = patchObb;
    }

	public void setPatchObbSize(Long patchObbSize) {
        this.patchObbSize = patchObbSize;
    }

	public void setPatchSize(Long patchSize) {
        this.patchSize = patchSize;
    }

	public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

	public void setPosts(List<SonItem> posts) {
        this.posts = posts;
    }

	public void setPreCost(Long preCost) {
        this.preCost = preCost;
    }

	public void setProducer(SonProducer producer) {
        this.producer = producer;
    }

	public void setPublishDate(Long publishDate) {
        this.publishDate = publishDate;
    }

	public void setPvCount(Integer pvCount) {
        this.pvCount = pvCount;
    }

	public void setRateCount(Long rateCount) {
        this.rateCount = rateCount;
    }

	/**
	 * Replaces the list containsRelated searches; passing null makes that method return null for
	 * any uuid.
	 */
	public void setRelated(List<SonItem> related) {
        this.related = related;
    }

	public void setRelatedRows(List<SonAds> relatedRows) {
        this.relatedRows = relatedRows;
    }

	public void setRenewable(Boolean renewable) {
        this.renewable = renewable;
    }

	public void setSample(Boolean sample) {
        this.sample = sample;
    }

	public void setScCount(Integer scCount) {
        this.scCount = scCount;
    }

	public void setSdkVersion(Integer sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

	public void setSells(Long sells) {
        this.sells = sells;
    }

	public void setShamad(String shamad) {
        this.shamad = shamad;
    }

	public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

	public void setSignature(String signature) {
        this.signature = signature;
    }

	public void setSize(Long size) {
        this.size = size;
    }

	public void setSonReviewSummary(SonReviewSummary sonReviewSummary) {
        this.sonReviewSummary = sonReviewSummary;
    }

	public void setStreamSupport(Boolean streamSupport) {
        this.streamSupport = streamSupport;
    }

	public void setTcCount(Integer tcCount) {
        this.tcCount = tcCount;
    }

	public void setTitle(String title) {
        this.title = title;
    }

	public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

	/**
	 * The list is kept by reference, so later changes the caller makes to it are seen through
	 * getTracks.
	 */
	public void setTracks(List<SonContent> tracks) {
        this.tracks = tracks;
    }

	public void setTrial(Boolean trial) {
        this.trial = trial;
    }

	public void setType(String type) {
        this.type = type;
    }

	public void setUpdateDesc(String updateDesc) {
        this.updateDesc = updateDesc;
    }

	public void setUrl(String url) {
        this.url = url;
    }

	public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

	public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }

	public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

	public void setWikiAble(Boolean wikiAble) {
        this.wikiAble = wikiAble;
    }

	public void setWikiDescription(String wikiDescription) {
        this.wikiDescription = wikiDescription;
    }

	public void setWikiProgress(Boolean wikiProgress) {
        this.wikiProgress = wikiProgress;
    }

	public void setWikiWriters(List<SonAccount> wikiWriters) {
        this.wikiWriters = wikiWriters;
    }
}
