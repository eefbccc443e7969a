/*
 * Sends a GET request for the player's best result in one game mode, passing the mode as the
 * GameType parameter. When the reply's "data" is missing or null, parse throws NotFoundException.
 * Otherwise it wraps the reply in a GetUserResultsResponse.
 */
package io.prover.common.v1.transport.api2.game;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.api2.exception.NotFoundException;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameGetResultResponce;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlayerResultsRequest extends ProverApi2Request<IGameGetResultResponce> {

    public GetPlayerResultsRequest(OkHttpClient client, Session session, GameMode gameMode, INetworkRequestListener<IGameGetResultResponce> callback) {
        super(client,
                session,
                RequestType.Get,
                "/gamification/Gamification/GetBestResult",
                callback);

        // This request sends the key as "GameType", while the submit request uses "gameType".
        addParameter("GameType", toServerGameModeString(gameMode));
    }

    /**
     * Maps each enum value to the string that GameResult.parseGameMode accepts back. Any other
     * value throws RuntimeException from the constructor.
     */
    private static String toServerGameModeString(GameMode gameMode) {
        switch (gameMode){
            case InfiniteLengthSwype:
                return "InfiniteLengthSwype";
            case FixLengthSwype:
                return "FixLengthSwype";
            case InfiniteLengthIncreasingDifficulty:
                return "InfiniteLengthSwypeIncreasingDifficulty";
        }
        throw new RuntimeException("Not implemented for: " + gameMode.name());
    }

    @Override
    protected IGameGetResultResponce parse(String json, int statusCode) throws IOException, JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // Under org.json, isNull is true both for an absent key and for JSON null. Either case is
        // reported with 404, whatever statusCode was.
        if (jsonObject.isNull("data")) throw new NotFoundException(jsonObject, 404);
        return new GetUserResultsResponse(jsonObject);
    }
}
