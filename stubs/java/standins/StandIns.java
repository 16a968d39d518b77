package standins;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the stand-ins of the agent's hosts on this machine, from the agent's own settings
 * (autoticketing.properties, each overridable with -D): ElasticMQ for SQS with the queue created,
 * dynalite for DynamoDB (npm, in stubs/) with the table created from table-schema.json, GreenMail
 * for SMTP on port 25 with IMAP beside it, and JiraStandIn. main keeps them up until stopped; the
 * tests call start once per JVM.
 */
public class StandIns {
	private static final Properties SETTINGS = settings();
	public static GreenMail mail;
	public static JiraStandIn jira;

	public static synchronized void start() throws Exception {
		if (jira != null) {
			return;
		}
		BasicAWSCredentials credentials = new BasicAWSCredentials(setting("aws_access_key"), setting("aws_secret_key"));

		URL sqsUrl = new URL(setting("sqs_endpoint"));
		SQSRestServerBuilder.withInterface(sqsUrl.getHost()).withPort(sqsUrl.getPort()).start().waitUntilStarted();
		AmazonSQSClient sqsClient = new AmazonSQSClient(credentials);
		sqsClient.setEndpoint(setting("sqs_endpoint"));
		sqsClient.createQueue(setting("queueName"));

		startDynalite(new URL(setting("dynamodb_endpoint")));
		createTable(credentials);

		String mailHost = setting("mail_host");
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(25, mailHost, ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(Integer.parseInt(setting("imap_port")), mailHost, ServerSetup.PROTOCOL_IMAP) });
		mail.start();

		jira = new JiraStandIn(new URL(setting("jiraUrl")).getPort(), setting("jira_username"),
				setting("jira_password"), Path.of("stubs", "createmeta.json"));
	}

	public static String setting(String name) {
		return System.getProperty(name, SETTINGS.getProperty(name));
	}

	private static Properties settings() {
		Properties properties = new Properties();
		try (InputStream in = StandIns.class.getResourceAsStream("/autoticketing.properties")) {
			properties.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("autoticketing.properties is not on the classpath", e);
		}
		return properties;
	}

	private static void startDynalite(URL url) throws Exception {
		File stubs = new File("stubs");
		if (!new File(stubs, "node_modules").isDirectory()) {
			int exit = new ProcessBuilder("npm", "ci").directory(stubs).inheritIO().start().waitFor();
			if (exit != 0) {
				throw new IllegalStateException("npm ci in stubs/ failed: " + exit);
			}
		}
		Process dynalite = new ProcessBuilder("node", "node_modules/dynalite/cli.js", "--host", url.getHost(), "--port",
				String.valueOf(url.getPort()), "--createTableMs", "0").directory(stubs).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(dynalite::destroy));
		for (int i = 0;; i++) {
			try (Socket socket = new Socket(url.getHost(), url.getPort())) {
				return;
			} catch (Exception e) {
				if (i == 100 || !dynalite.isAlive()) {
					throw new IllegalStateException("dynalite did not start on " + url, e);
				}
				Thread.sleep(200);
			}
		}
	}

	/** Posts the schema as a CreateTable call, with the table and index names of the settings. */
	private static void createTable(BasicAWSCredentials credentials) throws Exception {
		JSONObject schema;
		try (InputStream in = StandIns.class.getResourceAsStream("/table-schema.json")) {
			schema = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		schema.put("TableName", setting("tableName"));
		JSONArray indexes = schema.getJSONArray("GlobalSecondaryIndexes");
		indexes.getJSONObject(0).put("IndexName", setting("indexName"));
		indexes.getJSONObject(1).put("IndexName", setting("queryIndexName"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(setting("dynamodb_endpoint")))
				.header("X-Amz-Target", "DynamoDB_20120810.CreateTable")
				.header("Content-Type", "application/x-amz-json-1.0").header("X-Amz-Date", "20260101T000000Z")
				.header("Authorization", "AWS4-HMAC-SHA256 Credential=" + credentials.getAWSAccessKeyId()
						+ "/20260101/us-east-1/dynamodb/aws4_request, SignedHeaders=host, Signature=0")
				.POST(HttpRequest.BodyPublishers.ofString(schema.toString())).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new IllegalStateException("CreateTable failed: " + response.body());
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-ins are up: SQS " + setting("sqs_endpoint") + ", DynamoDB " + setting("dynamodb_endpoint")
				+ ", SMTP " + setting("mail_host") + ":25 (IMAP " + setting("imap_port") + "), Jira " + setting("jiraUrl"));
		Thread.currentThread().join();
	}
}
