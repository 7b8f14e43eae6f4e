/*
 * Stands in for the Ably realtime service that the messenger (InstantMessengerMain, ImChannel) reaches through
 * ably-java's AblyRealtime. A websocket server on 127.0.0.1 that speaks Ably's realtime protocol with ably-java's own
 * ProtocolMessage and ProtocolSerializer: it reads the client's frames as msgpack or JSON, as its "format" parameter
 * says, and answers in JSON text frames, which ably-java reads in either format (ProtocolSerializer's msgpack writer
 * writes only the fields a client sends). A new socket gets CONNECTED; HEARTBEAT is answered; ATTACH gets ATTACHED
 * and a SYNC of the channel's present members; DETACH gets DETACHED; MESSAGE and PRESENCE get an ACK and go, with
 * ids, timestamps and connection ids filled in, to every connection attached to the channel (messages to the
 * publisher too unless it asked for echo=false); CLOSE gets CLOSED. A connection's members leave when it detaches or
 * goes. Any token or key is accepted. A plain HTTP request (the client's connectivity check, sent here as its proxy)
 * gets Java-WebSocket's 404, which the client reads as "no connectivity".
 */
package com.taldarel.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.ably.lib.types.ConnectionDetails;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;
import io.ably.lib.types.ProtocolMessage;
import io.ably.lib.types.ProtocolSerializer;

public class AblyStandIn extends WebSocketServer {

    private static class Connection {
        String id;
        String clientId;
        boolean echo;
        boolean json;
    }

    private final Map<String, Set<WebSocket>> attached = new HashMap<>();
    private final Map<String, Map<String, PresenceMessage>> members = new HashMap<>();
    private int connectionCount;

    public AblyStandIn(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
    }

