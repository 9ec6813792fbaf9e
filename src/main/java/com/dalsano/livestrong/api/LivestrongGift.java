package com.dalsano.livestrong.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One donation to the user's page: amount in whole dollars, donor and date. Thanked is local only.
 */
public class LivestrongGift {

	private int id;
	private int amount;
	private String person;
	private Date date;
	private boolean thanked = false;

	/**
	 * Reads id, amount, name.first, name.last and date (yyyy-MM-dd).
	 */
	public static LivestrongGift fromJSON(JSONObject json) throws JSONException {
		LivestrongGift gift = new LivestrongGift();
		gift.id = json.getInt("id");
		gift.amount = json.getInt("amount");
		JSONObject name = json.getJSONObject("name");
		gift.person = name.getString("first") + " " + name.getString("last");
		try {
			gift.date = new SimpleDateFormat("yyyy-MM-dd").parse(json.getString("date"));
		} catch (ParseException e) {
			throw new JSONException(e.getMessage());
		}
		return gift;
	}

	public int getId() {
		return id;
	}

	public int getAmount() {
		return amount;
	}

	public String getPerson() {
		return person;
	}

	public Date getDate() {
		return date;
	}

	public boolean isThanked() {
		return thanked;
	}

	public void setThanked(boolean thanked) {
		this.thanked = thanked;
	}
}
