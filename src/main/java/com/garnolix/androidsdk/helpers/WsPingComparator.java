package com.garnolix.androidsdk.helpers;

import java.util.Comparator;
import java.util.List;

/**
 * Orders servers by their smallest WebSocket ping gap; on a tie the first differing sorted gap
 * decides. Servers without ping data sort last.
 */
class WsPingComparator implements Comparator<SpeedTest2.Server> {
    /**
     * The test is not needed to compare; the parameter keeps SpeedTest2's call.
     */
    WsPingComparator(SpeedTest2 speedTest) {
        super();
    }

    @Override
    public int compare(SpeedTest2.Server one, SpeedTest2.Server two) {
        int byMin = Long.compare(one.getMinPing(), two.getMinPing());
        if (byMin != 0) {
            return byMin;
        }
        List<Long> oneDeltas = one.getPingDeltas();
        List<Long> twoDeltas = two.getPingDeltas();
        for (int i = 0; i < Math.min(oneDeltas.size(), twoDeltas.size()); i++) {
            if (!oneDeltas.get(i).equals(twoDeltas.get(i))) {
                return Long.compare(oneDeltas.get(i), twoDeltas.get(i));
            }
        }
        return 0;
    }
}
