/*
 * Checks that SimpleBeacon's distance and proximity follow how the received signal compares with
 * the measured power; beacon varies only those two arguments.
 */
package com.ad4screen.sdk.plugins.beacons.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimpleBeaconTest {

    private static SimpleBeacon beacon(int rssi, int measuredPower) {
        return new SimpleBeacon("b", "00:11", "uuid", 1, 2, rssi, measuredPower, 0);
    }

    @Test
    public void distanceAndProximityFollowTheSignalRatio() {
        SimpleBeacon same = beacon(-60, -60);
        // The zero delta makes each check an exact match: equal signals give 0.97, a signal 30
        // stronger gives 0.0, and one 30 weaker gives 7.59.
        assertEquals(0.97, same.getDistance(), 0.0);
        assertEquals(SimpleBeacon.Proximity.NEAR, same.getProximity());

        SimpleBeacon strong = beacon(-30, -60);
        assertEquals(0.0, strong.getDistance(), 0.0);
        assertEquals(SimpleBeacon.Proximity.IMMEDIATE, strong.getProximity());

        SimpleBeacon weak = beacon(-90, -60);
        assertEquals(7.59, weak.getDistance(), 0.0);
        assertEquals(SimpleBeacon.Proximity.FAR, weak.getProximity());

        assertEquals(SimpleBeacon.Proximity.UNKNOWN, beacon(0, -60).getProximity());
    }
}
