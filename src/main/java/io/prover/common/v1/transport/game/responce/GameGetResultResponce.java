/*
 * Holds the previous and best results parsed from a results reply, each built as a GameResult in
 * the mode the request asked for.
 */
package io.prover.common.v1.transport.game.responce;

import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;

import org.json.JSONException;
import org.json.JSONObject;

public class GameGetResultResponce implements IGameGetResultResponce {
    private final GameResult previousResult, bestResult;

    public GameGetResultResponce(GameMode gameMode, JSONObject json) throws JSONException {
        // org.json's isNull is true for a missing key or an explicit null, and either case leaves
        // the field null, so callers of both getters must check for null.
        this.previousResult = json.isNull("previous_result") ? null  :new GameResult(gameMode, json.getJSONObject("previous_result"));
        this.bestResult = !json.isNull("best_result") ? new GameResult(gameMode, json.getJSONObject("best_result")) : null;
    }

    @Override
    public GameResult getPreviousResult() {
        return previousResult;
    }

    @Override
    public GameResult getBestResult() {
        return bestResult;
    }
}
