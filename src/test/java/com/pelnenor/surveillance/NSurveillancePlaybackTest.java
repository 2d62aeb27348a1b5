/*
 * Plays scene files through an NSurveillance session and checks the events it raises and their
 * details. Each test adds sources with source, registers listeners that append to synchronized
 * lists, and calls play. play starts the session and blocks until a running-change listener sees
 * it stop; the assertions then read the collected events. types reduces each event to its type and
 * its first detail's trace index, where -1 marks events of a whole frame or source rather than of
 * one subject.
 */
package com.pelnenor.surveillance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.media.NMediaReader;
import com.pelnenor.media.NMediaState;

/**
 * Playback of the sources' scenes into events with their details.
 */
public class NSurveillancePlaybackTest {

	private final NSurveillance s = new NSurveillance();
	/**
	 * Synchronized because listeners can be called off the test thread, which play awaits through
	 * a latch.
	 */
	private final List<NSurveillanceEvent> events = Collections.synchronizedList(new ArrayList<>());
	private final List<Boolean> running = Collections.synchronizedList(new ArrayList<>());

	private NSurveillanceSource source(String fileName, NSurveillanceTrackingType trackingType, NSurveillanceZoneType zoneType, Point... points) {
		NSurveillanceSource source = new NSurveillanceSource(trackingType, new NMediaReader(fileName));
		if (zoneType != null) {
			NSurveillanceZone zone = new NSurveillanceZone();
			// The zone's id is its type's name, which tests read back as TRIPWIRE or PATCH.
			zone.setId(zoneType.name());
			zone.setType(zoneType);
			for (Point point : points) {
				zone.getPoints().add(point);
			}
			source.getZones().add(zone);
		}
		s.getSources().add(source);
		return source;
	}

	/** Starts the session and waits until it stops running. */
	private void play() throws InterruptedException {
		CountDownLatch stopped = new CountDownLatch(1);
		// Each call registers a new listener with its own latch; running records isRunning on
		// every change.
		s.addRunningChangeListener(e -> {
			running.add(s.isRunning());
			if (!s.isRunning()) {
				stopped.countDown();
			}
		});
		s.start();
		// Fails if the session has not stopped within 10 seconds.
		assertTrue(stopped.await(10, TimeUnit.SECONDS));
		assertFalse(s.isRunning());
	}

	private List<String> types() {
		return events.stream().map(e -> e.getEventType() + " " + e.getEventDetailsArray()[0].getTraceIndex()).collect(Collectors.toList());
	}

	private NSurveillanceEventDetails first(NSurveillanceEventType type) {
		// The first event of the given type; throws NoSuchElementException if none was raised.
		return events.stream().filter(e -> e.getEventType() == type).findFirst().get().getEventDetailsArray()[0];
	}

	private void watchList() {
		// bob's bytes differ from alice's only in the last byte, and carol's share no byte with
		// them.
		s.addTemplate("alice", "alice-template".getBytes(StandardCharsets.UTF_8));
		s.addTemplate("bob", "alice-templatX".getBytes(StandardCharsets.UTF_8));
		s.addTemplate("carol", "zzz".getBytes(StandardCharsets.UTF_8));
	}

	// ===========================================================
	// Running, events and their details
	// ===========================================================

