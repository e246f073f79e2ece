/*
 * Drives the router tasks against the UpnpRouter from stubs over loopback SSDP and HTTP, and
 * checks what each one reports through the shared Recorder. Tests that need a router start one,
 * and closeRouter shuts it after each test. The other tests call the parsers, the request classes
 * and the SSDP listener directly. Every test that runs a search or request waits on awaitFinish,
 * which also runs the main looper, before reading the recorded fields.
 */
package com.garnolix.androidsdk.tasks.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.helpers.RouterInfoParser;
import com.garnolix.androidsdk.helpers.SsdpDiscovery;
import com.garnolix.androidsdk.helpers.SsdpDiscovery.SsdpResponse;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import stubs.UpnpRouter;

@RunWith(RobolectricTestRunner.class)
public class RouterTasksTest {
    private static final String SERVICE = UpnpRouter.SERVICE_TYPE;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh Recorder and no
     * recordings carry over.
     */
    private final Recorder runner = new Recorder();
    private UpnpRouter router;

    @After
    public void closeRouter() throws IOException {
        // This is null when the test never started a router or when UpnpRouter.start threw.
        if (router != null) {
            router.close();
        }
    }

    @Test
    public void routerDetailsTaskReadsTheRoutersCounters() throws Exception {
        router = UpnpRouter.start(0, 0);
        // The search target is the router's SSDP port on loopback, written as host:port.
        new RouterDetailsTask(context, runner, router.getUuid(), "127.0.0.1:" + router.getSsdpPort()).start();

        assertEquals(Boolean.TRUE, runner.awaitFinish(10_000));
        // Indexing by action lets the set check below catch both missing and extra actions. A
        // repeated action would keep only its last response.
        Map<String, String> byAction = new HashMap<>();
        for (RouterInfoParser.RouterInfo info : runner.details) {
            byAction.put(info.action, info.response);
        }
        assertEquals(Set.of("GetTotalBytesSent", "GetTotalBytesReceived", "GetTotalPacketsSent",
                "GetTotalPacketsReceived", "GetCommonLinkProperties"), byAction.keySet());
        // Each count is what the router had handled when it answered: above 0, at most its count now.
        assertCounter(byAction.get("GetTotalBytesSent"), "NewTotalBytesSent", router.getBytesSent());
        assertCounter(byAction.get("GetTotalBytesReceived"), "NewTotalBytesReceived", router.getBytesReceived());
        assertCounter(byAction.get("GetTotalPacketsSent"), "NewTotalPacketsSent", router.getPacketsSent());
        assertCounter(byAction.get("GetTotalPacketsReceived"), "NewTotalPacketsReceived", router.getPacketsReceived());
        assertTrue(byAction.get("GetCommonLinkProperties").contains("<NewPhysicalLinkStatus>Up<"));
    }

    @Test
    public void ssdpTaskKeepsEachMatchingReplyOnce() throws Exception {
        router = UpnpRouter.start(0, 0);
        ScanSettings settings = new ScanSettings();
        settings.ssdpServiceTypes.add(SERVICE);
        settings.extraServiceTypes.ssdpServiceTypes.add("upnp:rootdevice");
        // A 1500 ms scan with a 500 ms interval gives 1500 / 500 = 3 search rounds.
        settings.ssdpScanTime = 1500;
        settings.ssdpSearchInterval = 500;
        SsdpTask task = new SsdpTask(context, runner, settings, "upnp:rootdevice", "127.0.0.1:" + router.getSsdpPort());
        task.start();

        assertEquals(Boolean.TRUE, runner.awaitFinish(10_000));
        // Three rounds of both searches: the router's root-device reply passes the filter, once.
        assertEquals(1, task.getResults().size());
        SsdpResponse response = task.getResults().get(0);
        assertEquals("127.0.0.1", response.address);
        // The usn ties the one kept reply to this router's uuid and to the root-device type, not
        // to SERVICE.
        assertEquals("uuid:" + router.getUuid() + "::upnp:rootdevice", response.headers.get("usn"));
    }

