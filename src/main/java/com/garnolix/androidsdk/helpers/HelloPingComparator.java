package com.garnolix.androidsdk.helpers;

import java.util.Comparator;

/**
 * Orders servers by the time their /hello answer took; unanswered ones sort last.
 */
class HelloPingComparator implements Comparator<SpeedTest2.Server> {
    /**
     * The test is not needed to compare; the parameter keeps SpeedTest2's call.
     */
    HelloPingComparator(SpeedTest2 speedTest) {
        super();
    }

    @Override
    public int compare(SpeedTest2.Server one, SpeedTest2.Server two) {
        return Long.compare(one.getPing(), two.getPing());
    }
}
