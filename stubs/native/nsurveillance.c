/*
 * Stand-in for the SDK's surveillance engine (libNSurveillance): sessions with their properties,
 * configuration files, watch lists and sources; sources with their zones; event details, match
 * results and motion details. Playback is in playback.c, calibration in calibration.c.
 */
#define _GNU_SOURCE
#include "nsurveillance.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

N_TYPE(NSurveillance)
N_TYPE(NSurveillanceEventCallback)
N_TYPE(NSurveillanceCompositeEventCallback)
N_TYPE(NSurveillanceEventType)
N_TYPE(NSurveillanceSource)
N_TYPE(NSurveillanceZone)
N_TYPE(NSurveillanceEventDetails)
N_TYPE(NsedMatchResult)
N_TYPE(NsedMotionDetectionDetails)

static NObject module = { &NModuleType, -1, NULL, NULL, NULL };

NResult NSurveillanceModuleOf(NObject **rhValue)
{
	*rhValue = &module;
	return N_OK;
}

#define SURVEILLANCE(h) ((NSurveillance *) (h))
#define SOURCE(h) ((NSurveillanceSource *) (h))
#define ZONE(h) ((NSurveillanceZone *) (h))
#define DETAILS(h) ((NSurveillanceEventDetails *) (h))

static NResult check_not_running(NSurveillance *s)
{
	return s->active ? n_error(N_E_INVALID_OPERATION, "the surveillance is running") : N_OK;
}

// ===========================================================
// Session
// ===========================================================

#define PROPERTY(name, type, field) { name, type, offsetof(NSurveillance, field) }

static const NPropertyDef properties[] = {
	PROPERTY("MaxThreadCount", N_INT, maxThreadCount),
	PROPERTY("Faces.MinimalInterOcularDistance", N_INT, facesMinimalInterOcularDistance),
	PROPERTY("Faces.ConfidenceThreshold", N_BYTE, facesConfidenceThreshold),
	PROPERTY("Faces.MaximalRoll", N_FLOAT, facesMaximalRoll),
	PROPERTY("Faces.MaximalYaw", N_FLOAT, facesMaximalYaw),
	PROPERTY("Faces.QualityThreshold", N_BYTE, facesQualityThreshold),
	PROPERTY("Faces.TemplateSize", N_INT, facesTemplateSize),
	PROPERTY("Faces.DetermineGender", N_BOOL, facesDetermineGender),
	PROPERTY("Faces.DetectProperties", N_BOOL, facesDetectProperties),
	PROPERTY("Faces.RecognizeExpression", N_BOOL, facesRecognizeExpression),
	PROPERTY("Faces.DetectBlink", N_BOOL, facesDetectBlink),
	PROPERTY("Faces.DetectMouthOpen", N_BOOL, facesDetectMouthOpen),
	PROPERTY("Faces.DetectGlasses", N_BOOL, facesDetectGlasses),
	PROPERTY("Faces.DetectDarkGlasses", N_BOOL, facesDetectDarkGlasses),
	PROPERTY("Faces.RecognizeEmotion", N_BOOL, facesRecognizeEmotion),
	PROPERTY("Faces.DetermineAge", N_BOOL, facesDetermineAge),
	PROPERTY("UseGpu", N_BOOL, useGpu),
	PROPERTY("GpuIndex", N_INT, gpuIndex),
	PROPERTY("Matching.Threshold", N_INT, matchingThreshold),
	PROPERTY("Matching.MaximalResultCount", N_INT, matchingMaximalResultCount),
	PROPERTY("MotionDetection.Sensitivity", N_DOUBLE, motionDetectionSensitivity),
	{ NULL, 0, 0 }
};

static void surveillance_destroy(NObject *object)
{
	NSurveillance *s = SURVEILLANCE(object);
	n_list_free(&s->sources, object);
	n_list_free(&s->templates, NULL);
	n_list_free(&s->sourceCollectionChanged, NULL);
	n_list_free(&s->runningChanged, NULL);
	for (int i = 0; i <= EVENT_TYPE_COUNT; i++) {
		n_list_free(&s->events[i], NULL);
	}
	n_unref(s->deviceManager);
}

