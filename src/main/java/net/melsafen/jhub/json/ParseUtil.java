/*
 * Turns raw response bytes into the app's JSON model objects with Gson, and turns one model back
 * into JSON. Each parse method decodes the bytes through the shared extract helper and builds a
 * new Gson. Single objects are read with a class literal. Lists are read with a Type taken from an
 * anonymous TypeToken subclass, because the element type of a generic List is erased at runtime.
 * The methods share no state except the logger, so they can be called in any order and from any
 * thread.
 */
package net.melsafen.jhub.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
public class ParseUtil {
    /**
     * Used only by extract, to report a failed charset lookup.
     */
    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("ParseUtil");

	/**
	 * Expects a top-level JSON array. The result holds one SonItem per array element.
	 */
	public static List<SonItem> parseToSonitemList(final byte[] content) {
		String string_data = extract(content);
		// The empty anonymous subclass records the full List<SonItem> type for Gson. With
		// List.class alone, Gson would not know the element type and would not build SonItem
		// objects.
		Type listType = new TypeToken<List<SonItem>>() {
		}.getType();
		Gson gson = new Gson();
		List<SonItem> list = gson.fromJson(string_data, listType);
		return list;

	}

	public static List<SonEventAudit> parseToSonEventAuditList(final byte[] content) {
		String string_data = extract(content);
		Type listType = new TypeToken<List<SonEventAudit>>() {
		}.getType();
		Gson gson = new Gson();
		List<SonEventAudit> list = gson.fromJson(string_data, listType);
		return list;
	}

	public static List<SonVersion> parseToSonVersionList(final byte[] content) {
		String string_data = extract(content);
		Type listType = new TypeToken<List<SonVersion>>() {
		}.getType();
		Gson gson = new Gson();
		List<SonVersion> list = gson.fromJson(string_data, listType);
		return list;

	}

	/**
	 * Gives the same result as parseToSonSignIn: both bind the decoded text to SonSign.
	 */
	public static SonSign parseToSonSignup(final byte[] content) {
		String string_data = extract(content);
		Gson gson = new Gson();
		SonSign son = gson.fromJson(string_data, SonSign.class);
		return son;
	}

	public static SonAccount parseToSonAccount(final byte[] content) {
		String string_data = extract(content);
		Gson gson = new Gson();
		SonAccount son = gson.fromJson(string_data, SonAccount.class);
		return son;
	}

	public static List<SonAccount> parseToSonAccountList(final byte[] content) {
		String string_data=extract(content);
		Type listType = new TypeToken<List<SonAccount>>(){}.getType();
		Gson gson = new Gson();
		List<SonAccount> list = gson.fromJson(string_data, listType);
		return list;
	}

	/**
	 * Despite the name, this reads a single JSON object into a SonPurchaseList, not a top-level
	 * array.
	 */
	public static SonPurchaseList parseToSonPurchaseList(final byte[] content) {
		String string_data=extract(content);
		Gson gson = new Gson();
		SonPurchaseList son = gson.fromJson(string_data, SonPurchaseList.class);
		return son;
	}

	public static SonCoupon parseToSonCoupon(final byte[] content) {
		String string_data=extract(content);
		Gson gson = new Gson();
		SonCoupon list = gson.fromJson(string_data, SonCoupon.class);
		return list;
	}
	
	public static SonList parseToSonlist(final byte[] content){
		String string_data=extract(content);
		Gson gson = new Gson();
		SonList son = gson.fromJson(string_data, SonList.class);
		return son;
	}

	public static List<SonAds> parseToSonAdsList(byte[] content) {
		String string_data=extract(content);
		Type listType = new TypeToken<List<SonAds>>(){}.getType();
		Gson gson = new Gson();
		List<SonAds> list = gson.fromJson(string_data, listType);
		return list;
	}

	public static List<SonFollow> parseToSonFollowList(byte[] content) {
		String string_data=extract(content);
		Type listType = new TypeToken<List<SonFollow>>(){}.getType();
		Gson gson = new Gson();
		List<SonFollow> list = gson.fromJson(string_data, listType);
		return list;
	}



    /**
     * Decodes the bytes as UTF-8. A null array throws NullPointerException from the String
     * constructor instead of reaching the catch.
     */
    private static String extract(final byte[] content) {
        // Stays empty if the charset name is rejected. Gson's fromJson returns null for empty
        // input, so every parse method then returns null instead of throwing.
        String string_data = "";
        try {
            string_data = new String(content, "UTF8");
        } catch (UnsupportedEncodingException e) {
            logger.error("extract", e);
        }
        return string_data;
    }

