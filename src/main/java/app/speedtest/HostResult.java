/*
 * Pairs a host with its warm-up ranking weight for sorting and picking.
 */
package app.speedtest;

public class HostResult {

    public String host;
    public Double rate;

    public HostResult(String host, Double rate) {
        this.host = host;
        this.rate = rate;
    }
}
