/*
 * Wraps a remote fundraising web API behind one shared instance that also holds the logged-in
 * user's session. Public calls build a query string, which executeJson or executeXml append to
 * BASE_URL, the API name and API_KEY, and send as an HTTP POST through HttpManager. Response text
 * is read with inputStreamToString, parsed as JSON and checked for an errorResponse object. When
 * that check raises TokenExpiredException, the service logs in again with the stored credentials
 * and repeats the request. login or processRegistration must run first, since most other calls
 * read the token and consId from currentUser.
 */
package com.dalsano.livestrong.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.dalsano.R;
import com.dalsano.livestrong.api.exception.LivestrongServiceException;
import com.dalsano.livestrong.api.exception.TokenExpiredException;
import com.dalsano.livestrong.database.LivestrongDatabase;
import com.dalsano.livestrong.http.HttpManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One eagerly created instance is shared by every caller, so currentUser is global session state
 * for the app.
 */
public class LivestrongService {
	
	private static final String BASE_URL = "https://secure.livestrong.org/site/";
	private static final String IO_EXCEPTION_WHILE_ACCESSING_LIVESTRONG_API = "IO Exception while accesing livestrong API";
	private static final String ERROR_PARSING_LIVESTRONG_API_RESPONSE = "Error while parsing livestrong API response";
	private static final String CR_TEAMRAISER_API = "CRTeamraiserAPI";
	private static final String API_KEY = "api_key=YOUR_API_KEY&v=1.0";
	private static final String TAG = "LivestrongService";
	private static final String CR_CONS_API = "CRConsAPI";
	private static final String SHARED_PREFERENCES_KEY = "BOOM";


	private static LivestrongService instance = new LivestrongService();
	
	/**
	 * Null means logged out. login, processRegistration and setCurrentUser set it and logout
	 * clears it. Most public calls dereference it without a null check.
	 */
	private LivestrongUser currentUser = null;
	
	
	private LivestrongService() {}

	public static LivestrongService getInstance() {
		return instance;
	}
	
	public LivestrongUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(LivestrongUser currentUser) {
		this.currentUser = currentUser;
	}

	public boolean isLoggedIn() {
		return currentUser != null;
	}
	
	/**
	 * Sends a POST whose query carries the API key and the caller's url. It returns the raw
	 * response body stream, which the caller must close. Any IOException becomes a
	 * LivestrongServiceException carrying the generic IO message.
	 */
	private InputStream execute(String api, String url, List<NameValuePair> parameters) throws LivestrongServiceException {
		try {
			
			// For example, api CRConsAPI and url "response_format=json&method=login&..." give
			// BASE_URL + "CRConsAPI?" + API_KEY + "&response_format=json&method=login&...".
			String invocation = BASE_URL + api + "?" + API_KEY + "&" + url;
			// the query may carry passwords and tokens, so only the endpoint is logged
			Log.i(TAG, "Service invocation: " + BASE_URL + api);
			HttpPost req = new HttpPost(invocation);

			// With null parameters the POST has no body and everything travels in the query
			// string.
			if (parameters != null) {
				req.setEntity(new UrlEncodedFormEntity(parameters));
			}
			
			HttpResponse response = HttpManager.execute(req);
			return response.getEntity().getContent();
		} catch (IOException e) {
			e.printStackTrace();
			throw new LivestrongServiceException(IO_EXCEPTION_WHILE_ACCESSING_LIVESTRONG_API);
		}
	}
	