	public static List<SonCategory> parseToSonCategoryList(byte[] content) {
		String string_data=extract(content);
		Type listType = new TypeToken<List<SonCategory>>(){}.getType();
		Gson gson = new Gson();
		List<SonCategory> list = gson.fromJson(string_data, listType);		
		return list;
	}

    public static SonRecovery parseToSonRecovery(byte[] content) {
        String string_data = extract(content);
        Gson gson = new Gson();
        SonRecovery list = gson.fromJson(string_data, SonRecovery.class);
        return list;
    }

    /**
     * Reads a JSON object into SonCommentList (summary plus comments). parseToSonComments below
     * reads a bare JSON array instead.
     */
    public static SonCommentList parseToSonCommentList(byte[] content) {
        String string_data = extract(content);
        Gson gson = new Gson();
		SonCommentList comments = gson.fromJson(string_data, SonCommentList.class);
        return comments;
    }

	public static List<SonComment> parseToSonComments(byte[] content) {
		String string_data = extract(content);
		Type listType = new TypeToken<List<SonComment>>(){}.getType();
		Gson gson = new Gson();
		List<SonComment> list = gson.fromJson(string_data, listType);
		return list;
	}

	public static List<SonWiki> parseToSonWikiList(byte[] content){
		String string_data = extract(content);
		Type listType = new TypeToken<List<SonWiki>>(){}.getType();
		Gson gson = new Gson();
		List<SonWiki> list = gson.fromJson(string_data, listType);
		return list;
	}
	public static SonComplexScreen parseToSonComplexScreen(byte[] content) {
		String string_data=extract(content);
		Gson gson = new Gson();
		SonComplexScreen son = gson.fromJson(string_data, SonComplexScreen.class);		
		return son;
	}
	public static SonWiki parseToSonWiki(byte[] content) {
		String string_data=extract(content);
		Gson gson = new Gson();
		SonWiki son = gson.fromJson(string_data, SonWiki.class);		
		return son;
	}

	public static SonSuccess parseToSonSuccess(byte[] content) {
		String string_data=extract(content);
		Gson gson = new Gson();
		SonSuccess son = gson.fromJson(string_data, SonSuccess.class);		
		return son;
	}

	public static SonContent parseToSonContent(byte[] content) {
		String string_data=extract(content);
		Gson gson = new Gson();
		SonContent son = gson.fromJson(string_data, SonContent.class);		
		return son;
	}

	public static SonProducts parseToSonProducts(byte[] content) {
            String string_data=extract(content);
            Gson gson = new Gson();
            SonProducts son = gson.fromJson(string_data, SonProducts.class);		
            return son;		
	}


	

	
	public static SonSuggestion parseToSonSuggestion(byte[] content) {
		String string_data=extract(content);
		Gson gson = new Gson();
		SonSuggestion son = gson.fromJson(string_data, SonSuggestion.class);
		return son;
	}
	public static SonSign parseToSonSignIn(byte[] content) {
		String string_data=extract(content);
		Gson gson = new Gson();
		SonSign son = gson.fromJson(string_data, SonSign.class);
		return son;
	}

	/**
	 * The Type names List, but the method returns ArrayList. This works because Gson builds an
	 * ArrayList for a List target, and the cast is checked at this assignment.
	 */
	public static ArrayList<SonSuggestion> parseToSonSuggestionList(byte[] content){
		Type listType = new TypeToken<List<SonSuggestion>>(){}.getType();
		String string_data=extract(content);
		ArrayList<SonSuggestion> suggestionList = new Gson().fromJson(string_data, listType);
		return suggestionList;
	}

	public static ArrayList<SonContent> parseToSonContentList(byte[] content){
		Type listType = new TypeToken<List<SonContent>>(){}.getType();
		String string_data=extract(content);
		ArrayList<SonContent> contentList = new Gson().fromJson(string_data, listType);
		return contentList;
	}

	public static SonItem parseToSonItem(byte[] content) {
		String string_data = extract(content);
		Gson gson = new Gson();
		SonItem data = gson.fromJson(string_data, SonItem.class);
		return data;
	}
	/**
	 * Goes the other way, serialising a SonGcmData with Gson's default settings.
	 */
	public static String toJsonString(SonGcmData data){
		Gson gson = new Gson();
		return  gson.toJson(data);
	}

}
