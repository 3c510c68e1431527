/*
 * Sends signed POST requests and turns each JSON reply into an instance of a caller-chosen
 * SonSuccess subclass. The call overloads go through callService, fetchBytes and sendRequest, in
 * that order. Along the way the parameters become a JSON "param" part and optional files become
 * file parts. Param, ticket and a random stan are then signed with the RSA private key from native
 * code. Transport failures, unparseable replies and failed response-signature checks come back as
 * error codes on the returned object instead of as exceptions. The Gson instance and the date
 * format are shared statics built on first use, and loadPublicKeyPref must run before a verified
 * call, because the public key is decoded from the value it loads.
 */
package net.melsafen.jhub.service;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import lib.core.crypto.provider.asymmetric.rsa.digest.Signatures;
import app.http.Cancellable;
import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.AvatarUpload;
import app.http.HttpRequest;
import app.http.JsonConnection;
import app.http.JsonPart;
import app.http.MultipartConnection;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.exception.ErrorCodeException;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.util.PrefsHelper;

public class JSonService {

	/**
	 * Shared by the Date serializer and deserializer; created on first use by getDateFormat.
	 */
	private static SimpleDateFormat dateFormat;

	/**
	 * Fetched from getKey on the first sign call and reused afterwards.
	 */
	private RSAPrivateKey privateKey;
	/**
	 * Decoded from publicKeyPref on the first verification and then kept for this instance, so a
	 * key stored later reaches verification only through loadPublicKeyPref and a new JSonService.
	 */
	private PublicKey publicKey;

