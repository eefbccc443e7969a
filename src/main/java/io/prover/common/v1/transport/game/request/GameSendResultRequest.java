/*
 * Uploads a finished game: the session key, the mode, the game data as JSON and, when one is
 * given, a geotag. The reply is parsed with the same GameData, so the response exposes what was
 * sent next to the server's current, previous and best results.
 */
package io.prover.common.v1.transport.game.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.model.GeoTag;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.game.responce.GameSendResultResponse;
import io.prover.common.v1.transport.model.game.GameData;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSendResultRequest extends ProverRequest<GameSendResultResponse> {
    private final GameData gameData;
    public GameSendResultRequest(OkHttpClient client, Session session, GameData gameData, GeoTag geoTag, INetworkRequestListener<GameSendResultResponse> listener) {
        super(client, "games/send_new_result", listener);
        this.gameData = gameData;
        parameters
                .add("session_key", session.sessionKey)
                .add("game_type", gameData.gameMode.toServerString())
                .add("game_data", gameData.toJsonString());
        // Geolocation is optional; with a null geoTag the parameter is left out rather than sent
        // empty.
        if (geoTag != null) {
            parameters.add("geolocation", geoTag.toJsonServerString());
        }
    }

    /**
     * gameData supplies the mode for every parsed GameResult and is kept on the response as the
     * original data.
     */
    @Override
    protected GameSendResultResponse parse(String body, int code) throws IOException, JSONException {
        return new GameSendResultResponse(gameData, new JSONObject(body));
    }
}
