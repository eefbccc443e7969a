/*
 * Asks the server for the session's previous and best results in one game mode. The mode is sent
 * as its server string and kept on the request so parse can tag each returned result with it.
 */
package io.prover.common.v1.transport.game.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.transport.base.Session;
import io.prover.common.v1.transport.ProverRequest;
import io.prover.common.v1.transport.game.responce.GameGetResultResponce;
import io.prover.common.v1.transport.model.game.GameMode;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GameGetResultRequest extends ProverRequest<GameGetResultResponce> {
    public final GameMode gameMode;

    public GameGetResultRequest(OkHttpClient client, Session session, GameMode gameMode, INetworkRequestListener<GameGetResultResponce> listener) {
        super(client, "games/result", listener);
        this.gameMode = gameMode;

        parameters
                .add("session_key", session.sessionKey)
                .add("game_type", gameMode.toServerString());
    }

    /**
     * GameResult reads no mode from the JSON, so the stored gameMode is passed in; a body that is
     * not a JSON object throws JSONException.
     */
    @Override
    protected GameGetResultResponce parse(String body, int code) throws IOException, JSONException {
        return new GameGetResultResponce(gameMode, new JSONObject(body));
    }
}