	/**
	 * Same URL scheme as execute, but the body is multipart. The bitmap goes in as a JPEG file
	 * part and each parameter is added as a text part.
	 */
	private InputStream executeUploadImage(String api, String url, List<NameValuePair> parameters, Bitmap bitmap) throws LivestrongServiceException {
		try {
			
			String invocation = new StringBuilder().append(BASE_URL).append(api).append("?").append(API_KEY).append("&").append(url).toString();
			Log.i(TAG, "Service invocation: " + BASE_URL + api);
			HttpPost req = new HttpPost(invocation);

			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();  
			// Quality 100 is the highest JPEG setting, so the image is re-encoded with the least
			// loss and the largest payload.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);  
			byte[] data = bos.toByteArray();  
			ByteArrayBody bab = new ByteArrayBody(data, "image/jpeg", "myImage.jpg");  
			
			reqEntity.addPart("graphic_upload_file", bab);
			// parameters is iterated without a null check, so callers must pass a list, even an
			// empty one.
			for (NameValuePair param : parameters) {
				StringBody sb = new StringBody(param.getValue());
				reqEntity.addPart(param.getName(), sb);
			}
			
			req.setEntity(reqEntity);          

			HttpResponse response = HttpManager.execute(req);
			return response.getEntity().getContent();
		} catch (IOException e) {
			e.printStackTrace();
			throw new LivestrongServiceException(IO_EXCEPTION_WHILE_ACCESSING_LIVESTRONG_API);
		}
	}
	
