/*
 * Runs one face-tracking surveillance session on the video file named by the first argument, with
 * a single watch-list template and a tripwire zone, and prints one line for each event until the
 * session stops. Setup goes template, zone, source, listeners, then start. The main thread then
 * blocks on a latch that the running-state listener releases, and only after that does it dispose
 * the session.
 */
import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import com.pelnenor.media.NMediaReader;
import com.pelnenor.surveillance.NSEDMatchResult;
import com.pelnenor.surveillance.NSurveillance;
import com.pelnenor.surveillance.NSurveillanceEventDetails;
import com.pelnenor.surveillance.NSurveillanceEventType;
import com.pelnenor.surveillance.NSurveillanceSource;
import com.pelnenor.surveillance.NSurveillanceTrackingType;
import com.pelnenor.surveillance.NSurveillanceZone;
import com.pelnenor.surveillance.NSurveillanceZoneType;

/**
 * Watches a door in a scene file: faces are tracked, matched against a watch list of one template,
 * and reported as they cross a tripwire drawn across the door. Usage: WatchDoor sceneFile
 */
public class WatchDoor {

	public static void main(String[] args) throws InterruptedException {
		NSurveillance surveillance = new NSurveillance();
		surveillance.addTemplate("Ann", "ann-template".getBytes(StandardCharsets.UTF_8));

		NSurveillanceZone door = new NSurveillanceZone();
		door.setId("door");
		door.setType(NSurveillanceZoneType.TRIPWIRE);
		// Two points make the tripwire a vertical line at x = 340, from y = 480 up to y = 0.
		door.getPoints().add(new Point(340, 480));
		door.getPoints().add(new Point(340, 0));
		NSurveillanceSource source = new NSurveillanceSource(NSurveillanceTrackingType.FACES, new NMediaReader(args[0]));
		source.getZones().add(door);
		surveillance.getSources().add(source);

		surveillance.addListener(NSurveillanceEventType.ANY, e -> {
			// Only the first entry of the details array is printed.
			NSurveillanceEventDetails d = e.getEventDetailsArray()[0];
			StringBuilder line = new StringBuilder(String.format("%-20s source %d frame %d", e.getEventType(), d.getSourceIndex(), d.getFrameIndex()));
			// The trace number and rectangle are appended only for a non-negative trace index.
			if (d.getTraceIndex() >= 0) {
				line.append(String.format(" trace %d at %s", d.getTraceIndex(), d.getRectangle()));
			}
			for (NSEDMatchResult match : d.getBestMatches()) {
				line.append(String.format(" best match %s (%d)", match.getId(), match.getScore()));
			}
			for (NSurveillanceZone zone : d.getRelevantZones()) {
				line.append(" zone ").append(zone.getId());
			}
			System.out.println(line);
		});
		CountDownLatch stopped = new CountDownLatch(1);
		surveillance.addRunningChangeListener(e -> {
			// Checking isRunning means only a change to stopped releases the latch.
			if (!surveillance.isRunning()) {
				stopped.countDown();
			}
		});
		surveillance.start();
		stopped.await();
		surveillance.dispose();
	}
}