NResult NSurveillanceCreate(NObject **rhValue)
{
	NSurveillance *s = n_new(&NSurveillanceType, sizeof(NSurveillance), surveillance_destroy);
	s->base.properties = properties;
	s->maxThreadCount = 1;
	s->facesMinimalInterOcularDistance = 40;
	s->facesConfidenceThreshold = 50;
	s->facesMaximalRoll = 15;
	s->facesMaximalYaw = 15;
	s->facesQualityThreshold = 50;
	s->facesTemplateSize = 256;
	s->matchingThreshold = 48;
	s->matchingMaximalResultCount = 1;
	s->motionDetectionSensitivity = 0.5;
	n_array_init(&s->sources, sizeof(NObject *));
	n_array_init(&s->templates, sizeof(NObject *));
	n_array_init(&s->sourceCollectionChanged, sizeof(NObject *));
	n_array_init(&s->runningChanged, sizeof(NObject *));
	for (int i = 0; i <= EVENT_TYPE_COUNT; i++) {
		n_array_init(&s->events[i], sizeof(NObject *));
	}
	*rhValue = &s->base;
	return N_OK;
}

static char *trim(char *text)
{
	while (*text == ' ' || *text == '\t') {
		text++;
	}
	char *end = text + strlen(text);
	while (end > text && (end[-1] == ' ' || end[-1] == '\t')) {
		*--end = '\0';
	}
	return text;
}

/* Parses text as the value of property p into its field; -1 when it is not such a value. */
static int parse_property(NObject *object, const NPropertyDef *p, const char *text)
{
	char *end;
	void *field = (char *) object + p->offset;
	if (p->type == N_BOOL) {
		if (strcasecmp(text, "true") && strcasecmp(text, "false")) {
			return -1;
		}
		*(NBool *) field = !strcasecmp(text, "true");
		return 0;
	}
	double value = strtod(text, &end);
	if (end == text || *end) {
		return -1;
	}
	if (p->type == N_FLOAT) {
		*(float *) field = (float) value;
	} else if (p->type == N_DOUBLE) {
		*(double *) field = value;
	} else if (value != (int) value || (p->type == N_BYTE && (value < 0 || value > UINT8_MAX))) {
		return -1;
	} else if (p->type == N_BYTE) {
		*(uint8_t *) field = (uint8_t) value;
	} else {
		*(int *) field = (int) value;
	}
	return 0;
}

/* A configuration file has "Name = Value" lines; '#' starts a comment. */
NResult NSurveillanceCreateFromConfigurationFileN(const char *fileName, NObject **rhValue)
{
	FILE *file = fileName ? fopen(fileName, "r") : NULL;
	if (!file) {
		return n_error(N_E_FILE_NOT_FOUND, "configuration file not found: %s", fileName);
	}
	NObject *s;
	NSurveillanceCreate(&s);
	char *line = NULL;
	size_t capacity = 0;
	int lineNumber = 0;
	NResult result = N_OK;
	while (result >= 0 && getline(&line, &capacity, file) >= 0) {
		lineNumber++;
		line[strcspn(line, "#\r\n")] = '\0';
		char *equals = strchr(line, '=');
		if (!*trim(line)) {
			continue;
		}
		if (!equals) {
			result = n_error(N_E_FORMAT, "%s:%d: Name = Value expected", fileName, lineNumber);
			break;
		}
		*equals = '\0';
		char *name = trim(line), *value = trim(equals + 1);
		const NPropertyDef *p = n_find_property(s, name);
		if (!p) {
			result = n_error(N_E_FORMAT, "%s:%d: unknown property: %s", fileName, lineNumber, name);
		} else if (parse_property(s, p, value) < 0) {
			result = n_error(N_E_FORMAT, "%s:%d: bad value of %s: %s", fileName, lineNumber, name, value);
		}
	}
	free(line);
	fclose(file);
	if (result < 0) {
		n_unref(s);
		return result;
	}
	*rhValue = s;
	return N_OK;
}

