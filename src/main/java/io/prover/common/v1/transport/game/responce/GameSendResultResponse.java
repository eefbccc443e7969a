/*
 * Parsed reply to a result upload: it pairs the GameData that was sent with the server's current
 * result, the optional previous and best results, and the new-record flag.
 */
package io.prover.common.v1.transport.game.responce;

import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSendResultResponse implements IGameSendResultResponse {
    private final GameResult currentResult, previousResult, bestResult;
    private final boolean isNewRecord;
    private final GameData originalGameData;

    /**
     * current_result and is_new_record are required and throw JSONException when missing;
     * previous_result and best_result become null when absent or null, so their getters may return
     * null.
     */
    public GameSendResultResponse(GameData originalGameData, JSONObject json) throws JSONException {
        this.originalGameData = originalGameData;
        // Every GameResult takes its mode from originalGameData, because GameResult reads none
        // from the JSON.
        this.currentResult = new GameResult(originalGameData.gameMode, json.getJSONObject("current_result"));
        this.previousResult = json.isNull("previous_result") ? null  :new GameResult(originalGameData.gameMode, json.getJSONObject("previous_result"));
        this.bestResult = !json.isNull("best_result") ? new GameResult(originalGameData.gameMode, json.getJSONObject("best_result")) : null;
        this.isNewRecord = json.getBoolean("is_new_record");
    }

    @Override
    public GameData getOriginalGameData() {
        return originalGameData;
    }

    @Override
    public GameResult getCurrentResult() {
        return currentResult;
    }

    @Override
    public GameResult getPreviousResult() {
        return previousResult;
    }

    @Override
    public GameResult getBestResult() {
        return bestResult;
    }

    @Override
    public boolean isNewRecord() {
        return isNewRecord;
    }
}
