/*
 * Checks that the generated protobuf messages survive an encode and decode cycle through Wire.
 * Each test builds a message with its Builder, turns it into bytes with toByteArray, parses the
 * bytes back with Wire.parseFrom and compares the result with the original. The client test fills
 * every repeated and nested field of a ClientMessage. The server test does the same for a
 * ServerMessage, then shows that fields that were never set come back as null rather than as zero
 * or empty defaults.
 */
package net.pelvevik.androidcolocator.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.squareup.wire.Wire;

import org.junit.Test;

import java.util.Arrays;

import okio.ByteString;

public class MessagesTest {

    @Test
    public void clientMessageRoundTrips() throws Exception {
        // Each repeated field gets two entries, so the list order and count must survive the trip.
        // The values include negative numbers (rssi values and a southern latitude) and 65535 for
        // an iBeacon minor. An empty MarkerMessage is set as well, so equality also covers a
        // nested message with no fields.
        ClientMessage message = new ClientMessage.Builder()
                .wifiMessage(Arrays.asList(
                        new WifiMessage.Builder().bssid("00:11:22:33:44:55").ssid("a").rssi(-61).frequency(2437).timestamp(1L).build(),
                        new WifiMessage.Builder().bssid("66:77:88:99:aa:bb").ssid("b").rssi(-80).frequency(5180).timestamp(2L).build()))
                .locationMessage(Arrays.asList(
                        new LocationMessage.Builder().latitude(59.91).longitude(10.75).accuracy(8f).timestamp(3L).build(),
                        new LocationMessage.Builder().latitude(-33.86).longitude(151.2).accuracy(20.5f).timestamp(4L).build()))
                .bluetoothMessage(Arrays.asList(
                        new Bluetooth.Builder().address("C0:FF:EE:00:00:01").rssi(-70).timestamp(5L).build(),
                        new Bluetooth.Builder().address("C0:FF:EE:00:00:02").rssi(-90).timestamp(6L).build()))
                .ibeaconMessage(Arrays.asList(
                        new IBeacon.Builder().uuid("f7826da6-4fa2-4e98-8024-bc5b71e0893e").major(7).minor(65535).rssi(-58).timestamp(7L).build(),
                        new IBeacon.Builder().uuid("0f8fad5b-d9cb-469f-a165-70867728950e").major(1).minor(2).rssi(-66).timestamp(8L).build()))
                .alias(Arrays.asList(
                        new AliasMessage.Builder().key("team").value("blue").build(),
                        new AliasMessage.Builder().key("seat").value("12A").build()))
                .capability(new Capability.Builder().hasBle(true).canAdvertise(false).isBTOn(true)
                        .hasLocationPermission(true).isGPSOn(false).build())
                .battery(new Battery.Builder().battery(87).build())
                .marker(new MarkerMessage.Builder().build())
                .sentTime(1797452163793L)
                .build();

        // A plain Wire instance with no extensions registered, reading the bytes back as a
        // ClientMessage.
        ClientMessage parsed = new Wire().parseFrom(message.toByteArray(), ClientMessage.class);

        // Whole-message equality covers every field. The checks below single out a negative int
        // and the largest minor value in the first entries of their lists.
        assertEquals(message, parsed);
        assertEquals(Integer.valueOf(-61), parsed.wifiMessage.get(0).rssi);
        assertEquals(Integer.valueOf(65535), parsed.ibeaconMessage.get(0).minor);
    }

    @Test
    public void serverMessageRoundTripsAndUnsetFieldsStayNull() throws Exception {
        // The id is a sixteen-byte ByteString. The nested settings exercise an enum (Priority),
        // longs, an int and booleans.
        ServerMessage message = new ServerMessage.Builder()
                .globalSettings(new GlobalSettings.Builder()
                        .id(ByteString.of(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}))
                        .radioSilence(120000L).build())
                .androidSettings(new AndroidSettings.Builder()
                        .geoSettings(new AndroidGeoSettings.Builder().minTime(5000L).minDistance(25)
                                .priority(AndroidGeoSettings.Priority.LOW_POWER).build())
                        .wifiSettings(new AndroidWifiSettings.Builder().enabled(true).interval(30000L).build())
                        .beaconSettings(new AndroidBeaconSettings.Builder().enabled(true).interval(10000L).advertise(true).build())
                        .build())
                .build();

        ServerMessage parsed = new Wire().parseFrom(message.toByteArray(), ServerMessage.class);

        assertEquals(message, parsed);
        // The enum comes back as the same constant, so its wire value maps back without loss.
        assertEquals(AndroidGeoSettings.Priority.LOW_POWER, parsed.androidSettings.geoSettings.priority);

        // This message sets only wifiSettings.enabled. Every other field is left unset before
        // encoding.
        ServerMessage partial = new Wire().parseFrom(new ServerMessage.Builder()
                .androidSettings(new AndroidSettings.Builder()
                        .wifiSettings(new AndroidWifiSettings.Builder().enabled(true).build()).build())
                .build().toByteArray(), ServerMessage.class);
        // An unset nested message, and an unset scalar inside a set message, both parse as null.
        // Code that reads these fields has to handle null instead of expecting zero.
        assertNull(partial.globalSettings);
        assertNull(partial.androidSettings.geoSettings);
        assertNull(partial.androidSettings.wifiSettings.interval);
    }
}