NResult NSurveillanceGetDeviceManager(NObject *h, NObject **rhValue)
{
	n_lock();
	if (!SURVEILLANCE(h)->deviceManager) {
		SURVEILLANCE(h)->deviceManager = n_device_manager_new();
	}
	n_out(rhValue, SURVEILLANCE(h)->deviceManager);
	n_unlock();
	return N_OK;
}

NResult NSurveillanceIsRunning(NObject *h, NBool *rValue)
{
	n_lock();
	*rValue = SURVEILLANCE(h)->running;
	n_unlock();
	return N_OK;
}

// ===========================================================
// Listeners
// ===========================================================

static NResult event_list(NObject *h, int eventType, NArray **rList)
{
	if (eventType < EVENT_ANY || eventType >= EVENT_TYPE_COUNT) {
		return n_error(N_E_ARGUMENT, "unknown event type: %d", eventType);
	}
	*rList = &SURVEILLANCE(h)->events[eventType + 1];
	return N_OK;
}

NResult NSurveillanceAddEventEx(NObject *h, int eventType, NObject *hCallback)
{
	NArray *list = NULL;
	NResult result = event_list(h, eventType, &list);
	return result < 0 ? result : n_callbacks_add(list, hCallback);
}

NResult NSurveillanceRemoveEventEx(NObject *h, int eventType, NObject *hCallback)
{
	NArray *list = NULL;
	NResult result = event_list(h, eventType, &list);
	return result < 0 ? result : n_callbacks_remove(list, hCallback);
}

NResult NSurveillanceAddIsRunningChanged(NObject *h, NObject *hCallback)
{
	return n_callbacks_add(&SURVEILLANCE(h)->runningChanged, hCallback);
}

NResult NSurveillanceRemoveIsRunningChanged(NObject *h, NObject *hCallback)
{
	return n_callbacks_remove(&SURVEILLANCE(h)->runningChanged, hCallback);
}

NResult NSurveillanceAddSourceCollectionChanged(NObject *h, NObject *hCallback)
{
	return n_callbacks_add(&SURVEILLANCE(h)->sourceCollectionChanged, hCallback);
}

NResult NSurveillanceRemoveSourceCollectionChanged(NObject *h, NObject *hCallback)
{
	return n_callbacks_remove(&SURVEILLANCE(h)->sourceCollectionChanged, hCallback);
}

// ===========================================================
// Watch list
// ===========================================================

static int find_template(NSurveillance *s, const char *id)
{
	for (int i = 0; i < s->templates.count; i++) {
		if (!strcmp(((NBlob *) n_list_at(&s->templates, i))->name, id)) {
			return i;
		}
	}
	return -1;
}

NResult NSurveillanceAddTemplateN(NObject *h, const char *templateId, NObject *hTemplate)
{
	NSurveillance *s = SURVEILLANCE(h);
	if (!templateId || !hTemplate) {
		return n_error(N_E_ARGUMENT_NULL, templateId ? "template" : "templateId");
	}
	NBlob *buffer = (NBlob *) hTemplate;
	NObject *entry = &n_blob_new(&NBufferType, templateId, buffer->data, buffer->size)->base;
	n_lock();
	int index = find_template(s, templateId);
	NResult result = index < 0 ? n_list_insert(&s->templates, s->templates.count, entry, NULL) : n_list_set(&s->templates, index, entry, NULL);
	n_unlock();
	n_unref(entry);
	return result < 0 ? result : N_OK;
}

NResult NSurveillanceRemoveTemplateN(NObject *h, const char *templateId)
{
	NSurveillance *s = SURVEILLANCE(h);
	if (!templateId) {
		return n_error(N_E_ARGUMENT_NULL, "templateId");
	}
	n_lock();
	int index = find_template(s, templateId);
	NResult result = index < 0 ? n_error(N_E_ARGUMENT, "no template with id %s", templateId) : n_list_remove_at(&s->templates, index, NULL);
	n_unlock();
	return result;
}

NResult NSurveillanceRemoveAllTemplates(NObject *h)
{
	n_list_clear(&SURVEILLANCE(h)->templates, NULL);
	return N_OK;
}

