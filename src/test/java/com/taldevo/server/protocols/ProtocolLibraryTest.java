/*
 * Tests the client library (ProtocolManager, Protocol, Connection) against the mirroring service
 * that the `phone` fixture registers under Phone.MIRRORING_SERVICE. Each test looks up the one
 * protocol by MirroringService.ID. Enabling it makes the service connect the box once, and the
 * new-connection listener may refuse that connection. Connection status follows the service's
 * codes: 1 connected, 2 disconnected, 4 paused.
 */
package com.taldevo.server.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.huawei.android.vplayer.AppTestBase;
import com.taldevo.server.HooksException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

import standin.MirroringService;
import standin.Phone;

public class ProtocolLibraryTest extends AppTestBase {

	@Test
	public void managerFindsTheServiceAndItsProtocols() {
		ShadowServiceManager.setServiceAvailability(Phone.MIRRORING_SERVICE, false);
		// While the service is marked unavailable, getInstance throws. Availability is restored
		// before the next call, so the rest of the test and later tests can find it.
		assertThrows(HooksException.class, ProtocolManager::getInstance);
		ShadowServiceManager.setServiceAvailability(Phone.MIRRORING_SERVICE, true);

		ProtocolManager manager = ProtocolManager.getInstance();
		assertSame(manager, ProtocolManager.getInstance());
		List<Protocol> protocols = manager.getProtocols();
		assertEquals(1, protocols.size());
		assertTrue(protocols.get(0) instanceof WiVu);
		assertSame(protocols.get(0), manager.getProtocols().get(0));
		assertSame(protocols.get(0), manager.getProtocol(MirroringService.ID));
		assertNull(manager.getProtocol("com.taldevo.protocols.other"));
	}

	@Test
	public void protocolSetsItsFormatEnablesAndListsConnections() {
		Protocol protocol = ProtocolManager.getInstance().getProtocol(MirroringService.ID);
		assertEquals(MirroringService.ID, protocol.getId());
		assertThrows(IllegalArgumentException.class, () -> protocol.setPreferredVideoFormat(null));
		VideoFormat format = new VideoFormat();
		format.width = 1280;
		protocol.setPreferredVideoFormat(format);
		// The width is read from the service's own protocol object, which shows the format crossed
		// the binder rather than staying in the client.
		assertEquals(1280, phone.mirroring.protocol.preferredFormat.width);

		protocol.setEnabled(true);
		assertTrue(protocol.isEnabled());
		List<Connection> connections = protocol.getConnections();
		// There is exactly one connection because the service connects the box only on the switch
		// from disabled to enabled.
		assertEquals(1, connections.size());
		// Repeated calls return the same Connection object, not a fresh wrapper each time.
		assertSame(connections.get(0), protocol.getConnections().get(0));
	}

	@Test
	public void newConnectionListenerAcceptsOrRefuses() {
		Protocol protocol = ProtocolManager.getInstance().getProtocol(MirroringService.ID);
		final List<Connection> offered = new ArrayList<>();
		// The listener records the connection and then returns false, so the service refuses it
		// and never adds it to its list.
		protocol.setOnNewConnectionListener(connection -> offered.add(connection) && false);
		protocol.setEnabled(true);
		assertEquals(1, offered.size());
		assertEquals(phone.box.address(), offered.get(0).getNetworkInfo().peerAddress);
		assertTrue(protocol.getConnections().isEmpty());

		// The protocol is disabled first because the service's setEnabled returns early when the
		// flag is unchanged. Only a real switch back to enabled connects the box again.
		protocol.setEnabled(false);
		protocol.setOnNewConnectionListener(connection -> true);
		protocol.setEnabled(true);
		assertEquals(1, protocol.getConnections().size());
	}