	@Test
	public void twoFacesCrossingATripwireGiveTheEventsInOrder() throws Exception {
		watchList();
		// A vertical tripwire on x 100, from (100, 100) to (100, 0).
		NSurveillanceSource source = source(NSurveillanceSourceTest.WALK, NSurveillanceTrackingType.FACES, NSurveillanceZoneType.TRIPWIRE, new Point(100, 100), new Point(100, 0));
		List<NMediaState> capturing = Collections.synchronizedList(new ArrayList<>());
		source.addCapturingChangedListener(e -> capturing.add(((NSurveillanceSource) e.getSource()).getState()));
		s.addListener(NSurveillanceEventType.ANY, events::add);
		play();
		assertEquals(List.of(true, false), running);
		assertEquals(List.of(NMediaState.STARTED, NMediaState.STOPPED), capturing);
		// Each of the four frames opens with these two frame-level events, both with trace -1.
		String frame = "IMAGE_CAPTURED -1, FACES_DETECTED -1, ";
		// In frame 2 both subjects cross forward; in frame 3 subject 2 disappears, and subject 1
		// crosses back before disappearing last.
		assertEquals(frame + "SUBJECT_APPEARED 1, SUBJECT_APPEARED 2, "
				+ frame + "SUBJECT_TRACK 1, SUBJECT_TRACK 2, "
				+ frame + "SUBJECT_TRACK 1, SUBJECT_TRACK 2, ZONE_CROSS 1, ZONE_CROSS_FORWARD 1, ZONE_CROSS 2, ZONE_CROSS_FORWARD 2, "
				+ frame + "SUBJECT_TRACK 1, SUBJECT_DISAPPEARED 2, ZONE_CROSS 1, ZONE_CROSS_BACKWARD 1, SUBJECT_DISAPPEARED 1",
				String.join(", ", types()));

		NSurveillanceEventDetails image = first(NSurveillanceEventType.IMAGE_CAPTURED);
		assertEquals(0, image.getSourceIndex());
		assertEquals(0, image.getFrameIndex());
		assertNotNull(image.getTimeStamp());
		assertEquals(s, image.getOwner());
		assertNotNull(image.getOriginalImage());
		assertEquals(2, first(NSurveillanceEventType.FACES_DETECTED).getDetectedFaces().length);

		// Index 3 is SUBJECT_APPEARED for subject 2, after the two frame events and subject 1's
		// appearance; it carries a template and matches alice with score 100.
		NSurveillanceEventDetails d = events.get(3).getEventDetailsArray()[0];
		assertEquals(new Rectangle(40, 10, 20, 20), d.getRectangle());
		assertEquals(NBiometricStatus.OK, d.getStatus());
		assertEquals(NSurveillanceTrackingType.FACES, d.getSubjectType());
		assertEquals(80, d.getFaceConfidence());
		assertEquals(0, d.getPedestrianConfidence());
		assertNotNull(d.getAttributes());
		assertFalse(d.getAttributesContainsDetails());
		assertNotNull(d.getFace());
		assertNotNull(d.getTemplate());
		assertNotNull(d.getSubjectTemplate());
		assertNull(d.getMotionDetectionDetails());
		assertNull(d.getError());
		assertEquals(1, d.getBestMatches().size());
		assertEquals("alice", d.getBestMatches().get(0).getId());
		assertEquals(100, d.getBestMatches().get(0).getScore());
		// Subject 1, at index 2, has neither a template nor matches.
		assertNull(events.get(2).getEventDetailsArray()[0].getTemplate());
		assertEquals(0, events.get(2).getEventDetailsArray()[0].getBestMatches().size());

		NSurveillanceEventDetails cross = first(NSurveillanceEventType.ZONE_CROSS_FORWARD);
		assertEquals(2, cross.getFrameIndex());
		// The cross comes at frame 2, 200 ms after frame 0's image, so frames here are 100 ms
		// apart.
		assertEquals(image.getTimeStamp().getTime() + 200, cross.getTimeStamp().getTime());
		assertEquals("TRIPWIRE", cross.getRelevantZones().get(0).getId());
		assertEquals(1, cross.getRelevantZones().size());
	}

	@Test
	public void stopFromAListenerEndsTheRun() throws Exception {
		source(NSurveillanceSourceTest.WALK, NSurveillanceTrackingType.FACES, null);
		s.addImageCapturedListener(e -> {
			events.add(e);
			// Stopping inside the first image listener leaves that event as the only one.
			s.stop();
		});
		play();
		assertEquals(List.of("IMAGE_CAPTURED -1"), types());
		assertEquals(List.of(true, false), running);
	}

	// ===========================================================
	// The rules of playback
	// ===========================================================

	@Test
	public void untrackedKindsGiveNoSubjectEvents() throws Exception {
		// With OBJECTS tracking only trace 3 raises subject events, and no FACES_DETECTED is
		// raised.
		source(NSurveillanceSourceTest.WALK, NSurveillanceTrackingType.OBJECTS, null);
		s.addSubjectAppearedListener(events::add);
		s.addSubjectTrackListener(events::add);
		s.addSubjectDisappearedListener(events::add);
		s.addFacesDetectedListener(events::add);
		play();
		assertEquals(List.of("SUBJECT_APPEARED 3", "SUBJECT_TRACK 3", "SUBJECT_DISAPPEARED 3"), types());
		NSurveillanceEventDetails d = events.get(0).getEventDetailsArray()[0];
		assertEquals(NSurveillanceTrackingType.OBJECTS, d.getSubjectType());
		assertEquals(70, d.getPedestrianConfidence());
		assertNull(d.getFace());
	}

