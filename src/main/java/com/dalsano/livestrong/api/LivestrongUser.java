/*
 * Holds one account's login credentials, profile fields, fundraising figures and gift list. Money
 * amounts are whole cents; getRaised and getGoal format them as US dollars, and getProgress turns
 * them into a percentage. The gift list and its lookup map by id are kept in step only through
 * setGifts. hydrateFrom fills in the name and email from a JSON profile object.
 */
package com.dalsano.livestrong.api;

import android.graphics.Bitmap;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LivestrongUser {
	/**
	 * Preference keys for the saved credentials; the login task removes both entries when login
	 * fails.
	 */
	public static final String LIVESTRONG_USERNAME = "livestrongusername";
	public static final String LIVESTRONG_PASSWORD = "livestrongpass";

	private String password;
	private String username;
	private String email;
	private String firstName;
	private String lastName;
	private String token;
	private String consId;

	/**
	 * Goal and raised amounts are in cents, as getRaised, getGoal and getProgress read them.
	 */
	private int fundraisingPercent;
	private int fundraisingGoal;
	private int fundraisingRaised;

	private String fundraisingUrl;
	private String fundraisingMessage;
	private String motivation;

	private String personalPhotoUrl = null;
	private String personalPhotoThumbUrl = null;

	/**
	 * The list returned by getGifts is this live object, so adding to it directly does not update
	 * giftsMap.
	 */
	private List<LivestrongGift> gifts = new Vector<LivestrongGift>();

	/**
	 * Index of the gifts by id, rebuilt by setGifts so the database layer can find a gift from a
	 * stored id.
	 */
	private Map<Integer, LivestrongGift> giftsMap = new HashMap<Integer, LivestrongGift>();

	/**
	 * One US-locale currency formatter shared by getRaised and getGoal, so output always uses a
	 * dollar sign and two decimals.
	 */
	private NumberFormat currencyNumberFormat = NumberFormat.getCurrencyInstance(Locale.US);

	private Bitmap avatar;


	public LivestrongUser(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public LivestrongUser(String username, String password, String email, String firstName, String lastName, String fundraisingUrl,
			int fundraisingGoal) {
		this.username = username;
		this.password = password;

		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.fundraisingGoal = fundraisingGoal;
		this.fundraisingUrl = fundraisingUrl;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getConsId() {
		return consId;
	}

	public void setConsId(String consId) {
		this.consId = consId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public int getFundraisingGoal() {
		return fundraisingGoal;
	}

	public void setFundraisingGoal(int fundraisingGoal) {
		this.fundraisingGoal = fundraisingGoal;
	}

	public String getFundraisingUrl() {
		return fundraisingUrl;
	}

	public void setFundraisingUrl(String fundraisingUrl) {
		this.fundraisingUrl = fundraisingUrl;
	}

	public int getFundraisingPercent() {
		return fundraisingPercent;
	}

	public void setFundraisingPercent(int fundraisingPercent) {
		this.fundraisingPercent = fundraisingPercent;
	}

	/**
	 * Appends the shortcut to a fixed base address; a null shortcut yields the literal text "null"
	 * at the end.
	 */
	public String getFullFundraisingUrl() {
		return "http://laf.livestrong.org/goto/" + getFundraisingUrl();
	}

	public int getFundraisingRaised() {
		return fundraisingRaised;
	}

	public void setFundraisingRaised(int fundraisingRaised) {
		this.fundraisingRaised = fundraisingRaised;
	}

	public String getPersonalPhotoUrl() {
		return personalPhotoUrl;
	}

	public void setPersonalPhotoUrl(String personalPhotoUrl) {
		this.personalPhotoUrl = personalPhotoUrl;
	}

	public String getPersonalPhotoThumbUrl() {
		return personalPhotoThumbUrl;
	}

	public void setPersonalPhotoThumbUrl(String personalPhotoThumbUrl) {
		this.personalPhotoThumbUrl = personalPhotoThumbUrl;
	}

	public String getFundraisingMessage() {
		return fundraisingMessage;
	}

	public void setFundraisingMessage(String fundraisingMessage) {
		this.fundraisingMessage = fundraisingMessage;
	}

	/**
	 * Message, a newline, then the full URL; a null message becomes the text "null" on the first
	 * line.
	 */
	public String getFullFundraisingMessage() {
		return getFundraisingMessage() + "\n" + getFullFundraisingUrl();
	}

	public String getMotivation() {
		return motivation;
	}

	public void setMotivation(String motivation) {
		this.motivation = motivation;
	}

	public Map<Integer, LivestrongGift> getGiftsMap() {
		return giftsMap;
	}

	public List<LivestrongGift> getGifts() {
		return gifts;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	/**
	 * Rebuilds the map from the new list; if two gifts share an id, the later one wins in the map
	 * while the list keeps both. A null list throws NullPointerException after the field is
	 * already replaced.
	 */
	public void setGifts(List<LivestrongGift> gifts) {
		this.gifts = gifts;

		giftsMap = new HashMap<Integer, LivestrongGift>();
		for (LivestrongGift gift : gifts) {
			giftsMap.put(gift.getId(), gift);
		}
	}

	/**
	 * A null consId gives "LivestrongUser-null".
	 */
	public String getId() {
		return "LivestrongUser-" + getConsId();
	}

	/**
	 * Example: 12345 cents becomes 123.45 and formats as "$123.45"; zero or negative amounts
	 * return the fixed "$0.00".
	 */
	public String getRaised() {
		String raised = "$0.00";

		if (fundraisingRaised > 0) {
			// amounts are stored in cents
			float amount = fundraisingRaised / 100f;
			raised = currencyNumberFormat.format(amount);
		}

		return raised;
	}

	/**
	 * Same conversion as getRaised: 10000 cents formats as "$100.00".
	 */
	public String getGoal() {
		String goal = "$0.00";

		if (fundraisingGoal > 0) {
			// amounts are stored in cents
			float amount = fundraisingGoal / 100f;
			goal = currencyNumberFormat.format(amount);
		}

		return goal;
	}

	/**
	 * Example: 2500 raised of a 10000 goal gives round(25.0) = 25; the result passes 100 when
	 * raised exceeds goal. A goal of zero or less returns 0 instead of dividing by it.
	 */
	public int getProgress() {
		int progress = 0;

		if (fundraisingGoal > 0) {
			progress = Math.round(fundraisingRaised * 100f / fundraisingGoal);
		}

		return progress;
	}

	/**
	 * Each of the five fields must be non-null and non-empty; token and consId are not checked.
	 */
	public boolean isValid() {
		return (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password) && StringUtils.isNotEmpty(firstName)
				&& StringUtils.isNotEmpty(lastName) && StringUtils.isNotEmpty(email));
	}

	/**
	 * Fields are set in order, so a missing "last" key throws JSONException after the first name
	 * has already been replaced.
	 */
	public void hydrateFrom(JSONObject livestrongUser) throws JSONException {
		setFirstName(livestrongUser.getJSONObject("name").getString("first"));
		setLastName(livestrongUser.getJSONObject("name").getString("last"));
		setEmail(livestrongUser.getJSONObject("email").getString("primary_address"));
	}
}
