/*
 * One ranked game result: mode, country, time, steps, place among all games and within the
 * country, and total games.
 */
package io.prover.common.v1.transport.model.game;

public interface IGameResult {

    GameMode getGameMode();

    String getCountryCode();

    float getGameTime();

    int getStepCount();

    long getPlaceAmongGames();

    long getPlaceAmongCountry();

    long getTotalGames();
}
