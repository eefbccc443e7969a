/*
 * Builds a read-only game result from one server JSON object. It reads the score, the time
 * (converted from milliseconds to seconds), the world and country places, the country code and a
 * best-result flag. The server's game-type string is mapped to a GameMode. The getters then expose
 * these values through IGameResult.
 */
package io.prover.common.v1.transport.api2.game;

import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameResult;

import org.json.JSONException;
import org.json.JSONObject;

public class GameResult implements IGameResult {

    private final int	score;
    private final float	time;
    private final GameMode gameMode;
    private final String countryCode;
    private final int placeInWorld;
    private final int placeInCountry;
    private final boolean usersBestResult;

    public GameResult(JSONObject gameResultJson) throws JSONException {
        // A missing score becomes 0, and a missing place becomes Integer.MAX_VALUE. The other keys
        // use get*, so a missing one throws JSONException and aborts the constructor.
        score = gameResultJson.optInt("score", 0);
        // The float division keeps fractions, so 12345 ms becomes 12.345f seconds.
        time = gameResultJson.getLong("timeMilliseconds") / 1000f; // seconds
        gameMode = parseGameMode(gameResultJson.getString("gameType"));
        countryCode = gameResultJson.getString("countryCode");
        placeInWorld = gameResultJson.optInt("placeInWorld", Integer.MAX_VALUE);
        placeInCountry = gameResultJson.optInt("placeInCountry", Integer.MAX_VALUE);
        usersBestResult = gameResultJson.getBoolean("usersBestResult");
    }

    /**
     * Each server string maps to one enum value; note that
     * "InfiniteLengthSwypeIncreasingDifficulty" maps to InfiniteLengthIncreasingDifficulty. Any
     * other string throws JSONException, so the whole result fails to parse.
     */
    private static GameMode parseGameMode(String gameType) throws JSONException {
        switch (gameType) {
            case "FixLengthSwype":
                return GameMode.FixLengthSwype;
            case "InfiniteLengthSwype":
                return GameMode.InfiniteLengthSwype;
            case "InfiniteLengthSwypeIncreasingDifficulty":
                return GameMode.InfiniteLengthIncreasingDifficulty;
        }
        throw new JSONException("Failed to parse game mode: " + gameType);
    }

    @Override
    public long getPlaceAmongGames() {
        // Widens the stored int to long; it is Integer.MAX_VALUE when the server sent no world
        // place.
        return placeInWorld;
    }

    @Override
    public long getPlaceAmongCountry() {
        return placeInCountry;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public long getTotalGames() {
        // Reports 0, because no total is read from the JSON.
        return 0;
    }

    @Override
    public float getGameTime() {
        return time;
    }

    @Override
    public int getStepCount() {
        // The step count is the parsed "score" field.
        return score;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    public boolean isUsersBestResult() {
        return usersBestResult;
    }
}