    @Test
    public void aCancelledSsdpTaskFinishesUnsuccessfully() throws Exception {
        router = UpnpRouter.start(0, 0);
        ScanSettings settings = new ScanSettings();
        settings.ssdpServiceTypes.add(SERVICE);
        settings.ssdpScanTime = 1000;
        SsdpTask task = new SsdpTask(context, runner, settings, null, "127.0.0.1:" + router.getSsdpPort());
        task.start();
        // Cancel comes right after start, well before the 1000 ms scan could end, so the false
        // finish must come from the cancel.
        task.cancel();

        assertEquals(Boolean.FALSE, runner.awaitFinish(10_000));
    }

    @Test
    public void routerHttpTaskFallsBackToPort8080() throws Exception {
        router = UpnpRouter.start(0, 8080);
        // The task gets only an ip and no port; the assertions expect the page it reports to come
        // from port 8080.
        new RouterHttpTask(context, runner, "127.0.0.1").start();

        assertEquals(Boolean.TRUE, runner.awaitFinish(10_000));
        assertEquals("http://127.0.0.1:8080", runner.page.url);
        assertEquals(200, runner.page.statusCode);
        assertEquals("text/html", runner.page.headers.get("content-type"));
        // The body must name this router's uuid, which shows the page came from this router and
        // not from another service on 8080.
        assertTrue(runner.page.body.contains("uuid:" + router.getUuid()));
    }

    @Test
    public void statusFetchTaskAnswersEveryIpBehindAUrl() throws Exception {
        router = UpnpRouter.start(0, 0);
        String status = "http://127.0.0.1:" + router.getHttpPort() + "/status";
        // The ips only label the targets; the urls are fetched, and /missing answers 404.
        Map<String, String> urlByIp = Map.of("192.168.1.2", status, "192.168.1.3", status,
                "192.168.1.4", "http://127.0.0.1:" + router.getHttpPort() + "/missing");
        new StatusFetchTask(context, runner, urlByIp, Request.Method.GET, null, Map.of("Accept", "application/json")).start();

        assertEquals(Boolean.TRUE, runner.awaitFinish(10_000));
        assertEquals(Set.of("192.168.1.2", "192.168.1.3"), runner.statuses.keySet());
        for (String response : runner.statuses.values()) {
            // Both labelled ips fetched the same /status, so each body must carry this router's
            // uuid.
            assertEquals(router.getUuid(), new JSONObject(response).getString("uuid"));
        }
    }

    @Test
    public void findLocationNeedsTheWholeUuid() {
        // The usn holds the uuid in upper case. The three lookups show that matching ignores case
        // but needs the whole uuid: a prefix or a suffix finds no location.
        SsdpResponse response = new SsdpResponse("127.0.0.1", "HTTP/1.1 200 OK\r\n"
                + "location: http://127.0.0.1:5000/ctl\r\nusn: uuid:ABCD-1234::upnp:rootdevice\r\n\r\n");
        assertEquals("http://127.0.0.1:5000/ctl", RouterInfoParser.findLocation(response, "abcd-1234"));
        assertNull(RouterInfoParser.findLocation(response, "ABCD"));
        assertNull(RouterInfoParser.findLocation(response, "1234"));
    }

