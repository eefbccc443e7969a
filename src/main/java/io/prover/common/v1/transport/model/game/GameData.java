/*
 * Result of one swipe game: its mode, completion count and duration, kept both as float seconds
 * and long milliseconds. Each constructor derives the other unit, so the two agree up to rounding.
 * isThisBetterThen ranks two results of the same mode, and toJson writes time always but count
 * only for the infinite modes. equals and hashCode use mode, seconds and count, but not
 * milliseconds.
 */
package io.prover.common.v1.transport.model.game;

import android.util.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GameData {
    public final GameMode gameMode;
    public final float time;
    public final int count;
    public final long timeMs;

    public GameData(GameMode gameMode, int count, long timeMs) {
        this.gameMode = gameMode;
        this.count = count;
        this.timeMs = timeMs;
        // 1500 ms gives 1.5 seconds.
        time = timeMs / 1000f;
    }

    public GameData(GameMode gameMode, int count, float time) {
        this.gameMode = gameMode;
        this.time = time;
        this.count = count;
        // 1.5 seconds gives 1500 ms; fractions of a millisecond are rounded away.
        timeMs = Math.round(time * 1000);
    }

    /**
     * Results of different modes never beat each other. With the same count, InfiniteLengthSwype
     * at 5 steps in 30 s beats 5 steps in 40 s, while 6 steps in 60 s beats both.
     */
    public boolean isThisBetterThen(GameData other) {
        if (gameMode != other.gameMode)
            return false;
        switch (gameMode) {
            case Training:
            case FixLengthSwype:
                // less is better
                return time < other.time;
            case InfiniteLengthSwype:
            case InfiniteLengthIncreasingDifficulty:
                // more completions are better
                if (count > other.count)
                    return true;
                else if (count < other.count)
                    return false;
                // if counts are the same, the shorter time is better
                return time < other.time;
        }
        // Reached only by a mode the switch does not list; every current constant returns above.
        throw new RuntimeException("Not implemented for: " + gameMode);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // A NaN or infinite time makes put throw JSONException.
        jsonObject.put("time", time);
        switch (gameMode) {
            case Training:
            case FixLengthSwype:
                break;
            case InfiniteLengthSwype:
            case InfiniteLengthIncreasingDifficulty:
                jsonObject.put("count", count);
                break;
        }
        return jsonObject;
    }

    /**
     * Returns an empty string, after logging, when building the JSON fails.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            Log.e("io.prover.NetRequest", "toJsonString: ", e);
            return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GameData)) return false;

        GameData gameData = (GameData) o;

        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        return Float.compare(gameData.time, time) == 0 &&
                count == gameData.count &&
                gameMode == gameData.gameMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal objects share a hash.
        return Objects.hash(gameMode, time, count);
    }

    public long getTimeMs() {
        return timeMs;
    }
}
