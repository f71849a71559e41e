// A stand-in for the backend server, which this project can't have (see README). It consumes the
// devices' requests from the broker's "backend" queue, logs them, answers a registration request,
// and answers each config request with the values of the requested scopes and each service's state,
// read anew from a properties file (stubs/backend.properties) for every request.
// Run: java -cp <amqp-client and slf4j-api jars> stubs/Backend.java [file] (see tools/start.sh).

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    private static final Pattern SCOPES = Pattern.compile("\"scopes\":\\[([^\\]]*)\\]");

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/backend.properties");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("comms.host", "localhost"));
        Channel channel = factory.newConnection().createChannel();
        channel.queueDeclare("backend", false, false, true, null);
        System.out.println("Backend stub: waiting for requests on queue 'backend'");
        channel.basicConsume("backend", true, (tag, delivery) -> answer(channel, delivery, file), tag -> { });
    }

    private static void answer(Channel channel, Delivery delivery, Path file) throws IOException {
        Map<String, Object> headers = delivery.getProperties().getHeaders();
        String type = String.valueOf(headers.get("messageType"));
        String replyTo = delivery.getProperties().getReplyTo();
        String body = new String(delivery.getBody(), StandardCharsets.UTF_8);
        System.out.println("Backend stub: " + type + " from " + headers.get("deviceId") + ": " + body);
        if (type.equals("registrationReq")) {
            reply(channel, replyTo, "registrationResp", "{\"status\":\"registered\"}");
        } else if (type.equals("configReq")) {
            Matcher matcher = SCOPES.matcher(body);
            List<String> scopes = List.of(matcher.find() ? matcher.group(1).replace("\"", "").split(",") : new String[0]);
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                values.load(reader);
            }
            List<String> configs = new ArrayList<>();
            List<String> services = new ArrayList<>();
            for (String key : new TreeSet<>(values.stringPropertyNames())) {
                String[] name = key.split("/", 2);
                if (name[0].equals("service")) {
                    services.add("{\"serviceCode\":" + quote(name[1]) + ",\"enabled\":" + Boolean.parseBoolean(values.getProperty(key)) + "}");
                } else if (scopes.contains(name[0])) {
                    configs.add("{\"scope\":" + quote(name[0]) + ",\"key\":" + quote(name[1]) + ",\"value\":" + quote(values.getProperty(key)) + "}");
                }
            }
            reply(channel, replyTo, "config", "{\"configs\":[" + String.join(",", configs) + "]}");
            reply(channel, replyTo, "serviceState", "{\"services\":[" + String.join(",", services) + "]}");
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(Channel channel, String replyTo, String type, String body) throws IOException {
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                .headers(Map.of("messageType", type)).contentType("application/json").build();
        channel.basicPublish("", replyTo, properties, body.getBytes(StandardCharsets.UTF_8));
        System.out.println("Backend stub: sent " + type + " to " + replyTo + ": " + body);
    }
}