    @Override
    public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
        Map<String, String> query = new HashMap<>();
        String descriptor = handshake.getResourceDescriptor();
        if (descriptor.contains("?")) {
            for (String pair : descriptor.substring(descriptor.indexOf('?') + 1).split("&")) {
                String[] keyValue = pair.split("=", 2);
                try {
                    query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        Connection connection = new Connection();
        connection.id = "standin-" + (++connectionCount);
        connection.clientId = query.get("clientId");
        connection.echo = !"false".equals(query.get("echo"));
        connection.json = "json".equals(query.get("format"));
        socket.setAttachment(connection);

        JsonObject details = new JsonObject();
        details.addProperty("clientId", connection.clientId);
        details.addProperty("connectionKey", connection.id + "!key");
        details.addProperty("serverId", "127.0.0.1");
        // 0 tells ably-java not to time the connection out for lack of traffic, so no heartbeats need sending.
        details.addProperty("maxIdleInterval", 0L);
        details.addProperty("connectionStateTtl", 120000L);
        ProtocolMessage connected = new ProtocolMessage(ProtocolMessage.Action.connected);
        connected.connectionId = connection.id;
        connected.connectionDetails = new Gson().fromJson(details, ConnectionDetails.class);
        send(socket, connected);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            handle(socket, ProtocolSerializer.fromJSON(text));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer bytes) {
        byte[] packed = new byte[bytes.remaining()];
        bytes.get(packed);
        try {
            // ably-java sends binary frames in both formats: JSON ones hold the JSON text.
            Connection connection = socket.getAttachment();
            handle(socket, connection.json ? ProtocolSerializer.fromJSON(new String(packed, "UTF-8")) : ProtocolSerializer.readMsgpack(packed));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        for (String channel : new ArrayList<>(attached.keySet())) {
            detach(socket, channel);
        }
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        ex.printStackTrace();
    }

    private synchronized void handle(WebSocket socket, ProtocolMessage message) {
        Connection connection = socket.getAttachment();
        switch (message.action) {
            case heartbeat:
                ProtocolMessage heartbeat = new ProtocolMessage(ProtocolMessage.Action.heartbeat);
                heartbeat.id = message.id;
                send(socket, heartbeat);
                break;
            case attach:
                attached.computeIfAbsent(message.channel, k -> new LinkedHashSet<>()).add(socket);
                Map<String, PresenceMessage> present = members.computeIfAbsent(message.channel, k -> new LinkedHashMap<>());
                ProtocolMessage attachedReply = new ProtocolMessage(ProtocolMessage.Action.attached, message.channel);
                if (!present.isEmpty()) {
                    attachedReply.flags = 1 << ProtocolMessage.Flag.has_presence.ordinal();
                }
                send(socket, attachedReply);
                if (!present.isEmpty()) {
                    // A channel serial with an empty cursor after the colon tells the client the sync is complete.
                    ProtocolMessage sync = new ProtocolMessage(ProtocolMessage.Action.sync, message.channel);
                    sync.channelSerial = "sync:";
                    sync.presence = present.values().toArray(new PresenceMessage[0]);
                    send(socket, sync);
                }
                break;
            case detach:
                detach(socket, message.channel);
                send(socket, new ProtocolMessage(ProtocolMessage.Action.detached, message.channel));
                break;
            case message:
            case presence:
                ProtocolMessage ack = new ProtocolMessage(ProtocolMessage.Action.ack);
                ack.msgSerial = message.msgSerial;
                ack.count = 1;
                send(socket, ack);
                message.id = connection.id + ":" + message.msgSerial;
                message.connectionId = connection.id;
                message.timestamp = System.currentTimeMillis();
                if (message.action == ProtocolMessage.Action.message) {
                    for (int i = 0; i < message.messages.length; i++) {
                        fill(message.messages[i], connection, message, i);
                    }
                } else {
                    Map<String, PresenceMessage> channelMembers = members.computeIfAbsent(message.channel, k -> new LinkedHashMap<>());
                    for (int i = 0; i < message.presence.length; i++) {
                        PresenceMessage member = message.presence[i];
                        fill(member, connection, message, i);
                        if (member.action == PresenceMessage.Action.leave) {
                            channelMembers.remove(member.memberKey());
                        } else {
                            PresenceMessage entry = (PresenceMessage) member.clone();
                            entry.action = PresenceMessage.Action.present;
                            channelMembers.put(member.memberKey(), entry);
                        }
                    }
                }
                for (WebSocket other : attached.getOrDefault(message.channel, new LinkedHashSet<WebSocket>())) {
                    if (other != socket || connection.echo || message.action == ProtocolMessage.Action.presence) {
                        send(other, message);
                    }
                }
                break;
            case close:
                send(socket, new ProtocolMessage(ProtocolMessage.Action.closed));
                break;
            default:
                break;
        }
    }

    private void fill(io.ably.lib.types.BaseMessage item, Connection connection, ProtocolMessage message, int index) {
        if (item.id == null) {
            item.id = message.id + ":" + index;
        }
        if (item.clientId == null) {
            item.clientId = connection.clientId;
        }
        item.connectionId = connection.id;
        item.timestamp = message.timestamp;
    }

    // Takes the socket off the channel and sends a leave for each member its connection had entered there.
    private void detach(WebSocket socket, String channel) {
        Set<WebSocket> sockets = attached.get(channel);
        if (sockets == null || !sockets.remove(socket)) {
            return;
        }
        Connection connection = socket.getAttachment();
        List<PresenceMessage> leaves = new ArrayList<>();
        Iterator<PresenceMessage> present = members.get(channel).values().iterator();
        while (present.hasNext()) {
            PresenceMessage member = present.next();
            if (connection.id.equals(member.connectionId)) {
                present.remove();
                PresenceMessage leave = (PresenceMessage) member.clone();
                leave.action = PresenceMessage.Action.leave;
                // ably-java keeps the member unless the leave's id (connection:serial:index) is past the entry's.
                String[] id = member.id.split(":");
                leave.id = id[0] + ":" + id[1] + ":" + (Long.parseLong(id[2]) + 1);
                leave.timestamp = System.currentTimeMillis();
                leaves.add(leave);
            }
        }
        if (!leaves.isEmpty()) {
            ProtocolMessage message = new ProtocolMessage(ProtocolMessage.Action.presence, channel);
            message.presence = leaves.toArray(new PresenceMessage[0]);
            for (WebSocket other : sockets) {
                send(other, message);
            }
        }
    }

    private void send(WebSocket socket, ProtocolMessage message) {
        if (!socket.isOpen()) {
            return;
        }
        try {
            socket.send(new String(ProtocolSerializer.writeJSON(message), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
