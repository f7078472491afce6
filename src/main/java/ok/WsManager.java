package ok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ralrofen.common.router.provider.IMessageProvider;
import com.ralrofen.common.router.provider.MessageProvider;
import com.ralrofen.libs.BaseApplication;
import com.ralrofen.libs.utils.EventBusHelper;
import com.ralrofen.libs.utils.json.JsonUtil;
import com.ralrofen.message.entity.CommonMessageResponseEntity;
import com.ralrofen.message.msgenum.MessageRoomType;
import com.ralrofen.message.msgenum.MessageTypeEnum;
import com.ralrofen.message.msgenum.ReceiveChatRoomMsgEvent;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ok.listener.WsStatusListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The chat websocket (OkHttp): one connection to {@link #getWsUrl()}, its state, the chat-room
 * group ids and chat-room status the server gives this client, and the listeners told about state
 * changes and incoming frames (always on the main thread).
 *
 * Every text frame is parsed into a {@link CommonMessageResponseEntity} for the listeners. A
 * connection that drops without {@link #stopConnect()} is opened again after a growing pause
 * (and at once when the network comes back, see {@link #registerNetworkStatusChangedListener()}).
 */
public class WsManager {

    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_RECONNECT = 2;
    public static final int STATUS_DISCONNECTED = -1;

    /** Normal closure code of a websocket. */
    private static final int CLOSE_NORMAL = 1000;
    private static final long RECONNECT_BASE_MS = 2_000L;
    private static final long RECONNECT_MAX_MS = 60_000L;

    private static volatile WsManager instance;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<WsStatusListener> listeners = new CopyOnWriteArrayList<>();

    private volatile String wsUrl;
    private volatile int status = STATUS_DISCONNECTED;
    private WebSocket webSocket;
    /** True after {@link #stopConnect()}: a closed connection then stays closed. */
    private volatile boolean manualClose = false;
    private int reconnectCount = 0;
    private final Runnable reconnectTask = () -> {
        synchronized (WsManager.this) {
            if (!manualClose && status == STATUS_RECONNECT) {
                startConnect();
            }
        }
    };
    private ConnectivityManager.NetworkCallback networkCallback;

    /** Group ids of the common, male, female and anonymous rooms, as the server assigns them. */
    private volatile String groupId = "";
    private volatile String maleGroupId = "";
    private volatile String femaleGroupId = "";
    private volatile String anonymousGroupId = "";
    /** This user's status in the chat rooms: 0 away, 1 online, 2 invisible. */
    private volatile Integer selfChatroomStatus = null;
    /** The user id the server says this connection belongs to. */
    private volatile String selfUserId = "";

    private WsManager(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    /**
     * Makes a manager for wsUrl the default one. An existing manager for another address is
     * closed and moved to wsUrl, keeping its listeners; call {@link #startConnect()} to connect.
     */
    public static synchronized WsManager init(String wsUrl) {
        if (instance == null) {
            instance = new WsManager(wsUrl);
        } else if (!wsUrl.equals(instance.wsUrl)) {
            instance.stopConnect();
            instance.wsUrl = wsUrl;
        }
        return instance;
    }

    public static WsManager getDefault() {
        return instance;
    }

    public String getWsUrl() {
        return wsUrl;
    }

    public int getCurrentStatus() {
        return status;
    }

    public boolean isWsConnected() {
        return status == STATUS_CONNECTED;
    }

    public boolean isWsConnecting() {
        return status == STATUS_CONNECTING;
    }

    public boolean isWsReconnect() {
        return status == STATUS_RECONNECT;
    }

    public boolean isWsDisconnected() {
        return status == STATUS_DISCONNECTED;
    }

    /**
     * Opens the connection unless it is open or being opened.
     */
    public synchronized void startConnect() {
        mainHandler.removeCallbacks(reconnectTask);
        if (status == STATUS_CONNECTED || status == STATUS_CONNECTING) {
            return;
        }
        manualClose = false;
        status = STATUS_CONNECTING;
        notifyListeners(WsStatusListener::onConnecting);
        Request request;
        try {
            request = new Request.Builder().url(wsUrl).build();
        } catch (IllegalArgumentException e) {
            // Not a websocket address: nothing to connect to.
            status = STATUS_DISCONNECTED;
            manualClose = true;
            notifyListeners(listener -> listener.onFailure(e, null));
            return;
        }
        webSocket = CLIENT.newWebSocket(request, new SocketListener());
    }

    /**
     * Closes the connection and keeps it closed (no reconnect) until the next connect.
     */
    public synchronized void stopConnect() {
        manualClose = true;
        mainHandler.removeCallbacks(reconnectTask);
        WebSocket socket = webSocket;
        webSocket = null;
        boolean wasOpen = status != STATUS_DISCONNECTED;
        status = STATUS_DISCONNECTED;
        if (socket != null) {
            socket.close(CLOSE_NORMAL, "closed by client");
        }
        if (wasOpen) {
            notifyListeners(WsStatusListener::onDisconnect);
        }
    }

    /**
     * Closes the current connection and connects to wsUrl (e.g. the same server with a new token).
     */
    public synchronized void disConnectAndReConnect(String wsUrl) {
        stopConnect();
        this.wsUrl = wsUrl;
        reconnectCount = 0;
        startConnect();
    }

    /**
     * Asks for a new connection now, unless one is open.
     */
    public synchronized void onReconnect() {
        if (status == STATUS_CONNECTED) {
            return;
        }
        if (status == STATUS_CONNECTING) {
            // A stuck attempt is dropped for a fresh one.
            WebSocket socket = webSocket;
            webSocket = null;
            if (socket != null) {
                socket.cancel();
            }
            status = STATUS_DISCONNECTED;
        }
        reconnectCount = 0;
        startConnect();
    }

    /**
     * Sends a text frame; true only when it was handed to an open socket.
     */
    public boolean sendMessage(String message) {
        WebSocket socket = webSocket;
        if (socket == null || status != STATUS_CONNECTED || message == null) {
            return false;
        }
        return socket.send(message);
    }

    public void setWsStatusListener(WsStatusListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(WsStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reconnects as soon as the device has a network again (while not closed on purpose).
     */
    public synchronized void registerNetworkStatusChangedListener() {
        if (networkCallback != null || !BaseApplication.Companion.mAppContextIsInit()) {
            return;
        }
        Context context = BaseApplication.Companion.getGContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mainHandler.post(() -> {
                    if (!manualClose && status != STATUS_CONNECTED && status != STATUS_CONNECTING) {
                        reconnectCount = 0;
                        startConnect();
                    }
                });
            }
        };
        try {
            manager.registerDefaultNetworkCallback(callback);
            networkCallback = callback;
        } catch (RuntimeException e) {
            // Without the permission or the service, reconnects wait for the timer alone.
        }
    }

    public synchronized void unregisterNetworkStatusChangedListener() {
        if (networkCallback == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) BaseApplication.Companion.getGContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (manager != null) {
                manager.unregisterNetworkCallback(networkCallback);
            }
        } catch (RuntimeException e) {
            // Already gone.
        }
        networkCallback = null;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMaleGroupId() {
        return maleGroupId;
    }

    public String getFemaleGroupId() {
        return femaleGroupId;
    }

    public String getAnonymousGroupId() {
        return anonymousGroupId;
    }

    public Integer getSelfChatroomStatus() {
        return selfChatroomStatus;
    }

    private interface ListenerCall {
        void call(WsStatusListener listener);
    }

    private void notifyListeners(ListenerCall call) {
        mainHandler.post(() -> {
            for (WsStatusListener listener : listeners) {
                call.call(listener);
            }
        });
    }

    /** After a drop: waits longer after each failed attempt, then connects again. */
    private synchronized void scheduleReconnect() {
        if (manualClose) {
            return;
        }
        status = STATUS_RECONNECT;
        notifyListeners(WsStatusListener::onReconnect);
        long delay = Math.min(RECONNECT_BASE_MS << Math.min(reconnectCount, 5), RECONNECT_MAX_MS);
        reconnectCount++;
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.postDelayed(reconnectTask, delay);
    }

    /**
     * Takes what the manager itself keeps from a frame (group ids, chat-room status) and turns
     * chat-room messages and error codes into app events.
     */
    private void keepFromFrame(CommonMessageResponseEntity frame) {
        String type = frame.getType();
        if (MessageTypeEnum.CONNECTED.getValue().equals(type)) {
            selfUserId = frame.getUserId();
        } else if (MessageTypeEnum.GROUP_UID.getValue().equals(type)) {
            groupId = orEmpty(frame.getGroupId());
            maleGroupId = orEmpty(frame.getMaleGroupId());
            femaleGroupId = orEmpty(frame.getFemaleGroupId());
            anonymousGroupId = orEmpty(frame.getAnonymousGroupId());
            selfChatroomStatus = frame.getChatroomStatus();
        } else if (MessageTypeEnum.SET_GROUP_STATUS.getValue().equals(type)) {
            if (!TextUtils.isEmpty(selfUserId) && selfUserId.equals(frame.getImChatRoomUserId())) {
                selfChatroomStatus = frame.getChatroomStatus();
            }
        } else if (MessageTypeEnum.SAY_TO_GROUP.getValue().equals(type)
                || MessageTypeEnum.SAY_TO_ANONYMOUS_GROUP.getValue().equals(type)) {
            String groupType = frame.getGroupType();
            if (TextUtils.isEmpty(groupType)) {
                groupType = MessageTypeEnum.SAY_TO_ANONYMOUS_GROUP.getValue().equals(type)
                        ? MessageRoomType.ANONYMOUS.getValue() : MessageRoomType.COMMON.getValue();
            }
            EventBusHelper.post(new ReceiveChatRoomMsgEvent(groupType));
        } else if (MessageTypeEnum.RECALL.getValue().equals(type) && !TextUtils.isEmpty(frame.getGroupType())) {
            // A chat-room message was taken back: the room shows its history again.
            EventBusHelper.post(new ReceiveChatRoomMsgEvent(frame.getGroupType()));
        } else if (MessageTypeEnum.ERROR.getValue().equals(type) && frame.getCode() != 0) {
            int code = frame.getCode();
            mainHandler.post(() -> {
                IMessageProvider service = MessageProvider.Companion.getInstance().getService();
                if (service != null) {
                    service.receiverMessageError(code);
                }
            });
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private final class SocketListener extends WebSocketListener {

        private boolean current(WebSocket socket) {
            return socket == webSocket;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (WsManager.this) {
                if (!current(socket)) {
                    return;
                }
                status = STATUS_CONNECTED;
                reconnectCount = 0;
            }
            notifyListeners(listener -> listener.onOpen(response));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            if (!current(socket)) {
                return;
            }
            CommonMessageResponseEntity frame = null;
            try {
                frame = JsonUtil.fromJson(text, CommonMessageResponseEntity.class);
            } catch (RuntimeException e) {
                // Not a JSON object: the listeners get the text alone.
            }
            if (frame != null && frame.getType() != null) {
                keepFromFrame(frame);
            }
            CommonMessageResponseEntity data = frame;
            notifyListeners(listener -> listener.onMessage(text, data));
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            if (!current(socket)) {
                return;
            }
            notifyListeners(listener -> listener.onMessage(bytes));
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(CLOSE_NORMAL, null);
            if (!current(socket)) {
                return;
            }
            notifyListeners(listener -> listener.onClosing(code, reason));
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            synchronized (WsManager.this) {
                if (!current(socket)) {
                    return;
                }
                webSocket = null;
                status = STATUS_DISCONNECTED;
            }
            notifyListeners(listener -> listener.onClosed(code, reason));
            scheduleReconnect();
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            synchronized (WsManager.this) {
                if (!current(socket)) {
                    return;
                }
                webSocket = null;
                status = STATUS_DISCONNECTED;
            }
            notifyListeners(listener -> listener.onFailure(t, response));
            scheduleReconnect();
        }
    }
}