/* With no array, returns the count; else fills at most count ids and returns how many. */
NResult NSurveillanceGetTemplateIdsN(NObject *h, char **arhTemplateIds, int count)
{
	NSurveillance *s = SURVEILLANCE(h);
	n_lock();
	int n = s->templates.count;
	if (arhTemplateIds) {
		n = n < count ? n : count;
		for (int i = 0; i < n; i++) {
			arhTemplateIds[i] = n_strdup(((NBlob *) n_list_at(&s->templates, i))->name);
		}
	}
	n_unlock();
	return n;
}

// ===========================================================
// Sources of a session
// ===========================================================

N_GETTER(NSurveillanceGetSourceCount, NSurveillance, int, sources.count)

NResult NSurveillanceGetSource(NObject *h, int index, NObject **rhValue)
{
	return n_list_get(&SURVEILLANCE(h)->sources, index, rhValue);
}

NResult NSurveillanceGetSources(NObject *h, NObject ***rarhValues, int *rCount)
{
	return n_list_get_all(&SURVEILLANCE(h)->sources, rarhValues, rCount);
}

/* The collection's listeners hear each change of the sources. */
static NResult sources_changed(NObject *h, NResult result)
{
	if (result < 0) {
		return result;
	}
	n_callbacks_state_changed(&SURVEILLANCE(h)->sourceCollectionChanged, h);
	return N_OK;
}

NResult NSurveillanceAddSource(NObject *h, NObject *hValue, int *rIndex)
{
	n_lock();
	NResult result = check_not_running(SURVEILLANCE(h));
	if (result >= 0) {
		result = *rIndex = n_list_insert(&SURVEILLANCE(h)->sources, SURVEILLANCE(h)->sources.count, hValue, h);
	}
	n_unlock();
	return sources_changed(h, result);
}

NResult NSurveillanceRemoveSourceAt(NObject *h, int index)
{
	n_lock();
	NResult result = check_not_running(SURVEILLANCE(h));
	if (result >= 0) {
		result = n_list_remove_at(&SURVEILLANCE(h)->sources, index, h);
	}
	n_unlock();
	return sources_changed(h, result);
}

NResult NSurveillanceClearSources(NObject *h)
{
	n_lock();
	NResult result = check_not_running(SURVEILLANCE(h));
	if (result >= 0) {
		n_list_clear(&SURVEILLANCE(h)->sources, h);
	}
	n_unlock();
	return sources_changed(h, result);
}

// ===========================================================
// Sources
// ===========================================================

static void source_destroy(NObject *object)
{
	NSurveillanceSource *source = SOURCE(object);
	n_unref(source->camera);
	n_unref(source->video);
	n_unref(source->currentFormat);
	n_unref(source->error);
	n_list_free(&source->zones, object);
	n_list_free(&source->capturingChanged, NULL);
}

static NResult source_create(NObject *hCamera, NObject *hReader, int trackingType, NObject **rhValue)
{
	NSurveillanceSource *source = n_new(&NSurveillanceSourceType, sizeof(NSurveillanceSource), source_destroy);
	source->camera = n_ref(hCamera);
	source->video = n_ref(hReader);
	source->trackingType = trackingType;
	n_array_init(&source->zones, sizeof(NObject *));
	n_array_init(&source->capturingChanged, sizeof(NObject *));
	*rhValue = &source->base;
	return N_OK;
}

NResult NSurveillanceSourceCreate(NObject **rhValue)
{
	return source_create(NULL, NULL, 0, rhValue);
}

NResult NSurveillanceSourceCreateFromCamera(NObject *hCamera, int trackingType, NObject **rhValue)
{
	return hCamera ? source_create(hCamera, NULL, trackingType, rhValue) : n_error(N_E_ARGUMENT_NULL, "camera");
}

NResult NSurveillanceSourceCreateFromMediaReader(NObject *hReader, int trackingType, NObject **rhValue)
{
	return hReader ? source_create(NULL, hReader, trackingType, rhValue) : n_error(N_E_ARGUMENT_NULL, "reader");
}

const char *n_source_file(NSurveillanceSource *source)
{
	NObject *file = source->camera ? source->camera : source->video;
	return file ? ((NSceneSource *) file)->fileName : NULL;
}

