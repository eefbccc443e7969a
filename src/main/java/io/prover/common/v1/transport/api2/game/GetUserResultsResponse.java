/*
 * Reads the single "data" object of a best-result reply into one GameResult. That same object is
 * returned as both the previous and the best result.
 */
package io.prover.common.v1.transport.api2.game;

import io.prover.common.v1.transport.model.game.IGameGetResultResponce;
import io.prover.common.v1.transport.model.game.IGameResult;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserResultsResponse implements IGameGetResultResponce {
    private final GameResult gameResult;

    public GetUserResultsResponse(JSONObject json) throws JSONException {
        // Throws JSONException if "data" is absent or not an object.
        JSONObject data = json.getJSONObject("data");
        gameResult = new GameResult(data);
    }

    @Override
    public IGameResult getPreviousResult() {
        return gameResult;
    }

    @Override
    public IGameResult getBestResult() {
        return gameResult;
    }
}
