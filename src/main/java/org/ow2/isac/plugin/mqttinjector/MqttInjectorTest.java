/*
 * Drives an MQTT injector session end to end against a broker named on the command line, with
 * args[0] as host, args[1] as port and args[2] as base topic. A root SessionObject is built from
 * setup parameters, and a per-session copy is made with createNewSessionObject. One params map is
 * cleared and refilled before each doSample call, so keys from one action never leak into the
 * next. The actions run in order (connect, subscribe, publish, get message, wildcard subscribe,
 * publish, get message, unsubscribe), and each relies on the connection and subscriptions made
 * before it. The assert checks only run when the JVM has assertions enabled.
 */
package org.ow2.isac.plugin.mqttinjector;

import java.util.HashMap;
import java.util.Map;

import org.ow2.clif.scenario.isac.exception.IsacRuntimeException;
import org.ow2.clif.storage.api.ActionEvent;

public class MqttInjectorTest {

    /**
     * Will payload set at connect, which MqttInjectorTest2 expects to read back later.
     */
    public static final String LWT_MESSAGE = "bye-bye";

    public static void main(String[] args) {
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
        // With "enable" set to yes, the connect also registers a last will carrying LWT_MESSAGE on
        // the test topic at QoS 0 with the retain flag.
        params.put("enable", "yes");
        params.put("message", LWT_MESSAGE);
        params.put("topic", args[2]);
        params.put("qos", "0");
        params.put("flags", "retain");
        System.out.println(vu.doSample(0, params, new ActionEvent()).toString(startTime,","));

        params.clear();
        params.put("action type", "MQTT subscribe");
        params.put("policy", "old");
        params.put("qos", "2");
        params.put("size", "10");
        // A missing topic and an empty topic must each raise IsacRuntimeException, which the empty
        // catch swallows; if no exception comes, the assert catches it only with assertions on.
        try {
            vu.doSample(5, params, new ActionEvent()); //topic missing
            assert(false) : "Subscription with missing topic should raise an exception";
        } catch (IsacRuntimeException ex) {}
        params.put("topic", "");
        try {
            vu.doSample(5, params, new ActionEvent()); //topic empty
            assert(false) : "Subscription with empty topic should raise an exception";
        } catch (IsacRuntimeException ex) {}
        params.put("topic", args[2]);
        System.out.println(vu.doSample(5, params, new ActionEvent()).toString(startTime,","));
        
        params.clear();
        params.put("flags", "");
        params.put("action type", "MQTT publish");
        params.put("message", "Hello from client " + vu.doGet("#"));
        // QoS is passed here as "2 - Exactly once", while subscribe uses plain "2".
        params.put("qos", "2 - Exactly once");
        params.put("topic", args[2]);
        System.out.println(vu.doSample(1, params, new ActionEvent()).toString(startTime,","));
        
        params.clear();
        params.put("action type", "MQTT get message");
        // Empty topics and a 2000 timeout are given; the single message published above fills msg,
        // so the second call finds nothing, reports unsuccessful and leaves msg undefined, making
        // doGet throw.
        params.put("topics", "");
        params.put("timeout", "2000");
        params.put("message var", "msg");
        System.out.println(vu.doSample(7, params, new ActionEvent()).toString(startTime, ","));
        System.out.println(vu.doGet("msg")); //message has been received
        assert(!vu.doSample(7, params, new ActionEvent()).successful):"no second message should be received";
        try {
            vu.doGet("msg");
            assert(false):"msg variable should not be defined";
        }catch(IsacRuntimeException ex) {
            //exception expected since msg is not defined 
        }
            
        params.clear();
        params.put("action type", "MQTT subscribe");
        params.put("policy", "old");
        params.put("qos", "2");
        params.put("size", "10");
        // For example, with args[2] "test" this subscribes to "test/#", and the publish below goes
        // to "test/a/b".
        params.put("topic", args[2] + "/#");
        System.out.println(vu.doSample(5, params, new ActionEvent()).toString(startTime,","));

        params.clear();
        params.put("flags", "");
        params.put("action type", "MQTT publish");
        params.put("message", "Good bye from client " + vu.doGet("#"));
        params.put("qos", "2 - Exactly once");
        params.put("topic", args[2] + "/a/b");
        System.out.println(vu.doSample(1, params, new ActionEvent()).toString(startTime,","));
        
        params.clear();
        params.put("action type", "MQTT get message");
        params.put("topics", args[2]);
        params.put("timeout", "2000");
        params.put("message var", "msg");
        // Filtering on "test" alone does not match the received topic "test/a/b", so this get is
        // expected to be unsuccessful; with "test/#" the next get succeeds and stores "test/a/b"
        // in the topic var.
        assert(!vu.doSample(7, params, new ActionEvent()).successful):"This message should be received on topic " + args[2];
        params.put("topics", args[2] + "/#");
        params.put("topic var", "topic");
        System.out.println(vu.doSample(7, params, new ActionEvent()).toString(startTime, ","));
        System.out.println(vu.doGet("msg")); //message has been received
        assert(vu.doGet("topic").equals(args[2] + "/a/b")):"Incorrect actual topic";
         
        params.clear();
        params.put("action type", "MQTT unsubscribe");
        // Only the base topic is unsubscribed here.
        params.put("topic", args[2]);
        System.out.println(vu.doSample(6, params, new ActionEvent()).toString(startTime, ","));
    }

}