static NResult source_scene(NObject *h, NScene *scene)
{
	const char *fileName = n_source_file(SOURCE(h));
	return fileName ? n_scene_read(fileName, scene) : n_error(N_E_INVALID_OPERATION, "the source has neither a camera nor a video");
}

NResult NSurveillanceSourceGetType(NObject *h, int *rValue)
{
	*rValue = SOURCE(h)->camera ? 1 : SOURCE(h)->video ? 2 : -1;
	return N_OK;
}

#define SOURCE_SET(name, field) \
	NResult NSurveillanceSourceSet##name(NObject *h, NObject *hValue) { n_lock(); n_set(&SOURCE(h)->field, hValue); n_unlock(); return N_OK; }
#define SOURCE_GET(name, field) \
	NResult NSurveillanceSourceGet##name(NObject *h, NObject **rhValue) { n_lock(); n_out(rhValue, SOURCE(h)->field); n_unlock(); return N_OK; }

SOURCE_SET(Camera, camera)
SOURCE_GET(Camera, camera)
SOURCE_SET(Video, video)
SOURCE_GET(Video, video)
SOURCE_GET(Error, error)
SOURCE_SET(CurrentFormat, currentFormat)

/* A scene has one format: its frame size at its frame rate. */
static NResult scene_format(NObject *h, NObject **rhValue)
{
	NScene scene;
	NResult result = source_scene(h, &scene);
	if (result >= 0) {
		*rhValue = &n_size_new(&NMediaFormatType, scene.width, scene.height, scene.frameRate)->base;
		n_scene_free(&scene);
	}
	return result;
}

NResult NSurveillanceSourceGetCurrentFormat(NObject *h, NObject **rhValue)
{
	n_lock();
	NResult result = SOURCE(h)->currentFormat ? n_out(rhValue, SOURCE(h)->currentFormat) : scene_format(h, rhValue);
	n_unlock();
	return result;
}

NResult NSurveillanceSourceGetFormats(NObject *h, NObject ***rarhValues, int *rCount)
{
	NObject *format;
	NResult result = scene_format(h, &format);
	if (result < 0) {
		return result;
	}
	*rarhValues = malloc(sizeof(NObject *));
	**rarhValues = format;
	*rCount = 1;
	return N_OK;
}

NResult NSurveillanceSourceGetLength(NObject *h, int64_t *rValue)
{
	NScene scene;
	NResult result = source_scene(h, &scene);
	if (result >= 0) {
		*rValue = (int64_t) (scene.frames.count * TICKS_PER_SECOND / scene.frameRate);
		n_scene_free(&scene);
	}
	return result;
}

N_GETTER(NSurveillanceSourceGetPosition, NSurveillanceSource, int64_t, position)

N_GETTER(NSurveillanceSourceGetState, NSurveillanceSource, int, state)

N_SETTER(NSurveillanceSourceSetTrackingType, NSurveillanceSource, int, trackingType)

N_GETTER(NSurveillanceSourceGetTrackingType, NSurveillanceSource, int, trackingType)

NResult NSurveillanceSourceAddIsCapturingChanged(NObject *h, NObject *hCallback)
{
	return n_callbacks_add(&SOURCE(h)->capturingChanged, hCallback);
}

NResult NSurveillanceSourceRemoveIsCapturingChanged(NObject *h, NObject *hCallback)
{
	return n_callbacks_remove(&SOURCE(h)->capturingChanged, hCallback);
}

N_GETTER(NSurveillanceSourceGetZoneCount, NSurveillanceSource, int, zones.count)

NResult NSurveillanceSourceGetZone(NObject *h, int index, NObject **rhValue)
{
	return n_list_get(&SOURCE(h)->zones, index, rhValue);
}

NResult NSurveillanceSourceGetZones(NObject *h, NObject ***rarhValues, int *rCount)
{
	return n_list_get_all(&SOURCE(h)->zones, rarhValues, rCount);
}

NResult NSurveillanceSourceSetZone(NObject *h, int index, NObject *hValue)
{
	return n_list_set(&SOURCE(h)->zones, index, hValue, h);
}

