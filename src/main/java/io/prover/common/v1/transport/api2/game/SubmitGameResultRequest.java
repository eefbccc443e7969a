/*
 * Sends a POST that commits a finished game. It carries the mode, the elapsed time in
 * milliseconds, the score (only for the two infinite modes) and the coordinates when a GeoTag is
 * given. The GameData is kept so that parse can attach it to the SubmitGameResultResponse it
 * builds.
 */
package io.prover.common.v1.transport.api2.game;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.RequestType;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.api2.ProverApi2Request;
import io.prover.common.v1.transport.model.game.GameData;
import io.prover.common.v1.transport.model.game.GameMode;
import io.prover.common.v1.transport.model.game.IGameSendResultResponse;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitGameResultRequest extends ProverApi2Request<IGameSendResultResponse> {

    private final GameData gameData;

    public SubmitGameResultRequest(OkHttpClient client, Session session, GameData gameData, GeoTag geoTag, INetworkRequestListener<IGameSendResultResponse> callback) {
        super(client,
                session,
                RequestType.Post,
                "/gamification/Gamification/CommitResult",
                callback);
        // Stored only so that parse can hand it back with the server's result.
        this.gameData = gameData;

        addParameter("gameType", toServerGameModeString(gameData.gameMode));
        addParameter("timeMilliseconds", gameData.getTimeMs());
        // FixLengthSwype sends no score; both infinite modes send gameData.count as the score.
        if(gameData.gameMode == GameMode.InfiniteLengthSwype || gameData.gameMode == GameMode.InfiniteLengthIncreasingDifficulty){
            addParameter("score", gameData.count);
        }

        // Location is optional; a null geoTag leaves out both latitude and longitude.
        if(geoTag!=null) {
            addParameter("latitude", geoTag.latitude);
            addParameter("longitude", geoTag.longitude);
        }
    }

    /**
     * Uses the same mapping as GetPlayerResultsRequest. Any other mode throws RuntimeException
     * while the request is being built.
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
    protected IGameSendResultResponse parse(String json, int statusCode) throws IOException, JSONException {
        // Parses the body without looking at statusCode. Any JSON error from
        // SubmitGameResultResponse propagates to the caller.
        return new SubmitGameResultResponse(new JSONObject(json), gameData);
    }
}
