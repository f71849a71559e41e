/*
 * Drives the app against a RabbitMQ broker while the test plays the backend. A class-wide
 * "backend" queue collects every request the app sends. Before each test the test waits for the
 * app's registration request and keeps its replyTo queue as the device queue. The test then
 * answers with messages whose type is set in the "messageType" header. next() picks the wanted
 * request type out of the stream. await() polls app state while draining the main looper, so
 * broadcasts and results posted there take effect.
 */
package com.galritro.apac.speedassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.galritro.apac.common.db.CommonDatabase;
import com.galritro.apac.speedassist.model.Environment;
import com.galritro.apac.speedassist.service.SpeedAssistService;
import com.galritro.apac.speedassist.ui.SpeedAssistActivity;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The app against the broker that .ci/run starts, with the test as the backend. */
@RunWith(RobolectricTestRunner.class)
public class CommsTest {

    private final Host host = new Host();
    private final App app = (App) host.app;
    private final Settings settings = new Settings(app);
    /**
     * Static because the consumer is registered once per class and shared by all tests;
     * forgetRequests empties it between tests.
     */
    private static final LinkedBlockingQueue<Delivery> requests = new LinkedBlockingQueue<>();
    private static Connection connection;
    private static Channel channel;
    private final List<Intent> configChanges = new ArrayList<>();
    private String deviceQueue;

    @BeforeClass
    public static void connectBackend() throws Exception {
        // Uses the client library's default host, port and credentials.
        connection = new ConnectionFactory().newConnection();
        channel = connection.createChannel();
        // Not durable, exclusive to this connection and auto-deleted, so the queue disappears when
        // closeBackend closes the connection.
        channel.queueDeclare("backend", false, true, true, null);
        // Auto-ack consumer; each delivery arrives on a client thread and goes into the blocking
        // queue. The cancel callback does nothing.
        channel.basicConsume("backend", true, (tag, delivery) -> requests.add(delivery), tag -> { });
    }

    @AfterClass
    public static void closeBackend() throws Exception {
        connection.close();
    }

    @Before
    public void awaitRegistration() throws Exception {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each config-changed broadcast is kept so the tests can count and inspect them.
                configChanges.add(intent);
            }
        }, new IntentFilter("sa.config.changed"));
        // Blocks until the app has registered, so every test starts with the device queue known.
        // reply() depends on this.
        deviceQueue = next("registrationReq").getProperties().getReplyTo();
    }

    @After
    public void forgetRequests() {
        // Drops leftover requests so a following test's next() cannot match a message from an
        // earlier test.
        requests.clear();
    }

    private Delivery next(String type) throws Exception {
        while (true) {
            // Each poll waits up to 10 s. Messages of other types are skipped, so the total wait
            // can be longer while unrelated requests keep arriving.
            Delivery delivery = requests.poll(10, TimeUnit.SECONDS);
            assertTrue("no " + type, delivery != null);
            if (type.equals(String.valueOf(delivery.getProperties().getHeaders().get("messageType")))) return delivery;
        }
    }

    private void reply(String type, String body) throws Exception {
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().headers(Map.of("messageType", type)).build();
        // The default exchange "" routes by queue name, so this lands directly on the device's
        // reply queue.
        channel.basicPublish("", deviceQueue, properties, body.getBytes(StandardCharsets.UTF_8));
    }

    private void config(String key, String value) throws Exception {
        // Builds a one-entry SPEEDASSIST config message, for example
        // {"configs":[{"scope":"SPEEDASSIST","key":"idle.time","value":"45"}]}.
        reply("config", "{\"configs\":[{\"scope\":\"SPEEDASSIST\",\"key\":\"" + key + "\",\"value\":\"" + value + "\"}]}");
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. Each round idles the main looper so work posted
        // from broker threads runs.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void registrationAsksForConfig() throws Exception {
        String body = new String(next("configReq").getBody(), StandardCharsets.UTF_8);
        // The config request asks for both scopes, in this order.
        assertTrue(body, body.contains("\"scopes\":[\"SPEEDASSIST\",\"SPEED\"]"));
    }

    @Test
    public void changedWatchedConfigRestartsTheApp() throws Exception {
        config("idle.time", "45");
        await(() -> configChanges.size() == 1);
        assertEquals(45, settings.getInt("idle.time", "SPEEDASSIST"));
        Intent change = configChanges.get(0);
        assertEquals("idle.time", change.getStringExtra("config.key"));
        // No earlier value was stored for idle.time, so the old value is absent.
        assertNull(change.getStringExtra("old.value"));
        assertEquals("45", change.getStringExtra("new.value"));
        // A watched key changing its value kills the process and starts SpeedAssistActivity again.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SpeedAssistActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void unchangedOrUnwatchedConfigSendsNoRestart() throws Exception {
        config("idle.time", "45");
        await(() -> configChanges.size() == 1);
        // Forgets the kill from the first change so the final assertion sees only what the later
        // messages cause.
        ShadowProcess.clearKilledProcesses();
        // The service is started so that its parsed apps.prioritised list can be observed.
        app.startService(new Intent(app, SpeedAssistService.class));
        host.runServices();
        config("idle.time", "45");
        config("apps.prioritised", "a, ,b");
        SpeedAssistService service = host.service(SpeedAssistService.class);
        // Waits on the later message. Only after that is the earlier repeat of idle.time checked
        // for having caused nothing.
        await(() -> service.getAppsStaysOn().size() == 2);
        // "a, ,b" becomes [a, b]: entries are trimmed and the blank one is dropped.
        assertEquals(List.of("a", "b"), service.getAppsStaysOn());
        // Still one change: repeating the same value and setting an unwatched key send no
        // broadcast and cause no kill.
        assertEquals(1, configChanges.size());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void serviceStateIsStoredAndTurningOnAsksForConfig() throws Exception {
        // Consumes the config request from registration, so the later next("configReq") can only
        // match one sent after re-enabling.
        next("configReq");
        CommonDatabase db = CommonDatabase.get(app);
        reply("serviceState", "{\"services\":[{\"serviceCode\":\"SPEEDASSIST\",\"enabled\":false}]}");
        // The disabled state is written to CommonDatabase under the PRODUCTION environment.
        await(() -> !db.isServiceEnabled(Environment.PRODUCTION, "SPEEDASSIST"));
        reply("serviceState", "{\"services\":[{\"serviceCode\":\"SPEEDASSIST\",\"enabled\":true}]}");
        // Turning the service back on makes the app ask for its config again.
        next("configReq");
        assertTrue(db.isServiceEnabled(Environment.PRODUCTION, "SPEEDASSIST"));
    }
}
