/*
 * Each session object holds one MQTT client and serves numbered actions through doSample, which
 * times every call and marks the report failed when an MQTT or interrupt exception escapes.
 * Connect (action 0) creates the client that publish, disconnect, subscribe and unsubscribe then
 * use. Subscriptions fill the received list from the client's delivery callback thread. getMessage
 * (action 7) waits on that list's monitor, takes the oldest matching entry and stores its text and
 * topic in variables, which doGet reads back. Numbers with no case do nothing and still return a
 * successful report.
 */
package org.ow2.isac.plugin.mqttinjector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.ow2.clif.scenario.isac.exception.IsacRuntimeException;
import org.ow2.clif.storage.api.ActionEvent;

// ISAC plug-in injecting MQTT load: each virtual user is a copy of the imported specimen, with its own client
public class SessionObject {

    /**
     * Shared by every session object; it only draws characters for generated client ids.
     */
    private static final Random random = new Random();

    private final int clientIdSize;
    /**
     * Stays null until action 0, so actions 1, 4, 5 and 6 before a connect throw
     * NullPointerException, which doSample does not catch.
     */
    private MqttClient client;
    private String clientId;
    // messages received and not yet taken, oldest first: {topic filter, topic, text}
    private final LinkedList<String[]> received = new LinkedList<>();
    /**
     * Written only by getMessage and read by doGet, keyed by the variable names given in the
     * action's parameters.
     */
    private final Map<String,String> variables = new HashMap<>();

    public SessionObject(Map<String,String> params) {
        // The value must parse as an integer, otherwise NumberFormatException escapes the
        // constructor.
        clientIdSize = Integer.parseInt(params.get("client id size"));
    }

    /**
     * Only the configuration is copied: each copy starts with no client, an empty buffer and no
     * variables.
     */
    private SessionObject(SessionObject specimen) {
        clientIdSize = specimen.clientIdSize;
    }

    public Object createNewSessionObject() {
        return new SessionObject(this);
    }

    public ActionEvent doSample(int number, Map<String,String> params, ActionEvent report) {
        report.type = params.get("action type");
        // The date is set before the action runs, so the duration covers it and getMessage can
        // measure its deadline from it.
        report.date = System.currentTimeMillis();
        report.successful = true;
        try {
            switch (number) {
            case 0: connect(params); break;
            // Any flags string containing "retain" sets the retained flag.
            case 1: client.publish(params.get("topic"), params.get("message").getBytes(),
                        qos(params), params.get("flags").contains("retain")); break;
            case 4: client.disconnect(); client.close(); break;
            case 5: subscribe(params); break;
            case 6: unsubscribe(params.get("topic")); break;
            case 7: getMessage(params, report); break;
            }
        } catch (MqttException | InterruptedException ex) {
            report.successful = false;
            report.comment = ex.toString();
        }
        report.duration = (int)(System.currentTimeMillis() - report.date);
        return report;
    }

    public String doGet(String var) {
        // "#" gives the id chosen by the last connect, or null before any connect.
        if (var.equals("#")) {
            return clientId;
        }
        String value = variables.get(var);
        if (value == null) {
            throw new IsacRuntimeException("Undefined variable: " + var);
        }
        return value;
    }

    // "2" or "2 - Exactly once": the first digit counts
    private static int qos(Map<String,String> params) {
        return params.get("qos").charAt(0) - '0';
    }

    private void connect(Map<String,String> params) throws MqttException {
        clientId = params.get("clientid");
        // An empty id is replaced by clientIdSize random characters from 0-9 and a-z, since
        // forDigit with radix 36 yields lowercase letters; a size of 0 leaves it empty.
        if (clientId.isEmpty()) {
            StringBuilder id = new StringBuilder();
            while (id.length() < clientIdSize) {
                id.append(Character.forDigit(random.nextInt(36), 36));
            }
            clientId = id.toString();
        }
        client = new MqttClient(params.get("protocol") + "://" + params.get("host") + ":" + params.get("port"),
            clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setConnectionTimeout(Integer.parseInt(params.get("timeout_s")));
        // The will is set only when "enable" is exactly "yes", and it reuses the topic, message,
        // qos and flags keys that publish reads.
        if ("yes".equals(params.get("enable"))) {
            options.setWill(params.get("topic"), params.get("message").getBytes(),
                qos(params), params.get("flags").contains("retain"));
        }
        client.connect(options);
    }

    private void subscribe(Map<String,String> params) throws MqttException {
        String filter = params.get("topic");
        if (filter == null || filter.isEmpty()) {
            throw new IsacRuntimeException("MQTT subscribe needs a topic");
        }
        // Caps how many undelivered messages this filter keeps in the buffer.
        int size = Integer.parseInt(params.get("size"));
        boolean keepNew = "new".equals(params.get("policy"));
        // the listener is in place before the broker delivers the retained message
        client.subscribe(filter, qos(params), (topic, message) -> {
            synchronized (received) {
                List<String[]> buffer = received.stream().filter(each -> each[0].equals(filter)).collect(Collectors.toList());
                // Once a filter's share is full, policy "new" drops its oldest entry to make room,
                // and any other policy discards the incoming message; with size 1, "old" keeps its
                // first message and "new" its last.
                if (buffer.size() >= size) {
                    if (!keepNew) {
                        return;
                    }
                    received.remove(buffer.get(0));
                }
                // The payload is decoded with the platform default charset.
                received.add(new String[] {filter, topic, new String(message.getPayload())});
                // Wakes getMessage callers waiting on the same monitor.
                received.notifyAll();
            }
        });
    }

    private void unsubscribe(String filter) throws MqttException {
        // Buffered entries are matched to the filter with equals, so the string must be exactly
        // the one passed to subscribe.
        client.unsubscribe(filter);
        synchronized (received) {
            received.removeIf(each -> each[0].equals(filter));
        }
    }

    private void getMessage(Map<String,String> params, ActionEvent report) throws InterruptedException {
        String topics = params.get("topics");
        // Filters are separated by ";", and an empty string accepts messages from any filter.
        List<String> filters = Arrays.asList(topics.split(";"));
        // For example a report date of 1000 and timeout "5000" give a deadline of 6000.
        long end = report.date + Long.parseLong(params.get("timeout"));
        String[] message;
        synchronized (received) {
            while (true) {
                message = received.stream().filter(each -> topics.isEmpty() || filters.contains(each[0])).findFirst().orElse(null);
                long left = end - System.currentTimeMillis();
                if (message != null || left <= 0) {
                    break;
                }
                // Reached only with left above zero, so the wait never becomes unbounded; the loop
                // re-checks because a wake-up may concern another filter.
                received.wait(left);
            }
            // When time ran out the message is null and nothing is removed.
            received.remove(message);
        }
        if (message == null) {
            // Clearing both variables on a timeout makes doGet throw instead of returning an
            // earlier message.
            variables.remove(params.get("message var"));
            variables.remove(params.get("topic var"));
            report.successful = false;
            report.comment = "no message in time";
        } else {
            variables.put(params.get("message var"), message[2]);
            // The topic variable is optional; without it only the message text is stored.
            if (params.get("topic var") != null) {
                variables.put(params.get("topic var"), message[1]);
            }
        }
    }
}
