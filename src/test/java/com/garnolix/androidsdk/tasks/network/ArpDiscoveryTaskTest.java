package com.garnolix.androidsdk.tasks.network;

import static org.junit.Assert.assertEquals;

import com.garnolix.androidsdk.core.ScanSettings;
import com.garnolix.androidsdk.helpers.ArpTableReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArpDiscoveryTaskTest {
    private static final String TABLE = String.join("\n",
            "IP address       HW type     Flags       HW address            Mask     Device",
            "127.0.0.2        0x1         0x2         aa:bb:cc:dd:ee:02     *        lo",
            "127.0.0.7        0x1         0x2         aa:bb:cc:dd:ee:07     *        lo",
            "127.0.0.8        0x1         0x2         aa:bb:cc:dd:ee:08     *        lo",
            "192.168.1.2      0x1         0x2         aa:bb:cc:dd:ee:12     *        wlan0",
            "127.0.0.3        0x1         0x0         00:00:00:00:00:00     *        lo",
            "127.0.0.4        0x1         0x0         aa:bb:cc:dd:ee:04     *        lo",
            "127.0.0.5        0x1         0x2         00:00:00:00:00:00     *        lo") + "\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreTablePath() {
        // tablePath is static, so it is set back to the /proc path after each test to keep later
        // code on the real table.
        ArpTableReader.tablePath = "/proc/net/arp";
    }

    @Test
    public void reportsTheCompleteEntriesInsideTheSubnet() throws Exception {
        File table = folder.newFile("arp");
        Files.writeString(table.toPath(), TABLE);
        ArpTableReader.tablePath = table.getPath();

        // 127.0.0.0/29 holds .0 to .7; .3 to .5 are not resolved.
        assertEquals(Map.of("127.0.0.2", "aa:bb:cc:dd:ee:02", "127.0.0.7", "aa:bb:cc:dd:ee:07"), run(false));
        assertEquals(Map.of("127.0.0.2", "aa:bb:cc:00:00:00", "127.0.0.7", "aa:bb:cc:00:00:00"), run(true));
    }

    private Map<String, String> run(boolean mask) throws Exception {
        // Short scan and ping times keep the run quick. awaitFinish(5000) must return TRUE within
        // 5 s.
        ScanSettings settings = new ScanSettings();
        settings.arpScanTime = 2000;
        settings.arpPingTimeout = 200;
        settings.maskMacAddresses = mask;
        Recorder recorder = new Recorder();
        ArpDiscoveryTask task = new ArpDiscoveryTask(RuntimeEnvironment.getApplication(), recorder, settings, "127.0.0.0/29");
        task.start();
        assertEquals(Boolean.TRUE, recorder.awaitFinish(5000));
        // The map handed to the Recorder must equal what the task returns afterwards.
        assertEquals(recorder.arpEntries, task.getArpEntries());
        return recorder.arpEntries;
    }
}