NResult NSurveillanceSourceInsertZone(NObject *h, int index, NObject *hValue)
{
	NResult result = n_list_insert(&SOURCE(h)->zones, index, hValue, h);
	return result < 0 ? result : N_OK;
}

NResult NSurveillanceSourceAddZone(NObject *h, NObject *hValue, int *rIndex)
{
	NResult result = n_list_insert(&SOURCE(h)->zones, SOURCE(h)->zones.count, hValue, h);
	*rIndex = result;
	return result < 0 ? result : N_OK;
}

NResult NSurveillanceSourceRemoveZoneAt(NObject *h, int index)
{
	return n_list_remove_at(&SOURCE(h)->zones, index, h);
}

NResult NSurveillanceSourceClearZones(NObject *h)
{
	n_list_clear(&SOURCE(h)->zones, h);
	return N_OK;
}

// ===========================================================
// Zones
// ===========================================================

static void zone_destroy(NObject *object)
{
	free(ZONE(object)->id);
	free(ZONE(object)->points.data);
}

NResult NSurveillanceZoneCreate(NObject **rhValue)
{
	NSurveillanceZone *zone = n_new(&NSurveillanceZoneType, sizeof(NSurveillanceZone), zone_destroy);
	n_array_init(&zone->points, sizeof(NPoint));
	*rhValue = &zone->base;
	return N_OK;
}

NResult NSurveillanceZoneGetId(NObject *h, char **rhValue)
{
	n_lock();
	*rhValue = n_strdup(ZONE(h)->id);
	n_unlock();
	return N_OK;
}

NResult NSurveillanceZoneSetId(NObject *h, const char *value)
{
	n_lock();
	free(ZONE(h)->id);
	ZONE(h)->id = n_strdup(value);
	n_unlock();
	return N_OK;
}

N_GETTER(NSurveillanceZoneGetType, NSurveillanceZone, int, type)

N_SETTER(NSurveillanceZoneSetType, NSurveillanceZone, int, type)

N_GETTER(NSurveillanceZoneGetPointCount, NSurveillanceZone, int, points.count)

/* Reads (set false) or writes (set true) the point at index under the lock. */
static NResult zone_point(NObject *h, int index, NPoint *value, NBool set)
{
	n_lock();
	NResult result = n_array_check(&ZONE(h)->points, index, 0);
	if (result >= 0) {
		NPoint *point = n_array_at(&ZONE(h)->points, index);
		*(set ? point : value) = *(set ? value : point);
	}
	n_unlock();
	return result;
}

NResult NSurveillanceZoneGetPoint(NObject *h, int index, NPoint *value)
{
	return zone_point(h, index, value, 0);
}

NResult NSurveillanceZoneSetPoint(NObject *h, int index, NPoint *value)
{
	return zone_point(h, index, value, 1);
}

NResult NSurveillanceZoneGetPoints(NObject *h, NPoint **rarValues, int *rCount)
{
	n_lock();
	n_array_get_all(&ZONE(h)->points, (void **) rarValues, rCount);
	n_unlock();
	return N_OK;
}

NResult NSurveillanceZoneInsertPoint(NObject *h, int index, NPoint *value)
{
	n_lock();
	NResult result = n_array_insert(&ZONE(h)->points, index, value);
	n_unlock();
	return result < 0 ? result : N_OK;
}

NResult NSurveillanceZoneAddPoint(NObject *h, NPoint *value, int *rIndex)
{
	n_lock();
	*rIndex = n_array_insert(&ZONE(h)->points, ZONE(h)->points.count, value);
	n_unlock();
	return N_OK;
}

NResult NSurveillanceZoneRemovePointAt(NObject *h, int index)
{
	n_lock();
	NResult result = n_array_check(&ZONE(h)->points, index, 0);
	if (result >= 0) {
		n_array_remove(&ZONE(h)->points, index);
	}
	n_unlock();
	return result;
}

NResult NSurveillanceZoneClearPoints(NObject *h)
{
	n_lock();
	ZONE(h)->points.count = 0;
	n_unlock();
	return N_OK;
}

// ===========================================================
// Event details
// ===========================================================