	@Test
	public void connectionSuspendsResumesDisconnectsAndTellsListeners() throws IOException {
		Protocol protocol = ProtocolManager.getInstance().getProtocol(MirroringService.ID);
		protocol.setEnabled(true);
		Connection connection = protocol.getConnections().get(0);
		assertEquals(phone.box.address(), connection.getNetworkInfo().peerAddress);
		assertEquals(1, connection.getNetworkInfo().status);
		final List<Integer> told = new ArrayList<>();
		Connection.OnConnectionChangedListener listener = new Connection.OnConnectionChangedListener() {
			public void onConnectionParametersChanged(NetworkInfo info) {
				told.add(info.status);
			}

			public void onVideoParametersChanged(VideoFormat format) {
			}

			public void onAudioParametersChanged(AudioFormat format) {
			}
		};
		connection.addOnConnectionChangedListener(listener);

		connection.suspend();
		// The service answers 0 when suspend finds a status other than 1. The library turns that 0
		// into an IOException.
		assertThrows(IOException.class, connection::suspend);
		connection.resume();
		connection.disconnect();
		// Each change notifies the listener with the new status. Suspend gives 1 to 4, resume
		// gives 4 to 1, and disconnect removes the connection and gives 2.
		assertEquals(List.of(4, 1, 2), told);
		// The connection is already out of the service's list, so disconnect returns 0 and the
		// call throws.
		assertThrows(IOException.class, connection::disconnect);
		assertTrue(protocol.getConnections().isEmpty());

		protocol.setEnabled(false);
		protocol.setEnabled(true);
		Connection next = protocol.getConnections().get(0);
		// Equality and hashCode follow the service binder. A new Connection over the same binder
		// matches, while `next` wraps a different binder.
		assertEquals(connection, new Connection(connection.getService()));
		assertEquals(connection.hashCode(), new Connection(connection.getService()).hashCode());
		assertNotEquals(connection, next);
		next.addOnConnectionChangedListener(listener);
		next.removeOnConnectionChangedListener(listener);
		next.suspend();
		// The listener was removed before the suspend, so `told` stays at its three entries.
		assertEquals(3, told.size());
	}

	@Test
	public void formatsAndEventsCrossAParcel() {
		Parcel parcel = Parcel.obtain();
		for (int i = 1; i <= 5; i++) {
			parcel.writeInt(i);
		}
		parcel.setDataPosition(0);
		// The parcel holds the five ints 1 to 5, and InputEvent reads its fields from them.
		InputEvent event = InputEvent.CREATOR.createFromParcel(parcel);
		AudioFormat audio = new AudioFormat();
		audio.codec = 1;
		audio.samplingRate = 48000;
		audio.bitRate = 128000;
		audio.channels = 2;
		VideoFormat video = new VideoFormat();
		video.width = 1280;
		video.height = 720;
		video.frameRate = 30;
		video.bitrate = 5000000;
		NetworkInfo info = new NetworkInfo();
		info.peerAddress = "127.0.0.1:8080";
		info.status = 4;

		Parcel out = Parcel.obtain();
		event.writeToParcel(out, 0);
		audio.writeToParcel(out, 0);
		video.writeToParcel(out, 0);
		info.writeToParcel(out, 0);
		out.setDataPosition(0);
		// The event must write those five ints back, in order, and nothing more. Otherwise the
		// formats written after it would decode wrongly.
		for (int i = 1; i <= 5; i++) {
			assertEquals(i, out.readInt());
		}
		AudioFormat audioBack = AudioFormat.CREATOR.createFromParcel(out);
		VideoFormat videoBack = VideoFormat.CREATOR.createFromParcel(out);
		NetworkInfo infoBack = NetworkInfo.CREATOR.createFromParcel(out);
		assertEquals(List.of(1, 48000, 128000, 2),
				List.of(audioBack.codec, audioBack.samplingRate, audioBack.bitRate, audioBack.channels));
		assertEquals(List.of(1280, 720, 30, 5000000),
				List.of(videoBack.width, videoBack.height, videoBack.frameRate, videoBack.bitrate));
		assertEquals("127.0.0.1:8080", infoBack.peerAddress);
		assertEquals(4, infoBack.status);
		// Nothing is left in the parcel, so each CREATOR reads exactly what the matching
		// writeToParcel wrote.
		assertFalse(out.dataAvail() > 0);
	}
}
