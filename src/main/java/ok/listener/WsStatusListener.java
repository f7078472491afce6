package ok.listener;

import okhttp3.Response;
import okio.ByteString;

/**
 * Callbacks of {@link ok.WsManager}: socket state changes and incoming frames. Every callback does
 * nothing by default, so a listener overrides only what it needs.
 */
public abstract class WsStatusListener {

    public void onOpen(Response response) {
    }

    /**
     * A text frame, with the object parsed from it (null when it could not be parsed).
     */
    public <T> void onMessage(String text, T data) {
    }

    public void onMessage(ByteString bytes) {
    }

    public void onReconnect() {
    }

    public void onConnecting() {
    }

    public void onClosing(int code, String reason) {
    }

    public void onClosed(int code, String reason) {
    }

    public void onFailure(Throwable t, Response response) {
    }

    public void onDisconnect() {
    }
}
