/*
 * Parses the server's reply to a submitted game. The "current" and "best" objects under "data"
 * each become a GameResult, and the submitted GameData is kept with them. isNewRecord reports the
 * server's best-result flag on the current result.
 */
package io.prover.common.v1.transport.api2.game;

import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.IGameResult;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitGameResultResponse implements IGameSendResultResponse {
    private final GameData originalGameData;
    private final GameResult currentResult;
    private final GameResult bestResult;

    public SubmitGameResultResponse(JSONObject jsonObject, GameData originalGameData) throws JSONException {
        this.originalGameData = originalGameData;
        // "data", "data.current" and "data.best" must all be objects; otherwise JSONException is
        // thrown.
        JSONObject resultJson = jsonObject.getJSONObject("data");

        currentResult = new GameResult(resultJson.getJSONObject("current"));
        bestResult = new GameResult(resultJson.getJSONObject("best"));
    }

    @Override
    public GameData getOriginalGameData() {
        return originalGameData;
    }

    @Override
    public IGameResult getPreviousResult() {
        // Returns null, because this reply carries no previous result.
        return null;
    }

    @Override
    public IGameResult getCurrentResult() {
        return currentResult;
    }

    @Override
    public IGameResult getBestResult() {
        return bestResult;
    }

    @Override
    public boolean isNewRecord() {
        // True when the server marked the just-submitted result as the user's best.
        return currentResult.isUsersBestResult();
    }
}