    @Test
    public void requestsCarryTheirBodiesAndHeaders() throws Exception {
        String body = RouterInfoParser.buildSoapBody(SERVICE, "GetTotalBytesSent");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing lets the check use the Body's first child by local name and
        // namespace URI, whatever prefixes the envelope uses.
        factory.setNamespaceAware(true);
        Element call = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)))
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
        assertEquals("GetTotalBytesSent", call.getLocalName());
        assertEquals(SERVICE, call.getNamespaceURI());

        // "<é/>" is 4 chars but 5 UTF-8 bytes.
        SoapRequest soap = new SoapRequest(null, Request.Method.POST, "http://127.0.0.1/", null, null, "GetTotalBytesSent", "<é/>");
        assertEquals(5, soap.getBody().length);
        assertEquals("5", soap.getHeaders().get("Content-Length"));
        // SOAPAction is the service type and the action joined by # and wrapped in double quotes.
        assertEquals("\"" + SERVICE + "#GetTotalBytesSent\"", soap.getHeaders().get("SOAPAction"));

        StatusFetchRequest status = new StatusFetchRequest(null, Request.Method.GET, "http://127.0.0.1/", null, null,
                null, Map.of("Accept", "application/json"));
        assertEquals(Map.of("Accept", "application/json"), status.getHeaders());
        // A GET status request carries exactly the headers it was given and no body.
        assertNull(status.getBody());
    }

    @Test
    public void emptySearchFilterKeepsEveryResponse() {
        List<SsdpResponse> responses = List.of(new SsdpResponse("127.0.0.1", "HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n"),
                new SsdpResponse("127.0.0.1", "HTTP/1.1 200 OK\r\nST: " + SERVICE + "\r\n"));
        // Both null and "" are tried on fresh tasks. Each must keep both responses in their
        // original order, even though their ST values differ.
        for (String filter : new String[] {null, ""}) {
            SsdpTask task = new SsdpTask(context, runner, new ScanSettings(), filter, null);
            // onFinished is called directly with the two responses, so no search is started.
            new SsdpListener(task).onFinished(responses);
            assertEquals(responses, task.getResults());
        }
    }

    @Test
    public void failedActionsAreLeftOut() throws Exception {
        router = UpnpRouter.start(0, 0);
        // Answers the first search for device "dev-1" with a location the router does not serve (404).
        DatagramSocket ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        byte[] reply = ("HTTP/1.1 200 OK\r\nUSN: uuid:dev-1\r\nLOCATION: http://127.0.0.1:" + router.getHttpPort()
                + "/gone\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The thread answers only the first packet it receives, and then try-with-resources closes
        // the socket, so later searches get no reply.
        new Thread(() -> {
            try (ssdp) {
                DatagramPacket search = new DatagramPacket(new byte[2048], 2048);
                ssdp.receive(search);
                ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }).start();
        new RouterDetailsTask(context, runner, "dev-1", "127.0.0.1:" + ssdp.getLocalPort()).start();

        assertEquals(Boolean.TRUE, runner.awaitFinish(10_000));
        // The task finished with true and an empty list, so each action's failed call against the
        // 404 location was left out instead of failing the task.
        assertEquals(List.of(), runner.details);
    }

    @Test
    public void noMatchingRouterEndsTheTaskAsFailed() throws Exception {
        router = UpnpRouter.start(0, 0);
        String target = "127.0.0.1:" + router.getSsdpPort();
        // A random uuid that no reply from the router carries, so no response can match it.
        RouterDetailsTask task = new RouterDetailsTask(context, runner, UUID.randomUUID().toString(), target);
        // The search the task runs, with a scan time short enough for a test.
        new SsdpDiscovery(context, Set.of("ssdp:all"), 1000, 500, target, new RouterDetailsListener(task)).start();

        // The task itself was never started; only its listener was fed. With no match, it ends the
        // task as false and details are never set.
        assertEquals(Boolean.FALSE, runner.awaitFinish(10_000));
        assertNull(runner.details);
    }

    /**
     * Takes the first <element>digits</element> in the response, for example
     * <NewTotalBytesSent>512</NewTotalBytesSent> gives 512, and requires 0 < count <= now. A
     * missing element fails with the whole response as the message.
     */
    private static void assertCounter(String response, String element, long now) {
        Matcher value = Pattern.compile("<" + element + ">(\\d+)</" + element + ">").matcher(response);
        assertTrue(response, value.find());
        long count = Long.parseLong(value.group(1));
        assertTrue(element + "=" + count, count > 0 && count <= now);
    }
}
