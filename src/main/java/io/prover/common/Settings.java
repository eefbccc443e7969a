package io.prover.common;

/**
 * Fixed build-time switches. As interface fields they are constants, so changing one means
 * rebuilding.
 */
public interface Settings {

    /**
     * Process logcat in real time?
     */
    boolean REALTIME_LOG_COLLECTION = true;

    /**
     * How large the logcat watcher is.
     */
    int LOGCAT_WATCHER_LINES = 1024;

    /**
     * Use the test server.
     */
    boolean TEST_SERVER = false;

    /**
     * Allow a fake QR code.
     */
    boolean ALLOW_FAKE_QR_CODE = false;

    /**
     * Fake the swype code.
     */
    boolean FAKE_SWYPE_CODE = false;

    /**
     * Show the current pin digit in bold.
     */
    boolean PIN_CURRENT_DIGIT_BOLD = false;

    /**
     * Show 'share' button.
     */
    boolean SHOW_SHARE_BUTTON = false;
}
