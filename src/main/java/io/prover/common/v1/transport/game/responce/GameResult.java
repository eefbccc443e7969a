/*
 * Reads one game result from JSON. The time and the optional step count go into a GameData with
 * the mode supplied by the caller, and the timestamp and ranking come from the top level and from
 * the nested total object.
 */
package io.prover.common.v1.transport.game.responce;

import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameResult;

import org.json.JSONException;
import org.json.JSONObject;

public class GameResult implements IGameResult {
    private final GameData gameData;
    private final long timestamp, placeAmongGames, totalGames, placeAmongCountry;

    public GameResult(GameMode gameMode, JSONObject json) throws JSONException {
        float time = (float) json.getDouble("time");
        // A missing count becomes -1.
        int count = json.optInt("count", -1);
        this.gameData = new GameData(gameMode, count, time);
        // Multiplied by 1000 from seconds to milliseconds, so 1700 becomes 1700000; getLong throws
        // JSONException if datetime is missing.
        this.timestamp = json.getLong("datetime") * 1000L;
        // total is required, and getJSONObject throws JSONException if it is absent.
        JSONObject totalJson = json.getJSONObject("total");
        this.placeAmongGames = totalJson.getLong("place_among_games");
        this.totalGames = totalJson.getLong("number_of_games");
        // The country place takes the same value as the place among all games.
        this.placeAmongCountry = placeAmongGames;
    }

    @Override
    public long getPlaceAmongGames() {
        return placeAmongGames;
    }

    @Override
    public long getPlaceAmongCountry() {
        return placeAmongCountry;
    }

    @Override
    public long getTotalGames() {
        return totalGames;
    }

    @Override
    public GameMode getGameMode() {
        return gameData.gameMode;
    }

    @Override
    public float getGameTime() {
        return gameData.time;
    }

    @Override
    public int getStepCount() {
        return gameData.count;
    }

    @Override
    public String getCountryCode() {
        return "RU";
    }
}