	@Test
	public void patchGivesEnterThenLeave() throws Exception {
		// A rectangular patch from x 90 to 200 and y 30 to 70; a patch gives enter and leave but
		// no cross events.
		source(NSurveillanceSourceTest.WALK, NSurveillanceTrackingType.FACES, NSurveillanceZoneType.PATCH, new Point(90, 30), new Point(200, 30), new Point(200, 70), new Point(90, 70));
		s.addZoneEnterListener(events::add);
		s.addZoneLeaveListener(events::add);
		s.addZoneCrossListener(events::add);
		play();
		assertEquals(List.of("ZONE_ENTER 1", "ZONE_LEAVE 1"), types());
		assertEquals(2, events.get(0).getEventDetailsArray()[0].getFrameIndex());
		assertEquals("PATCH", events.get(1).getEventDetailsArray()[0].getRelevantZones().get(0).getId());
	}

	@Test
	public void matchesKeepToThresholdAndMaximalResultCount() throws Exception {
		watchList();
		s.setMatchingMaximalResultCount(3);
		source(NSurveillanceSourceTest.WALK, NSurveillanceTrackingType.FACES, null);
		s.addSubjectAppearedListener(events::add);
		play();
		// events.get(1) is the second SUBJECT_APPEARED, since only that listener is registered.
		NSEDMatchResult[] matches = events.get(1).getEventDetailsArray()[0].getBestMatches().toArray(new NSEDMatchResult[0]);
		// With room for three results only alice and bob match; carol is left out, and bob scores
		// 92.
		assertEquals(2, matches.length);
		assertEquals("alice", matches[0].getId());
		assertEquals("bob", matches[1].getId());
		assertEquals(92, matches[1].getScore());

		events.clear();
		// Threshold 95 with alice removed leaves bob's 92 below it, so the second run lists no
		// matches.
		s.setMatchingThreshold(95);
		s.removeTemplate("alice");
		play();
		assertEquals(0, events.get(1).getEventDetailsArray()[0].getBestMatches().size());
	}

	@Test
	public void motionDetectionReportsAreaSpeedAndScores() throws Exception {
		source(NSurveillanceSourceTest.WALK, NSurveillanceTrackingType.MOTION_DETECTION, null);
		s.addMotionDetectionStartedListener(events::add);
		play();
		assertEquals(List.of("MOTION_DETECTION_STARTED 1", "MOTION_DETECTION_STARTED 2", "MOTION_DETECTION_STARTED 3"), types());
		NSEDMotionDetectionDetails m = events.get(2).getEventDetailsArray()[0].getMotionDetectionDetails();
		assertEquals(300, m.getArea(), 0);
		assertEquals(50, m.getSpeed(), 1e-9);
		assertEquals("person", m.getRecomendedObjectClass());
		// SimpleEntry equals any Map.Entry with an equal key and value; the cast makes the value a
		// Byte, since an Integer 70 would not equal a Byte 70.
		assertArrayEquals(new Object[] { new SimpleEntry<>("person", (byte) 70) }, m.getScores().toArray());
	}

	@Test
	public void removedListenersHearNothingMore() throws Exception {
		source(NSurveillanceSourceTest.WALK, NSurveillanceTrackingType.FACES, null);
		NSurveillanceListener once = new NSurveillanceListener() {

			@Override
			public void eventOccured(NSurveillanceEvent event) {
				events.add(event);
				// Removing itself during its first call keeps every later event from it, so only
				// the first IMAGE_CAPTURED is recorded.
				s.removeListener(NSurveillanceEventType.ANY, this);
			}
		};
		s.addListener(NSurveillanceEventType.ANY, once);
		NSurveillanceListener never = events::add;
		s.addSubjectTrackListener(never);
		// Added and removed before play, so it never hears a SUBJECT_TRACK.
		s.removeSubjectTrackListener(never);
		play();
		assertEquals(List.of("IMAGE_CAPTURED -1"), types());
	}

	@Test
	public void missingSceneSetsTheSourceError() throws Exception {
		// Constructing the reader succeeds; the failure shows at play as one UNKNOWN event
		// carrying the source's error.
		NSurveillanceSource source = source("missing.scene", NSurveillanceTrackingType.FACES, null);
		s.addListener(NSurveillanceEventType.ANY, events::add);
		play();
		assertEquals(List.of("UNKNOWN -1"), types());
		assertTrue(source.getError() instanceof UncheckedIOException);
		assertTrue(events.get(0).getEventDetailsArray()[0].getError().getMessage().contains("missing.scene"));
		assertEquals(0, events.get(0).getEventDetailsArray()[0].getSourceIndex());
		// The details keep their session, so their owner outlives the caller's and the worker's references.
		s.dispose();
		Thread.sleep(100);
		assertNotNull(events.get(0).getEventDetailsArray()[0].getOwner());
	}
}
