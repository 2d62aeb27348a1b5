/*
 * Exercises surveillance sources, zones and the device manager through JUnit 4 tests that each
 * build their own session or source. A video source is built on a media reader over a scene file.
 * Its properties are read back, then it is added to and removed from the session's source
 * collection while the change listener and owner links are checked. Zones are filled with points
 * and placed in a source's zone collection to check ordering, bounds and owner links. The last
 * tests check how many cameras the device manager offers and that starting a session is refused
 * without a usable source.
 */
package com.pelnenor.surveillance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.pelnenor.devices.NCamera;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaReader;
import com.pelnenor.media.NMediaState;

/**
 * Sources, zones and devices.
 */
public class NSurveillanceSourceTest {

	/**
	 * Scene file read by the video source test; the expected length of 400 and single format come
	 * from this file, so changing it changes those assertions.
	 */
	static final String WALK = "src/test/resources/walk.scene";

	// ===========================================================
	// Sources
	// ===========================================================

	@Test
	public void videoSourceReportsItsSceneAndSitsInTheSession() {
		NSurveillance s = new NSurveillance();
		List<Object> heard = new ArrayList<>();
		// Records the source of each collection-change event, so heard.size() counts the events
		// fired while the listener is attached.
		ChangeListener listener = e -> heard.add(e.getSource());
		s.getSources().addCollectionChangedListener(listener);
		NMediaReader reader = new NMediaReader(WALK);
		NSurveillanceSource source = new NSurveillanceSource(NSurveillanceTrackingType.FACES, reader);
		assertEquals(NSurveillanceSourceType.VIDEO, source.getType());
		assertEquals(reader, source.getVideo());
		assertNull(source.getCamera());
		assertEquals(NSurveillanceTrackingType.FACES, source.getTrackingType());
		assertEquals(NMediaState.STOPPED, source.getState());
		// Length comes from the scene file, while position starts at 0 for a stopped source.
		assertEquals(400, source.getLength());
		assertEquals(0, source.getPosition());
		assertNull(source.getError());
		NMediaFormat[] formats = source.getFormats();
		assertEquals(1, formats.length);
		source.setCurrentFormat(formats[0]);
		assertEquals(formats[0], source.getCurrentFormat());

		// Adding fires one event whose source is the collection itself, and sets the source's
		// owner to the session.
		s.getSources().add(source);
		assertEquals(1, heard.size());
		assertSame(s.getSources(), heard.get(0));
		assertEquals(source, s.getSources().get(0));
		assertEquals(s, s.getSources().get(0).getOwner());
		assertArrayEquals(new Object[] { source }, s.getSources().toArray());
		// Removal clears the owner and fires the second event.
		s.getSources().remove(0);
		assertNull(source.getOwner());
		assertEquals(2, heard.size());
		// With the listener detached, the add and clear below fire nothing it records, so the
		// count stays at 2 while the collection still ends empty.
		s.getSources().removeCollectionChangedListener(listener);
		s.getSources().add(source);
		s.getSources().clear();
		assertEquals(2, heard.size());
		assertEquals(0, s.getSources().size());
		s.dispose();
	}

	@Test
	public void sourceTypeFollowsWhatIsSet() {
		// With neither camera nor video set, the type is UNKNOWN; setting a camera turns it into
		// CAMERA.
		NSurveillanceSource source = new NSurveillanceSource();
		assertEquals(NSurveillanceSourceType.UNKNOWN, source.getType());
		// Takes the first device of a fresh session's manager, so this needs at least one camera
		// to be present.
		NCamera camera = new NSurveillance().getDeviceManager().getDevices()[0];
		source.setCamera(camera);
		source.setTrackingType(NSurveillanceTrackingType.OBJECTS);
		assertEquals(NSurveillanceSourceType.CAMERA, source.getType());
		assertEquals(camera, source.getCamera());
		assertEquals(NSurveillanceTrackingType.OBJECTS, source.getTrackingType());
	}

	// ===========================================================
	// Zones
	// ===========================================================

	@Test
	public void zonePointsAndSourceZonesReadBackInOrder() {
		NSurveillanceZone zone = new NSurveillanceZone();
		zone.setId("door");
		zone.setType(NSurveillanceZoneType.TRIPWIRE);
		assertEquals("door", zone.getId());
		assertEquals(NSurveillanceZoneType.TRIPWIRE, zone.getType());
		NSurveillanceZone.PointCollection points = zone.getPoints();
		// Trace: [(1,2)], then [(1,2),(5,6)]; inserting at 1 gives [(1,2),(3,4),(5,6)]; set at 2
		// gives [(1,2),(3,4),(7,8)]; (9,9) is then appended and removed again at index 3.
		points.add(new Point(1, 2));
		points.add(new Point(5, 6));
		points.add(1, new Point(3, 4));
		points.set(2, new Point(7, 8));
		points.add(new Point(9, 9));
		points.remove(3);
		assertArrayEquals(new Point[] { new Point(1, 2), new Point(3, 4), new Point(7, 8) }, points.toArray());
		assertEquals(new Point(3, 4), points.get(1));
		// With three points, index 3 is one past the end and -1 is below the start; both must
		// throw IndexOutOfBoundsException.
		try {
			points.get(3);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		try {
			points.set(-1, new Point(0, 0));
			fail();
		} catch (IndexOutOfBoundsException e) {
		}

		NSurveillanceSource source = new NSurveillanceSource();
		NSurveillanceZone patch = new NSurveillanceZone();
		source.getZones().add(zone);
		// Inserting at 0 puts patch before zone, and each added zone gets the source as owner.
		source.getZones().add(0, patch);
		assertEquals(source, zone.getOwner());
		assertArrayEquals(new Object[] { patch, zone }, source.getZones().toArray());
		// Replacing index 0 drops patch, so its owner is cleared.
		source.getZones().set(0, new NSurveillanceZone());
		assertNull(patch.getOwner());
		source.getZones().clear();
		assertEquals(0, source.getZones().size());
		points.clear();
		assertEquals(0, points.size());
	}

	// ===========================================================
	// Devices
	// ===========================================================

	@Test
	public void deviceManagerHasOneCameraPerSceneFile() {
		NCamera[] cameras = new NSurveillance().getDeviceManager().getDevices();
		// Expects one camera per colon-separated entry in the NSURVEILLANCE_CAMERAS environment
		// variable.
		assertEquals(System.getenv("NSURVEILLANCE_CAMERAS").split(":").length, cameras.length);
	}

	// ===========================================================
	// Running checks
	// ===========================================================

	@Test
	public void startNeedsASourceWithCameraOrVideo() {
		NSurveillance s = new NSurveillance();
		try {
			// An empty session fails with a message mentioning no source. A source with neither
			// camera nor video is also rejected, and neither attempt leaves the session running.
			s.start();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("no source"));
		}
		s.getSources().add(new NSurveillanceSource());
		try {
			s.start();
			fail();
		} catch (IllegalStateException e) {
		}
		assertTrue(!s.isRunning());
	}
}
