package com.garnolix.androidsdk.helpers;

/**
 * The UPnP pieces of a router query: where a discovered router answers, the SOAP body of an
 * action, and the reply of one action.
 */
public class RouterInfoParser {

    /**
     * One action's reply as the router sent it; time is SystemClock.uptimeMillis() at arrival.
     */
    public static class RouterInfo {
        public final String action;
        public final String response;
        public final long time;

        public RouterInfo(String action, String response, long time) {
            this.action = action;
            this.response = response;
            this.time = time;
        }
    }

    /**
     * Returns the response's LOCATION when its USN ("uuid:UUID" or "uuid:UUID::TYPE") names the
     * given device UUID, else null. UUIDs compare ignoring case.
     */
    public static String findLocation(SsdpDiscovery.SsdpResponse response, String uuid) {
        String usn = response.headers.get("USN");
        if (usn == null || !usn.startsWith("uuid:")) {
            return null;
        }
        int end = usn.indexOf("::");
        String deviceUuid = usn.substring("uuid:".length(), end < 0 ? usn.length() : end);
        return deviceUuid.equalsIgnoreCase(uuid) ? response.headers.get("LOCATION") : null;
    }

    /**
     * A SOAP 1.1 envelope that calls the action, without arguments, on the service type.
     */
    public static String buildSoapBody(String serviceType, String action) {
        return "<?xml version=\"1.0\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\"/></s:Body>"
                + "</s:Envelope>\r\n";
    }
}
