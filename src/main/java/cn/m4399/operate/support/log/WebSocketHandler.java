/*
 * A handler that streams formatted log records to a websocket server. Level, filter, formatter,
 * encoding, host, port and id come from a LogConfigReader keyed by this class name. The
 * constructor opens a connection. publish sends each message while the socket is open; otherwise
 * it tries a throttled reconnect and buffers up to 64 messages, which the client sends on open.
 * The client's callbacks run on its own thread, so the buffer is a concurrent queue.
 */
package cn.m4399.operate.support.log;

import android.support.annotation.Keep;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@Keep
public class WebSocketHandler extends Handler {

    private final LogSocketClient logWsClient;
    private final LogConfigReader logProps;
    private final Queue<String> logMsgQueue = new ConcurrentLinkedQueue<>();
    /**
     * Zero until the first reconnect attempt, so the first tryConnect passes the time check.
     */
    private long lastTryReconnectAt;
    private String host;
    private int port;

    private String wsId;


    public WebSocketHandler() {
        logProps = new LogConfigReader(this.getClass().getName());
        configure();

        LogSocketClient logWsClient = null;
        try {
            String uriString = String.format(Locale.getDefault(), "ws://%s:%d?ws_id=%s&type=log_ss", host, port, wsId);
            logWsClient = new LogSocketClient(new URI(uriString));
            logWsClient.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        this.logWsClient = logWsClient;
    }

    private void configure() {
        setLevel(logProps.getLevel("level", Level.ALL));
        setFilter(logProps.getFilter("filter", (Filter) null));
        setFormatter(logProps.getFormatter("formatter", new JSONFormatter()));
        try {
            setEncoding(logProps.getString("encoding", "utf-8"));
        } catch (Exception e) {
            try {
                setEncoding(null);
            } catch (Exception ex) {
                // ignored
            }
        }
        // configure runs before the URI is built, so host, port and wsId are set here first.
        port = logProps.getInt("port", 3000);
        host = logProps.getString("host", "203.0.113.4");
        wsId = logProps.getString("ws_id", "");
        printf("WebSocketHandler props, level: %s, filter: %s, formatter: %s, host: %s, port: %d\n",
                getLevel().getName(), getFilter(), getFormatter().toString(), host, port);
    }

    private class LogSocketClient extends WebSocketClient {

        public LogSocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            printf("[Open] %s\n", getURI().toString());
            // Drains the messages buffered while disconnected, oldest first.
            while (!logMsgQueue.isEmpty()) {
                String tmp = logMsgQueue.poll();
                this.send(tmp);
            }
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            printf("[Close] Disconnected from server: %d, %s, %s(remote)\n",
                    code, reason, remote);
        }

        @Override
        public void onError(Exception ex) {
            printf("[Error] Error occurred: %s\n", ex.getMessage());
            ex.printStackTrace();
        }
    }

    // 距上次尝试超过 20 秒才重连
    private void tryConnect() {
        final long interval = 20000;
        // Example: an attempt 5 s after the last one returns at once; one at 21 s goes ahead.
        if ((System.currentTimeMillis() - lastTryReconnectAt) < interval) {
            return;
        }
        ReadyState readyState = logWsClient.getReadyState();
        // NOT_YET_CONNECTED means the first connect is still pending or never started, so no
        // reconnect is issued.
        if (readyState.equals(ReadyState.NOT_YET_CONNECTED)) {
            return;
        }

        // 尝试连接或重连，出现异常就忽略
        lastTryReconnectAt = System.currentTimeMillis();
        // The time was stamped before this call, so even a failed attempt waits the full 20
        // seconds before the next one.
        try {
            logWsClient.reconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printf(String format, Object... args) {
        System.out.printf(format, args);
    }

    @Override
    public void publish(final LogRecord record) {

        if (!isLoggable(record)) {
            return;
        }

        String message;
        try {
            message = getFormatter().format(record);
        } catch (Exception e) {
            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError(null, e, ErrorManager.FORMAT_FAILURE);
            return;
        }

        try {
            // Null or empty formatter output is skipped.
            if (message != null && message.length() > 0) {
                if (logWsClient.isOpen()) {
                    logWsClient.send(message);
                } else {
                    tryConnect();
                    // Hold 64 items for websocket reconnection. Max: 64 log lines.
                    if (logMsgQueue.size() < 64) {
                        logMsgQueue.offer(message);
                    }
                }
            }
        } catch (Exception ex) {
            // A send failure is reported as WRITE_FAILURE, and that message is not queued.
            reportError(null, ex, ErrorManager.WRITE_FAILURE);
        }
        flush();
    }


    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
        // Closing the handler closes the websocket; messages still in the queue are not sent.
        logWsClient.close();
    }
}