static void details_destroy(NObject *object)
{
	NSurveillanceEventDetails *d = DETAILS(object);
	NObject *fields[] = { d->base.owner, d->error, d->originalImage, d->attributes, d->face, d->templateValue, d->subjectTemplate, d->motionDetails };
	for (size_t i = 0; i < sizeof(fields) / sizeof(fields[0]); i++) {
		n_unref(fields[i]);
	}
	n_list_free(&d->detectedFaces, NULL);
	n_list_free(&d->bestMatches, NULL);
	n_list_free(&d->relevantZones, NULL);
}

NSurveillanceEventDetails *n_details_new(NSurveillance *s, int sourceIndex, int64_t frameIndex, int64_t timeStamp)
{
	NSurveillanceEventDetails *d = n_new(&NSurveillanceEventDetailsType, sizeof(NSurveillanceEventDetails), details_destroy);
	d->base.owner = n_ref(&s->base);
	d->traceIndex = -1;
	d->sourceIndex = sourceIndex;
	d->frameIndex = frameIndex;
	d->timeStamp = timeStamp;
	n_array_init(&d->detectedFaces, sizeof(NObject *));
	n_array_init(&d->bestMatches, sizeof(NObject *));
	n_array_init(&d->relevantZones, sizeof(NObject *));
	return d;
}

#define DETAILS_OBJECT(name, field) \
	NResult Nsed##name(NObject *h, NObject **rhValue) { return n_out(rhValue, DETAILS(h)->field); }
