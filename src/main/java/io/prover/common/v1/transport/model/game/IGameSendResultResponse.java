/*
 * Reply to a sent result: previous, current and best results, the GameData sent, and a new-record
 * flag.
 */
package io.prover.common.v1.transport.model.game;

public interface IGameSendResultResponse {
    IGameResult getPreviousResult();

    IGameResult getCurrentResult();

    GameData getOriginalGameData();

    IGameResult getBestResult();

    boolean isNewRecord();
}
