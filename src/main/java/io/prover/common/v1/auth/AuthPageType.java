/*
 * Lists every authentication destination, including the main page and external password reset.
 */
package io.prover.common.v1.auth;

public enum AuthPageType {
    Splash,
    Register,
    Login,
    AuthForChangePin,
    PinLogin,
    CreatePinCode,
    ShowMainPage,
    ForgotPassword,
    Help
}