	/**
	 * Runs the request and maps every outcome to a result object: the parsed JSON on success, or a
	 * fresh instance of clazz carrying an error code. clazz must be a SonSuccess subclass with a
	 * no-argument constructor, or building the error result throws RuntimeException.
	 */
	private Object callService(String server, String functionName,
			Object params, Class clazz, List<AvatarUpload> files, String ticket,
			boolean verify) {
		try {

			byte[] content = fetchBytes(server, functionName, params, files,
					ticket, verify);

			// A failed UTF-8 decode leaves json null, which the next check treats like an empty
			// body and reports with code 99.
			String json = null;
			try {
				json = new String(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			if (null == json || json.length() == 0) {
				try {
					SonSuccess sonSuccess = (SonSuccess) clazz.newInstance();
					sonSuccess.setErrorCode(99);
					return sonSuccess;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			Gson gson = getGson();
			return gson.fromJson(json, clazz);
		} catch (ErrorCodeException e) {
			try {
				// Carries the code chosen in sendRequest, such as 401 for a failed response
				// signature or the HTTP status.
				SonSuccess sonSuccess = (SonSuccess) clazz.newInstance();
				sonSuccess.setErrorCode(e.getCode());
				return sonSuccess;
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		} catch (Throwable t) {
			// Malformed JSON and any other failure end here with code 99.
			log.error("JsonSyntaxException and other unknown exception", t);
			try {
				SonSuccess sonSuccess = (SonSuccess) clazz.newInstance();
				sonSuccess.setErrorCode(99);
				return sonSuccess;
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	private static Gson gson = null;

	/**
	 * Builds, signs and runs one POST to server + functionName and leaves the response bytes in
	 * out. Failures surface as ErrorCodeException, with a code picked from the cause.
	 */
	private void sendRequest(String server, String functionName, Object params,
			List<AvatarUpload> files, OutputStream out, String ticket,
			boolean verify) throws ErrorCodeException {

		// With no params, parts stays null: the files are not attached and the signature covers
		// only ticket and stan.
		HashMap parts = null;
		if (params != null) {

			parts = new HashMap<>();
			parts.put("param", new JsonPart(null, getGson().toJson(params)));

			if (files != null) {
				for (int i = 0; i < files.size(); i++) {
					AvatarUpload file = files.get(i);
					// Files are keyed file0, file1 and so on, in list order.
					parts.put("file" + i, file);
				}
			}

		}

		HttpRequest httpRequest = new HttpRequest(server + functionName, parts,
				HttpRequest.HttpMethod.POST);

		httpRequest.headers = new HashMap<>();
		if (ticket != null && ticket.trim().length() > 0)
			httpRequest.headers.put("ticket", ticket);

		// A fresh UUID per request goes into the request signature and is also fed into the
		// response check, which ties that check to this request.
		String stan = UUID.randomUUID().toString();
		httpRequest.headers.put("stan", stan);

		// Signs exactly the JSON text placed in the param part; sign returns an empty string on
		// failure, and that empty value is sent as the header.
		final String sign = sign(
				parts != null && parts.get("param") != null ? ((JsonPart) parts
						.get("param")).getContent() : null, ticket, stan);
		httpRequest.headers.put("sign", sign);

		// out is the stream whose bytes fetchBytes returns and callService decodes as the reply.
		httpRequest.writeTo(out);

		Cancellable worker;
		if (files == null) {
			httpRequest.keepAlive = isEnabled();

			worker = new JsonConnection(httpRequest, new DownloadListener() {

				@Override
				public void onEvent(HttpRequest request,
                                    DownloadEvent event) {
					// Error events are rethrown so that execute fails and the catch below can map
					// the failure to a code.
					if (DownloadEvent.ERROR.equals(event)) {
						throw new RuntimeException(request.error);
					}
				}
			});
		} else {
			worker = new MultipartConnection(httpRequest, new DownloadListener() {
				@Override
				public void onEvent(HttpRequest request,
                                    DownloadEvent event) {
					if (DownloadEvent.ERROR.equals(event)) {
						throw new RuntimeException(request.error);
					}
				}
			});
		}

		try {
			worker.execute();
		} catch (Exception ex) {
			// Maps the failure: an SSL handshake cause whose message contains "current time" gives
			// 461, any other handshake cause gives 460, otherwise the HTTP status is used, or 98
			// when statusCode is still 0.
			if (httpRequest.exception.getCause() != null
					&& httpRequest.exception.getCause() instanceof SSLHandshakeException) {
				if (httpRequest.exception.getCause().getMessage()
						.contains("current time")) {
					throw new ErrorCodeException(461);
				} else {
					throw new ErrorCodeException(460);
				}
			} else {
				int errorCode = httpRequest.statusCode;
				throw new ErrorCodeException(errorCode == 0 ? 98 : errorCode);
			}
		}

		// Checks the sign header read from httpRequest.headers after execute against stan and the
		// collected body; out must be a ByteArrayOutputStream, as fetchBytes supplies, or the cast
		// fails.
		if (verify) {
			String signResp = httpRequest.headers.get("sign");
			boolean verifyResult = verifySignature(stan,
					(ByteArrayOutputStream) out, signResp);

			if (!verifyResult) {
				throw new ErrorCodeException(401);
			}
		}
	}

	/**
	 * Verifies signResp, base64 without wrapping, over the stan bytes followed by the body bytes.
	 * Any exception, including a public key that cannot be loaded, is logged and gives false,
	 * which sendRequest turns into 401.
	 */
	private boolean verifySignature(String stan, ByteArrayOutputStream baos,
			String signResp) {

		try {
			if (publicKey == null) {
				publicKey = loadPublicKey();
			}

			Signatures.Verifier signature = new Signatures.Verifier();
			signature.engineInitVerify(publicKey);
			if (stan != null)
				signature.update(stan.getBytes());

			byte[] bdBytes = baos.toByteArray();
			signature.update(bdBytes);

			byte[] btsign = Base64.decode(signResp, Base64.NO_WRAP);
			return signature.engineVerify(btsign);

		} catch (Exception e) {
			log.error("Unable to verify response signature", e);
			return false;
		}
	}

	/**
	 * Hands sendRequest an in-memory stream and returns whatever it collected; ErrorCodeException
	 * passes through to callService.
	 */
	private byte[] fetchBytes(String server, String functionName, Object params,
			List<AvatarUpload> files, String ticket, boolean verify)
			throws ErrorCodeException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		sendRequest(server, functionName, params, files, baos, ticket, verify);

		return baos.toByteArray();
	}

	/**
	 * Builds the shared Gson on the first call, with Date adapters that use the pattern yyyy/MM/dd
	 * HH:mm:ss; other classes reach the same instance through this public method.
	 */
	public static Gson getGson() {
		if (gson == null) {

			GsonBuilder gsonBuilder = new GsonBuilder();

			gsonBuilder.registerTypeAdapter(Date.class,
					new JsonDeserializer<Date>() {

						public Date deserialize(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) {
							try {
								// An unparseable date becomes null instead of failing the whole
								// parse.
								return getDateFormat().parse(json.getAsString());
							} catch (ParseException e) {
								return null;
							}
						}
					});

			gsonBuilder.registerTypeAdapter(Date.class,
					new JsonSerializer<Date>() {
						public JsonElement serialize(Date src, Type typeOfSrc,
                                                     JsonSerializationContext context) {
							// A null Date is written as JSON null.
							return src == null ? null : new JsonPrimitive(
									getDateFormat().format(src));
						}
					});

			gson = gsonBuilder.create();
		}

		return gson;
	}

	/**
	 * Signs message, ticket and stan with SHA256withRSA using the private key
	 * 
	 * @return empty string on failure, otherwise base64 signature
	 */
	private String sign(String message, String ticket, String stan) {

		try {
			if (privateKey == null) {
				privateKey = getKey();
			}

			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);

			// Message, ticket and stan are fed in that order, each skipped when null; changing the
			// order changes every signature.
			if (message != null)
				signature.update(message.getBytes("UTF8"));
			if (ticket != null)
				signature.update(ticket.getBytes("UTF8"));

			if (stan != null)
				signature.update(stan.getBytes("UTF8"));

			byte[] sign = signature.sign();
			return Base64.encodeToString(sign, Base64.NO_WRAP);

		} catch (Exception e) {
			log.error("Unable to sign request", e);
			return "";
		}
	}

	private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
			"JSonService");

	/**
	 * Null until loadPublicKeyPref runs, so a verified call made earlier cannot load a key and is
	 * rejected with 401.
	 */
	private static String publicKeyPref = null;

	/**
	 * Decodes publicKeyPref as base64 without wrapping and reads the bytes as an X.509-encoded RSA
	 * public key.
	 */
	private PublicKey loadPublicKey() throws NoSuchAlgorithmException,
			InvalidKeySpecException {

		byte[] publicKeyByte = Base64
				.decode(JSonService.getPublicKeyPref(), Base64.NO_WRAP);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyByte);
		return keyFactory.generatePublic(publicKeySpec);
	}

	/**
	 * Implemented in native code; sign caches its result in privateKey.
	 */
	private native RSAPrivateKey getKey();

	public static String getPublicKeyPref() {
		return publicKeyPref;
	}

	/**
	 * Created on first use with the US locale, so the format does not depend on the device locale.
	 */
	private static SimpleDateFormat getDateFormat() {
		if (dateFormat == null)
            dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		return dateFormat;
	}

	/**
	 * Reads the stored key and falls back to the built-in base64 key when none has been saved.
	 */
	public static void loadPublicKeyPref() {
		publicKeyPref = PrefsHelper.getRawString(JHubApp.me,
				"PREFS_PUBLIC_KEY",
				"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIKc4+FHljKrTWNXKLEYOteBB+DXmoqGW1RLK+XDbhTKZerltKp3fYr8aTwm0KHlRq746F75KUXeKqqqlgUnogUCAwEAAQ==");
	}

	/**
	 * Stores a new key and ignores null; the in-memory publicKeyPref keeps its old value until
	 * loadPublicKeyPref runs again.
	 */
	public static void savePublicKeyPref(String newPublicKey) {

		if (newPublicKey == null)
			return;

		PrefsHelper.putStringPref(JHubApp.me,
				"PREFS_PUBLIC_KEY", newPublicKey);
	}

	/**
	 * Default form: no files, and the response signature is checked.
	 */
	public Object call(String server, String functionName, Object params,
			Class result, String ticket) {
		return callService(server, functionName, params, result, null, ticket,
				true);
	}

	/**
	 * Same call, but the caller decides whether the response signature is checked.
	 */
	public Object call(String server, String functionName, Object params,
                       Class result, String ticket, boolean verify) {
		return callService(server, functionName, params, result, null, ticket,
				verify);
	}

	/**
	 * Sends files through a multipart connection, with the response signature checked.
	 */
	public Object call(String server, String functionName, Object params,
                       Class result, List<AvatarUpload> files, String ticket) {
		return callService(server, functionName, params, result, files, ticket,
				true);
	}

	/**
	 * Always true, so every JSON connection is set to keep-alive.
	 */
	public boolean isEnabled() {
		return true;
	}
}
