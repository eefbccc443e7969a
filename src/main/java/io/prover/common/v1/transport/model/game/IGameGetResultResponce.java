/*
 * Reply holding a previous and a best game result.
 */
package io.prover.common.v1.transport.model.game;

public interface IGameGetResultResponce {
    IGameResult getPreviousResult();

    IGameResult getBestResult();


}
