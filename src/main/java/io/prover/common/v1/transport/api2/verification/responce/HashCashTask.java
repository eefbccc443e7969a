/*
 * Holds a proof-of-work challenge read from the reply's "data" object: the salt kept as the
 * server's Base64 text without decoding, the difficulty, and the salt's expiry time, all fixed
 * once built.
 */
package io.prover.common.v1.transport.api2.verification.responce;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;

public class HashCashTask {
	private final int difficulty;
	private final String salt;
	private final Instant saltExpires;

	public HashCashTask(JSONObject api202Reply) throws JSONException {
		JSONObject data = api202Reply.getJSONObject("data");
		salt = data.getString("saltBase64");
		difficulty = data.getInt("difficulty");
		// Instant.parse needs ISO-8601 instant text ending in Z; any other text throws a
		// DateTimeParseException rather than a JSONException.
		saltExpires = Instant.parse(data.getString("saltExpires"));
	}

	public int getDifficulty() {
		return difficulty;
	}

	public String getSalt() {
		return salt;
	}

	public Instant getSaltExpires() {
		return saltExpires;
	}
}
