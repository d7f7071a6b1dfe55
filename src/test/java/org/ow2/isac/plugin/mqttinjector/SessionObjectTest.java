/*
 * Both tests need an MQTT broker on localhost:1883. The first launches two example scenarios as
 * child JVMs on the test classpath and checks their report lines; the second drives a session
 * object directly through its action numbers. A nanoTime-based topic keeps each test instance's
 * messages apart from other runs.
 */
package org.ow2.isac.plugin.mqttinjector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.ow2.clif.storage.api.ActionEvent;

public class SessionObjectTest {

    private final String topic = "test/" + System.nanoTime();

    private Process start(String example) throws Exception {
        // Host, port and topic go to the example as arguments, and stderr is merged so every
        // printed line is read in order.
        return new ProcessBuilder("java", "-ea", "-cp",
            System.getProperty("java.class.path"), "org.ow2.isac.plugin.mqttinjector." + example,
            "localhost", "1883", topic).redirectErrorStream(true).start();
    }

    // an example's first lines, each successful report cut to "ok"
    private static String read(Process example, int lines) throws Exception {
        BufferedReader out = new BufferedReader(new InputStreamReader(example.getInputStream()));
        String text = "";
        for (int i = 0; i < lines; i++) {
            // A report line such as "12,MQTT publish,true,3,," becomes "ok"; if the example ends
            // early, readLine returns null and the test fails with an exception.
            text += out.readLine().replaceAll("\\d+,MQTT [a-z ]+,true,\\d+,,", "ok") + ";";
        }
        return text;
    }

    @Test(timeout = 60000)
    public void examplesHandOnTheLastWill() throws Exception {
        Process first = start("MqttInjectorTest");
        String out = read(first, 10);
        first.destroy(); // drops the connection: the broker publishes the last will
        first.waitFor();
        // Group 1 is the repeated "ok;", so group 2 captures the 20-character client id and \2
        // requires the good-bye to name the same client.
        assertTrue(out, out.matches("(ok;){4}Hello from client (\\w{20});(ok;){3}Good bye from client \\2;ok;"));
        Process second = start("MqttInjectorTest2");
        assertEquals("ok;ok;ok;ok;ok;", read(second, 5));
        assertEquals(0, second.waitFor());
    }

    @Test(timeout = 30000)
    public void fullSubscriptionKeepsMessagesByPolicy() {
        Map<String,String> params = new HashMap<>();
        params.put("client id size", "8");
        // The copy is used, as the platform does for each virtual user.
        SessionObject vu = (SessionObject)new SessionObject(params).createNewSessionObject();
        params.put("clientid", "");
        params.put("protocol", "tcp");
        params.put("host", "localhost");
        params.put("port", "1883");
        params.put("timeout_s", "5");
        vu.doSample(0, params, new ActionEvent());
        params.put("qos", "0");
        params.put("size", "1");
        params.put("flags", "");
        // Each policy gets its own size-1 subscription; "end" is not "new", so it keeps its first
        // message.
        for (String policy : new String[] {"old", "new", "end"}) {
            params.put("policy", policy);
            params.put("topic", topic + policy);
            vu.doSample(5, params, new ActionEvent());
        }
        for (String message : new String[] {"old first", "old last", "new first", "new last", "end"}) {
            // The message's first word picks the topic suffix, so "old first" and "old last" both
            // go to the "old" subscription.
            params.put("topic", topic + message.split(" ")[0]);
            params.put("message", message);
            vu.doSample(1, params, new ActionEvent());
        }
        params.put("message var", "msg");
        params.put("timeout", "5000");
        String got = "";
        // messages come in order: once the end topic's is in, the others are too
        for (String policy : new String[] {"end", "old", "new"}) {
            params.put("topics", topic + policy);
            vu.doSample(7, params, new ActionEvent());
            got += vu.doGet("msg") + ";";
        }
        assertEquals("end;old first;new last;", got);
        // All three buffers were emptied above, so taking from any filter times out after 500 ms.
        params.put("topics", "");
        params.put("timeout", "500");
        assertFalse(vu.doSample(7, params, new ActionEvent()).successful);
    }
}