	/**
	 * Parses the upload response into JSON. Unlike executeJson it runs no errorResponse check and
	 * no token retry, so a server error shows up to the caller as a missing key.
	 */
	private JSONObject executeJsonUploadImage(String api, String url, List<NameValuePair> parameters, Bitmap bitmap) throws LivestrongServiceException {
		JSONObject result;
		InputStream is = null;
		try {
			is = executeUploadImage(api, "response_format=json&" + url, parameters, bitmap);
			String json = inputStreamToString(is);
			Log.i(TAG, json);
			result = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		} finally {
			// The stream is closed here on both success and failure. Close errors are ignored so
			// they cannot hide the real result or exception.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				//swollow it
			}
		}
		return result;
	}
	
	private JSONObject executeJson(String api, String url) throws LivestrongServiceException {
		return executeJson(api, url, null);
	}
	
	/**
	 * Main JSON path. It requests JSON, parses it, and turns a server errorResponse into a typed
	 * exception through checkJsonErrors. An expired token triggers one re-login and retry.
	 */
	private JSONObject executeJson(String api, String url, List<NameValuePair> parameters) throws LivestrongServiceException {
		JSONObject result;
		InputStream is = null;
		try {
			is = execute(api, "response_format=json&" + url, parameters);
			String json = inputStreamToString(is);
			result = new JSONObject(json);
			checkJsonErrors(result);
		} catch (TokenExpiredException e) {
			// A login call that reports an expired token is not retried, because loginAndRetry
			// calls login and that would recurse without end.
			if (url.startsWith("method=login")) {
				throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
			}
			return loginAndRetry(api, url, parameters);
		} catch (LivestrongServiceException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				//swollow it
			}
		}
		return result;
	}
	
	/**
	 * Requires currentUser to hold a username and password. login replaces its token in place,
	 * and the retry sends the new token in place of the expired one in url.
	 */
	private JSONObject loginAndRetry(String api, String url, List<NameValuePair> parameters) throws LivestrongServiceException {
		// The old token is captured before login overwrites currentUser's token in place;
		// otherwise the text to replace in url could not be found.
		String expired = "sso_auth_token=" + currentUser.getToken();
		login(currentUser);
		// For example, "method=getUser&fr_id=1120&sso_auth_token=OLD" becomes
		// "...&sso_auth_token=NEW". The retry goes back through executeJson, so a second expiry
		// triggers another login.
		return executeJson(api, url.replace(expired, "sso_auth_token=" + currentUser.getToken()), parameters);
	}

	/**
	 * Returns the XML response as raw text, with no parsing and no errorResponse check.
	 */
	private String executeXml(String api, String url) throws LivestrongServiceException {
		String result;
		InputStream is = null;
		try {
			is = execute(api, "response_format=xml&" + url, null);
			result = inputStreamToString(is);
		} catch (Exception e) {
			e.printStackTrace();
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				//swollow it
			}
		}
		return result;
	}
	
	/**
	 * getJSONObject throws JSONException when there is no errorResponse key, and that exception is
	 * the signal for success. When the key exists, the code and message are turned into an
	 * exception by LivestrongServiceException.getException. An errorResponse missing code or
	 * message also lands in the catch and is treated as success.
	 */
	private void checkJsonErrors(JSONObject result) throws LivestrongServiceException {
		try {
			JSONObject errorResponse = result.getJSONObject("errorResponse");
			throw LivestrongServiceException.getException(errorResponse.getString("code"), errorResponse.getString("message"));
		} catch (JSONException e) {
			return;
		}
	}
	
	/**
	 * Looks up the teamraiser by name and reads the id of the single teamraiser object in the
	 * response. A missing key in the path becomes the generic parse error.
	 */
	public int getBoomEventId() throws LivestrongServiceException {
		try {
			JSONObject jobject = executeJson(CR_TEAMRAISER_API, "method=getTeamraisersByInfo&name=boom");
			int ret = jobject.getJSONObject("getTeamraisersResponse").getJSONObject("teamraiser").getInt("id");
			Log.i(TAG, "TeamRaiser ID: " + ret);;
			return ret;
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	/**
	 * Reads the id from the participationType object in the response for the given event.
	 */
	public int getParticipationTypeId(int frid) throws LivestrongServiceException {
		try {
			JSONObject jobject = executeJson(CR_TEAMRAISER_API, "method=getParticipationTypes&fr_id=" + frid);
			int ret = jobject.getJSONObject("getParticipationTypesResponse").getJSONObject("participationType").getInt("id");
			Log.i(TAG, "ParticipationType ID: " + ret);
			return ret;
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}

	/**
	 * Returns the registration template as XML. processRegistration fills in its placeholder
	 * elements.
	 */
	public String getRegistrationDocument(int frid, int participationId) throws LivestrongServiceException {
		String ret = executeXml(CR_TEAMRAISER_API, "method=getRegistrationDocument&fr_id=" + frid + "&participation_id=" + participationId);
		Log.i(TAG, ret);
		return ret;
	}
	
	/**
	 * Each field is URL-encoded before being placed in the query. get_single_sign_on_token=true
	 * makes the response carry a token, which is stored on user along with the new cons_id.
	 * currentUser is left unchanged.
	 */
	public void createUser(LivestrongUser user) throws LivestrongServiceException {
		try {
			String invocation = "method=create&get_single_sign_on_token=true";
			invocation += "&name.first=" + URLEncoder.encode(user.getFirstName());
			invocation += "&name.last=" + URLEncoder.encode(user.getLastName());
			invocation += "&email.primary_address=" + URLEncoder.encode(user.getEmail());
			invocation += "&user_name=" + URLEncoder.encode(user.getUsername());
			invocation += "&password=" + URLEncoder.encode(user.getPassword());
			JSONObject jobject = executeJson(CR_CONS_API, invocation);
			int consId = jobject.getJSONObject("createConsResponse").getInt("cons_id");
			String token = jobject.getJSONObject("createConsResponse").getString("token");
			Log.i(TAG, "User Created - ConsId: " + consId);
			user.setConsId(String.valueOf(consId));
			user.setToken(token);
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	public void processRegistration(LivestrongUser user) throws LivestrongServiceException {

		// Both ids are fixed, so registration always targets the same event and participation
		// type.
		String xml = getRegistrationDocument(1120, 1141);
		// Each replace only fires when the exact empty placeholder element is present in the
		// template, and values are entity-escaped so characters such as < or & cannot break the
		// XML.
		xml = xml.replace("<consId xsi:nil=\"true\"/>", "<consId>" + TextUtils.htmlEncode(String.valueOf(user.getConsId())) + "</consId>");
		xml = xml.replace("<username xsi:nil=\"true\"/>", "<username>" + TextUtils.htmlEncode(String.valueOf(user.getUsername())) + "</username>");
		xml = xml.replace("<email required=\"true\"/>", "<email>" + TextUtils.htmlEncode(String.valueOf(user.getEmail())) + "</email>");
		xml = xml.replace("<firstName required=\"true\"/>", "<firstName>" + TextUtils.htmlEncode(String.valueOf(user.getFirstName())) + "</firstName>");
		xml = xml.replace("<lastName required=\"true\"/>", "<lastName>" + TextUtils.htmlEncode(String.valueOf(user.getLastName())) + "</lastName>");
		// Integer division, so a goal of 250050 is written as 2500.
		xml = xml.replace("<fundraisingGoal xsi:nil=\"true\"/>", "<fundraisingGoal>" + (user.getFundraisingGoal() / 100) + "</fundraisingGoal>");
		
		Log.i(TAG, xml);
		List<NameValuePair> parameters = new Vector<NameValuePair>();
		// The filled XML goes in the form body rather than the query string.
		parameters.add(new BasicNameValuePair("registration_document", xml));
		
		JSONObject jobject = executeJson(CR_TEAMRAISER_API, "method=processRegistration", parameters);
		Log.i(TAG, jobject.toString());
		try {
			// Only the presence of processRegistrationResponse is checked. Its absence is the only
			// failure signal besides an errorResponse.
			jobject.getJSONObject("processRegistrationResponse");
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
		// Registration also logs the user in for this session.
		currentUser = user;
	}
	
	/**
	 * The username and password are URL-encoded into the query. On success the returned cons_id
	 * and token are written onto user, and user becomes currentUser.
	 */
	public void login(LivestrongUser user) throws LivestrongServiceException {
		try {
			String invocation = "method=login";
			invocation += "&user_name=" + URLEncoder.encode(user.getUsername());
			invocation += "&password=" + URLEncoder.encode(user.getPassword());
			JSONObject jobject = executeJson(CR_CONS_API, invocation);
			int consId = jobject.getJSONObject("loginResponse").getInt("cons_id");
			String token = jobject.getJSONObject("loginResponse").getString("token");
			Log.i(TAG, "User Logged In - ConsId: " + consId);
			user.setConsId(String.valueOf(consId));
			user.setToken(token);
			currentUser = user;
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	/**
	 * currentUser is cleared only after the response parses. Any failure leaves the session as it
	 * was.
	 */
	public void logout() throws LivestrongServiceException {
		try {
			String invocation = "method=logout&" + API_KEY;
			JSONObject jobject = executeJson(CR_CONS_API, invocation);
			String status = jobject.getJSONObject("loginResponse").getString("message");
			Log.i(TAG, "User Logged Out Status: " + status);
			currentUser = null;
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	/**
	 * The newUrl argument is saved locally, while the URL in the response is only logged.
	 */
	public void updateShortcut(String newUrl) throws LivestrongServiceException {
		try {
			String invocation = "method=updateShortcut";
			invocation += "&fr_id=1120";
			invocation += "&sso_auth_token=" + currentUser.getToken();
			invocation += "&text=" + URLEncoder.encode(newUrl);
			JSONObject jobject = executeJson(CR_TEAMRAISER_API, invocation);
			String url = jobject.getJSONObject("updateShortcutResponse").getJSONObject("shortcutItem").getString("url");
			Log.i(TAG, "User Logged In - Url: " + url);
			currentUser.setFundraisingUrl(newUrl);
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	public void getUser() throws LivestrongServiceException {
		try {
			String invocation = "method=getUser";
			invocation += "&fr_id=1120";
			invocation += "&sso_auth_token=" + currentUser.getToken();
			JSONObject jobject = executeJson(CR_CONS_API, invocation);
			// Copies user fields from getConsResponse into the existing currentUser object.
			currentUser.hydrateFrom(jobject.getJSONObject("getConsResponse"));
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	public void getFundraisingUrl() throws LivestrongServiceException {
		try {
			String invocation = "method=getShortcut";
			invocation += "&fr_id=1120";
			invocation += "&sso_auth_token=" + currentUser.getToken();
			JSONObject jobject = executeJson(CR_TEAMRAISER_API, invocation);
			String url = jobject.getJSONObject("getShortcutResponse").getJSONObject("shortcutItem").getString("text");
			currentUser.setFundraisingUrl(url);
		} catch (JSONException e) {
			// A response without the shortcut text is treated as having no fundraising URL and
			// yields an empty string instead of an error.
			currentUser.setFundraisingUrl("");
		}
	}
	
	public void getParticipantProgress() throws LivestrongServiceException {
		try {
			String invocation = "method=getParticipantProgress";
			invocation += "&fr_id=1120";
			invocation += "&cons_id=" + currentUser.getConsId();
			invocation += "&sso_auth_token=" + currentUser.getToken();
			JSONObject jobject = executeJson(CR_TEAMRAISER_API, invocation);
			// The progress figures arrive as JSON strings and are parsed to integers. A
			// non-numeric value throws NumberFormatException, which this catch does not handle.
			currentUser.setFundraisingPercent(Integer.valueOf(jobject.getJSONObject("getParticipantProgressResponse").getJSONObject("personalProgress").getString("percent")));
			currentUser.setFundraisingRaised(Integer.valueOf(jobject.getJSONObject("getParticipantProgressResponse").getJSONObject("personalProgress").getString("raised")));
			currentUser.setFundraisingGoal(Integer.valueOf(jobject.getJSONObject("getParticipantProgressResponse").getJSONObject("personalProgress").getString("goal")));
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}

	public void getPersonalPhoto() throws LivestrongServiceException {
		JSONObject photoItem;
		try {
			String invocation = "method=getPersonalPhotos";
			invocation += "&fr_id=1120";
			invocation += "&sso_auth_token=" + currentUser.getToken();
			// Only the first entry of the photoItem array is used.
			photoItem = (JSONObject) executeJson(CR_TEAMRAISER_API, invocation).getJSONObject("getPersonalPhotosResponse").getJSONArray("photoItem").get(0);
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
		// Missing photo fields are tolerated. If customUrl is absent neither URL is updated, and
		// if only thumbnailUrl is absent the full URL is still set.
		try {
			currentUser.setPersonalPhotoUrl(BASE_URL + photoItem.getString("customUrl"));
			currentUser.setPersonalPhotoThumbUrl(BASE_URL + photoItem.getString("thumbnailUrl"));
		} catch (JSONException e) {
			//could be empty
		}
	}
	
	public void getPersonalPageInfo() throws LivestrongServiceException {
		try {
			String invocation = "method=getPersonalPageInfo";
			invocation += "&fr_id=1120";
			invocation += "&cons_id=" + currentUser.getConsId();
			invocation += "&sso_auth_token=" + currentUser.getToken();
			JSONObject jobject = executeJson(CR_TEAMRAISER_API, invocation);
			currentUser.setMotivation(jobject.getJSONObject("getPersonalPageResponse").getJSONObject("personalPage").getString("richText"));
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	public void updatePersonalPageInfo(String motivation) throws LivestrongServiceException {
		try {
			String invocation = "method=updatePersonalPageInfo";
			invocation += "&fr_id=1120";
			invocation += "&cons_id=" + currentUser.getConsId();
			invocation += "&sso_auth_token=" + currentUser.getToken();
			invocation += "&rich_text=" + URLEncoder.encode(motivation);
			// The success value is read only so that a missing key raises a JSONException. The
			// local motivation changes only after that check.
			executeJson(CR_TEAMRAISER_API, invocation).getJSONObject("updatePersonalPageResponse").getString("success");
			currentUser.setMotivation(motivation);
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	public void uploadPersonalPhoto(Bitmap bitmap) throws LivestrongServiceException {
		JSONObject photoItem;
		try {
			String invocation = "method=uploadPersonalPhoto";
			List<NameValuePair> parameters = new Vector<NameValuePair>();
			// These values travel as multipart text parts next to the image, while invocation
			// supplies the method in the query string.
			parameters.add(new BasicNameValuePair("method", "uploadPersonalPhotos"));
			parameters.add(new BasicNameValuePair("fr_id", "1120"));
			parameters.add(new BasicNameValuePair("sso_auth_token", currentUser.getToken()));
			parameters.add(new BasicNameValuePair("graphic_caption", "Profile"));
			parameters.add(new BasicNameValuePair("graphic_upload_upload", "true"));
			photoItem = executeJsonUploadImage(CR_TEAMRAISER_API, invocation, parameters, bitmap).getJSONObject("uploadPersonalPhotoResponse").getJSONObject("photoItem");
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
		try {
			// customUrl is stored exactly as returned, without the BASE_URL prefix that
			// getPersonalPhoto adds.
			currentUser.setPersonalPhotoUrl(photoItem.getString("customUrl"));
		} catch (JSONException e) {
			//could be empty
		}
	}

	public void changePassword(String newPassword) throws LivestrongServiceException {
		try {
			String invocation = "method=changePassword";
			invocation += "&sso_auth_token=" + currentUser.getToken();
			invocation += "&reminder_hint=hint";
			invocation += "&cons_id=" + currentUser.getConsId();

			List<NameValuePair> parameters = new Vector<NameValuePair>();
			// The passwords go in the form body, not the query string.
			parameters.add(new BasicNameValuePair("old_password", currentUser.getPassword()));
			parameters.add(new BasicNameValuePair("user_password", newPassword));
			parameters.add(new BasicNameValuePair("retype_password", newPassword));
			
			executeJson(CR_CONS_API, invocation, parameters).getJSONObject("updateConsResponse");
			// The stored password must match the server's, because loginAndRetry logs in again
			// with it.
			currentUser.setPassword(newPassword);
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	public void getGifts() throws LivestrongServiceException {
		try {
			String invocation = "method=getGifts";
			invocation += "&fr_id=1120";
			invocation += "&cons_id=" + currentUser.getConsId();
			invocation += "&sso_auth_token=" + currentUser.getToken();
			JSONObject jobject = executeJson(CR_TEAMRAISER_API, invocation);
			// With zero results the user's gift list is left as it was, not cleared.
			if (jobject.getJSONObject("getGiftsResponse").getInt("totalNumberResults") > 0) {
				Object gift = jobject.getJSONObject("getGiftsResponse").get("gift");
				List<LivestrongGift> gifts = new Vector<LivestrongGift>();
				// The API returns a bare object for one gift and an array for several, so both
				// shapes are handled.
				if (gift instanceof JSONObject) {
					gifts.add(LivestrongGift.fromJSON((JSONObject) gift));
				} else if (gift instanceof JSONArray) {
					JSONArray data = (JSONArray)gift;
					for (int i = 0 ; i < data.length() ; i ++) {
						gifts.add(LivestrongGift.fromJSON((JSONObject) data.get(i)));
					}
				}
				currentUser.setGifts(gifts);
			}
		} catch (JSONException e) {
			throw new LivestrongServiceException(ERROR_PARSING_LIVESTRONG_API_RESPONSE);
		}
	}
	
	public void saveUserPreferences(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The key is scoped by user id, so each user on the device keeps a separate message.
		editor.putString(currentUser.getId() + ".fundraisingMessage", currentUser.getFundraisingMessage());
		editor.commit();
	}
	
	public void loadUserPreferences(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		// A user with no saved message gets the default string resource.
		currentUser.setFundraisingMessage(settings.getString(currentUser.getId() + ".fundraisingMessage", context.getResources().getString(R.string.default_fundraising_message)));
	}
	
	/**
	 * The order matters: login sets currentUser and its token, which every later call reads, and
	 * getGifts must run before loadThanked, which reads the gifts map. Any failing step aborts the
	 * rest.
	 */
	public void fullLogin(Context context, LivestrongUser user) throws LivestrongServiceException {
		login(user);
		getUser();
		getParticipantProgress();
		getFundraisingUrl();
		getPersonalPageInfo();
		getPersonalPhoto();
		loadUserPreferences(context);
		getGifts();
		LivestrongDatabase db = new LivestrongDatabase(context);
		db.loadThanked(user.getConsId(), user.getGiftsMap());
	}
	
	/**
	 * Reads the stream with the platform default charset. readLine strips line terminators, so
	 * multi-line bodies are joined with no separators; JSON and XML still parse.
	 */
	public String inputStreamToString(InputStream is) throws IOException {
		StringBuilder total = new StringBuilder();
		InputStreamReader isr  = new InputStreamReader(is);
		BufferedReader rd = new BufferedReader(isr);
		String line;
		while ((line = rd.readLine()) != null) {
			total.append(line); 
		}
		// Closing the reader also closes the underlying stream, so the callers' later close in
		// finally does no further work.
		rd.close();
		isr.close();
		return total.toString();
	}
}
