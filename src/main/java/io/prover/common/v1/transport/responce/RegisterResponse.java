/*
 * An immutable login and password pair, exposed as public final fields.
 */
package io.prover.common.v1.transport.responce;

public class RegisterResponse {
    public final String login;
    public final String password;

    public RegisterResponse(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