#define DETAILS_VALUE(name, type, field) N_GETTER(Nsed##name, NSurveillanceEventDetails, type, field)
#define DETAILS_LIST(name, field) \
	N_GETTER(Nsed##name##Count, NSurveillanceEventDetails, int, field.count) \
	NResult Nsed##name(NObject *h, int index, NObject **rhValue) { return n_list_get(&DETAILS(h)->field, index, rhValue); } \
	NResult Nsed##name##s(NObject *h, NObject ***rarhValues, int *rCount) { return n_list_get_all(&DETAILS(h)->field, rarhValues, rCount); }

DETAILS_OBJECT(GetError, error)
DETAILS_OBJECT(GetOriginalImageEx, originalImage)
DETAILS_OBJECT(GetAttributes, attributes)
DETAILS_OBJECT(GetFace, face)
DETAILS_OBJECT(GetTemplateEx, templateValue)
DETAILS_OBJECT(GetSubjectTemplate, subjectTemplate)
DETAILS_OBJECT(GetMotionDetectionDetails, motionDetails)
DETAILS_VALUE(GetTraceIndex, int, traceIndex)
DETAILS_VALUE(GetSourceIndex, int, sourceIndex)
DETAILS_VALUE(GetFrameIndex, int64_t, frameIndex)
DETAILS_VALUE(GetTimeStamp, int64_t, timeStamp)
DETAILS_VALUE(GetAttributesContainsDetails, NBool, attributesContainsDetails)
DETAILS_VALUE(GetStatus, int, status)
DETAILS_VALUE(GetSubjectType, int, subjectType)
DETAILS_VALUE(GetFaceConfidence, uint8_t, faceConfidence)
DETAILS_VALUE(GetPedestrianConfidence, uint8_t, pedestrianConfidence)
DETAILS_LIST(GetBestMatchResult, bestMatches)
DETAILS_LIST(GetRelevantZone, relevantZones)

NResult NsedGetDetectedFaces(NObject *h, NObject ***rarhValues, int *rCount)
{
	return n_list_get_all(&DETAILS(h)->detectedFaces, rarhValues, rCount);
}

NResult NsedGetRectangle(NObject *h, int *value)
{
	memcpy(value, DETAILS(h)->rectangle, sizeof(DETAILS(h)->rectangle));
	return N_OK;
}

// ===========================================================
// Match results
// ===========================================================

static void match_result_destroy(NObject *object)
{
	free(((NSEDMatchResult *) object)->id);
}

NSEDMatchResult *n_match_result_new(const char *id, int score)
{
	NSEDMatchResult *match = n_new(&NsedMatchResultType, sizeof(NSEDMatchResult), match_result_destroy);
	match->id = n_strdup(id);
	match->score = score;
	return match;
}

NResult NsedMatchResultCreate(const char *id, int score, NObject **rhValue)
{
	*rhValue = &n_match_result_new(id, score)->base;
	return N_OK;
}

N_GETTER(NsedMatchResultGetScore, NSEDMatchResult, int, score)

NResult NsedMatchResultGetId(NObject *h, char **rhValue)
{
	*rhValue = n_strdup(((NSEDMatchResult *) h)->id);
	return N_OK;
}

// ===========================================================
// Motion detection details and name-score pairs
// ===========================================================

typedef struct {
	NObject base;
	char *recommendedObjectClass;
	double area, speed;
	NArray objectClasses; /* of NNameScorePair */
} NSEDMotionDetectionDetails;

#define MOTION(h) ((NSEDMotionDetectionDetails *) (h))

NResult NNameScorePairCreateN(const char *name, uint8_t score, NNameScorePair *value)
{
	value->name = n_strdup(name);
	value->score = score;
	return N_OK;
}

NResult NNameScorePairDispose(NNameScorePair *value)
{
	free(value->name);
	value->name = NULL;
	return N_OK;
}

static void motion_details_destroy(NObject *object)
{
	for (int i = 0; i < MOTION(object)->objectClasses.count; i++) {
		NNameScorePairDispose(n_array_at(&MOTION(object)->objectClasses, i));
	}
	free(MOTION(object)->objectClasses.data);
	free(MOTION(object)->recommendedObjectClass);
}

/* Details scoring one object class, which is also the recommended one. */
NObject *n_motion_details_new(const char *objectClass, uint8_t score, double area, double speed)
{
	NSEDMotionDetectionDetails *m = n_new(&NsedMotionDetectionDetailsType, sizeof(NSEDMotionDetectionDetails), motion_details_destroy);
	NNameScorePair pair;
	m->recommendedObjectClass = n_strdup(objectClass);
	m->area = area;
	m->speed = speed;
	n_array_init(&m->objectClasses, sizeof(NNameScorePair));
	NNameScorePairCreateN(objectClass, score, &pair);
	n_array_insert(&m->objectClasses, 0, &pair);
	return &m->base;
}

NResult NsedMotionDetectionDetailsGetRecomendedObjectClass(NObject *h, char **rhValue)
{
	*rhValue = n_strdup(MOTION(h)->recommendedObjectClass);
	return N_OK;
}

N_GETTER(NsedMotionDetectionDetailsGetArea, NSEDMotionDetectionDetails, double, area)

N_GETTER(NsedMotionDetectionDetailsGetSpeed, NSEDMotionDetectionDetails, double, speed)

N_GETTER(NsedMotionDetectionDetailsGetObjectClassCount, NSEDMotionDetectionDetails, int, objectClasses.count)

NResult NsedMotionDetectionDetailsGetObjectClassAt(NObject *h, int index, NNameScorePair *value)
{
	NResult result = n_array_check(&MOTION(h)->objectClasses, index, 0);
	if (result >= 0) {
		NNameScorePair *pair = n_array_at(&MOTION(h)->objectClasses, index);
		NNameScorePairCreateN(pair->name, pair->score, value);
	}
	return result;
}

NResult NsedMotionDetectionDetailsGetObjectClasses(NObject *h, NNameScorePair **rarValues, int *rCount)
{
	n_array_get_all(&MOTION(h)->objectClasses, (void **) rarValues, rCount);
	for (int i = 0; i < *rCount; i++) {
		(*rarValues)[i].name = n_strdup((*rarValues)[i].name);
	}
	return N_OK;
}

NResult NsedMotionDetectionDetailsGetObjectClassScore(NObject *h, const char *name, uint8_t *rScore)
{
	for (int i = 0; name && i < MOTION(h)->objectClasses.count; i++) {
		NNameScorePair *pair = n_array_at(&MOTION(h)->objectClasses, i);
		if (!strcmp(pair->name, name)) {
			*rScore = pair->score;
			return N_OK;
		}
	}
	return n_error(N_E_ARGUMENT, "no object class %s", name);
}
