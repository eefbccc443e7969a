/*
 * Creates an account by posting a login and password to account/register; parse ignores the body
 * and status code and returns true.
 */
package io.prover.common.v1.transport.auth.request;

import io.prover.common.transport.base.INetworkRequestListener;
import io.prover.common.v1.transport.ProverRequest;

import okhttp3.OkHttpClient;

public class RegisterRequest extends ProverRequest<Boolean> {
    private final String login, password;

    public RegisterRequest(OkHttpClient client, String login, String password, INetworkRequestListener<Boolean> listener) {
        super(client, "account/register", listener);

        this.login = login;
        this.password = password;
        parameters
                .add("login", login)
                .add("password", password);
    }

    @Override
    protected Boolean parse(String body, int code) {
        return true;
    }
}
