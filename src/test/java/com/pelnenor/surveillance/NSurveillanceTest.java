/*
 * Tests session settings, the watch list of templates, match results and the type objects, with
 * each test building its own session. A helper writes configuration files to a temporary folder
 * and passes them to the session constructor by path. Keys set in the file must read back, unset
 * keys must keep their defaults, and setters must then change only what they set. Bad files must
 * fail construction with an UncheckedIOException naming the file or key. The watch-list test adds
 * and removes templates by id, and the last test checks that the native type objects differ from
 * each other and stay equal across calls.
 */
package com.pelnenor.surveillance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelnenor.biometrics.NTemplateSize;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NType;

/**
 * Sessions: properties and configuration files, the watch list, and the type objects.
 */
public class NSurveillanceTest {

	/**
	 * TemporaryFolder creates a fresh folder before each test and deletes it afterwards, so
	 * configuration files do not outlive a test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 to a new, uniquely named file in that folder and returns its path
	 * for the constructor.
	 */
	private String configuration(String text) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	// ===========================================================
	// Session properties
	// ===========================================================

	@Test
	public void configurationFileSetsPropertiesAndTheRestKeepDefaults() throws Exception {
		// The file uses one key = value per line, with dotted keys for face settings, and a
		// leading # line is accepted as a comment; a template size of 128 is expected to read back
		// as MEDIUM.
		NSurveillance s = new NSurveillance(configuration("# tuned\nMaxThreadCount = 4\nFaces.MaximalRoll = 20.5\nFaces.DetectProperties = true\nFaces.TemplateSize = 128\n"));
		assertEquals(4, s.getMaxThreadCount());
		assertEquals(20.5f, s.getFacesMaximalRoll(), 0);
		assertTrue(s.isFacesDetectProperties());
		assertEquals(NTemplateSize.MEDIUM, s.getFacesTemplateSize());
		// These keys are absent from the file, so the values below are the session defaults.
		assertEquals(40, s.getFacesMinimalInterOcularDistance());
		assertEquals(50, s.getFacesConfidenceThreshold());
		assertEquals(48, s.getMatchingThreshold());
		assertEquals(1, s.getMatchingMaximalResultCount());
		assertEquals(0.5, s.getMotionDetectionSensitivity(), 0);
		assertFalse(s.isUseGPU());

		// Each setter is checked by reading its value back; isFacesDetectBlink is never set and
		// must stay false.
		s.setGPUIndex(2);
		s.setUseGPU(true);
		s.setFacesQualityThreshold((byte) 70);
		s.setFacesMaximalYaw(10f);
		s.setFacesDetermineAge(true);
		s.setMatchingThreshold(60);
		s.setMotionDetectionSensitivity(0.25);
		assertEquals(2, s.getGPUIndex());
		assertTrue(s.isUseGPU());
		assertEquals(70, s.getFacesQualityThreshold());
		assertEquals(10f, s.getFacesMaximalYaw(), 0);
		assertTrue(s.isFacesDetermineAge());
		assertFalse(s.isFacesDetectBlink());
		assertEquals(60, s.getMatchingThreshold());
		assertEquals(0.25, s.getMotionDetectionSensitivity(), 0);
		s.dispose();
	}

	@Test
	public void configurationFileErrors() throws Exception {
		try {
			// A missing file, an unknown key and an out-of-range value (300 for the quality
			// threshold) each fail construction, and the message must name the file or key.
			new NSurveillance(new File(folder.getRoot(), "missing.cfg").getPath());
			fail();
		} catch (UncheckedIOException e) {
			assertTrue(e.getMessage().contains("missing.cfg"));
		}
		try {
			new NSurveillance(configuration("Faces.Unknown = 1\n"));
			fail();
		} catch (UncheckedIOException e) {
			assertTrue(e.getMessage().contains("Faces.Unknown"));
		}
		try {
			new NSurveillance(configuration("Faces.QualityThreshold = 300\n"));
			fail();
		} catch (UncheckedIOException e) {
			assertTrue(e.getMessage().contains("Faces.QualityThreshold"));
		}
	}

	// ===========================================================
	// Watch list
	// ===========================================================

	@Test
	public void templatesAddedAndRemovedShowInTheIds() {
		NSurveillance s = new NSurveillance();
		// Templates can be added from a byte array or an NBuffer; adding bob a second time keeps a
		// single bob id, so three ids remain.
		s.addTemplate("alice", "alice-template".getBytes(StandardCharsets.UTF_8));
		NBuffer buffer = new NBuffer("bob-template".getBytes(StandardCharsets.UTF_8));
		s.addTemplate("bob", buffer);
		s.addTemplate("carol", new byte[] { 1, 2, 3 });
		s.addTemplate("bob", new byte[] { 4 });
		assertArrayEquals(new String[] { "alice", "bob", "carol" }, sorted(s.getTemplateIds()));
		s.removeTemplate("bob");
		assertArrayEquals(new String[] { "alice", "carol" }, sorted(s.getTemplateIds()));
		// Removing an id that is no longer present throws IllegalArgumentException naming it.
		try {
			s.removeTemplate("bob");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("bob"));
		}
		s.removeAllTemplates();
		assertEquals(0, s.getTemplateIds().length);
		buffer.dispose();
		s.dispose();
	}

	/**
	 * Sorts in place and returns the same array, so the id checks do not depend on the order
	 * getTemplateIds returns.
	 */
	private static String[] sorted(String[] values) {
		Arrays.sort(values);
		return values;
	}

	// ===========================================================
	// Match results and type objects
	// ===========================================================

	@Test
	public void matchResultsAndTypeObjects() {
		// A match result returns the id and score it was built with.
		NSEDMatchResult result = new NSEDMatchResult("alice", 87);
		assertEquals("alice", result.getId());
		assertEquals(87, result.getScore());
		NType[] types = { NSurveillance.nativeTypeOf(), NSurveillance.nSurveillanceCompositeEventCallbackNativeTypeOf(), NSurveillanceSource.nativeTypeOf(), NSurveillanceZone.nativeTypeOf(), NSurveillanceEventDetails.nativeTypeOf(), NSEDMatchResult.nativeTypeOf(), NSEDMotionDetectionDetails.nativeTypeOf(), NSurveillanceEventType.nativeTypeOf(), NCameraCalibration.nativeTypeOf(), NCalibrationParams.nativeTypeOf(), NCalibrationLength.nativeTypeOf() };
		// Eleven type objects; a distinct count equal to the array length means no two of them are
		// equal.
		assertEquals(types.length, Arrays.stream(types).distinct().count());
		// Repeated calls must return equal type and module objects.
		assertEquals(NSurveillance.nativeTypeOf(), NSurveillance.nativeTypeOf());
		NModule module = NSurveillance.nativeModuleOf();
		assertEquals(module, NSurveillance.nativeModuleOf());
	}
}
