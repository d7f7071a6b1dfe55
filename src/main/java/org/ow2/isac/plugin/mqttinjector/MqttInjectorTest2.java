/*
 * Reads back the retained last-will message that MqttInjectorTest leaves on args[2], then clears
 * it, using the same host, port and topic arguments. It connects with the will disabled,
 * subscribes, takes one message into msg and asserts that it equals LWT_MESSAGE. It then publishes
 * an empty retained message and disconnects.
 */
package org.ow2.isac.plugin.mqttinjector;

import java.util.HashMap;
import java.util.Map;

import org.ow2.clif.storage.api.ActionEvent;

public class MqttInjectorTest2 {

    public static void main (String[] args) {
        long startTime = System.currentTimeMillis();
        Map<String,String> params = new HashMap<>();
        params.put("client id size", "20");
        SessionObject so = new SessionObject(params);
        SessionObject vu = (SessionObject)so.createNewSessionObject();
        
        params.clear();
        params.put("action type", "MQTT connect");
        params.put("clientid", "");
        params.put("host", args[0]);
        params.put("port", args[1]);
        params.put("protocol", "tcp");
        params.put("timeout_s", "10");
        params.put("enable", "no");
        System.out.println(vu.doSample(0, params, new ActionEvent()).toString(startTime,","));

        params.clear();
        params.put("action type", "MQTT subscribe");
        params.put("policy", "old");
        params.put("qos", "2");
        params.put("size", "2");
        params.put("topic", args[2]);
        System.out.println(vu.doSample(5, params, new ActionEvent()).toString(startTime,","));

        params.clear();
        params.put("action type", "MQTT get message");
        params.put("topics", args[2]);
        params.put("timeout", "2000");
        params.put("message var", "msg");
        System.out.println(vu.doSample(7, params, new ActionEvent()).toString(startTime, ","));
        // Under MQTT the broker sends a will only when a connection ends without a DISCONNECT, and
        // MqttInjectorTest never issues a disconnect action.
        assert(vu.doGet("msg").equals(MqttInjectorTest.LWT_MESSAGE));

        params.clear();
        params.put("flags", "retain");
        params.put("action type", "MQTT publish");
        // Under MQTT, an empty payload with the retain flag removes the retained message on the
        // topic, so a rerun finds no will unless MqttInjectorTest runs again first.
        params.put("message", "");
        params.put("qos", "2");
        params.put("topic", args[2]);
        System.out.println(vu.doSample(1, params, new ActionEvent()).toString(startTime,","));

        params.clear();
        params.put("action type", "MQTT disconnect");
        System.out.println(vu.doSample(4, params, new ActionEvent()).toString(startTime, ","));

    }
}
