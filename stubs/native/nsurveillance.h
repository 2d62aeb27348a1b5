/*
 * Stand-in for the SDK's surveillance engine (libNSurveillance): the declarations that its
 * sessions, sources, zones and event details (nsurveillance.c) share with playback (playback.c).
 */
#ifndef NSURVEILLANCE_H
#define NSURVEILLANCE_H

#include "ncore.h"

enum { TRACK_FACES = 1, TRACK_OBJECTS = 4, TRACK_MOTION_DETECTION = 8, TRACK_VEHICLES = 16 };
enum {
	EVENT_ANY = -1, EVENT_UNKNOWN, EVENT_IMAGE_CAPTURED, EVENT_FACES_DETECTED, EVENT_SUBJECT_APPEARED,
	EVENT_SUBJECT_TRACK, EVENT_SUBJECT_DISAPPEARED, EVENT_ZONE_ENTER, EVENT_ZONE_LEAVE, EVENT_ZONE_CROSS,
	EVENT_ZONE_CROSS_FORWARD, EVENT_ZONE_CROSS_BACKWARD, EVENT_MOTION_DETECTION_STARTED, EVENT_TYPE_COUNT
};
enum { ZONE_TRIPWIRE = 1, ZONE_PATCH = 2 };
enum { MEDIA_STOPPED = 0, MEDIA_STARTED = 1 };
enum { STATUS_NONE = 0, STATUS_OK = 1 };

/* 100-ns ticks in a second. */
#define TICKS_PER_SECOND 10000000.0

typedef int (*NSurveillanceEventFunction)(NObject *hSurveillance, int eventType, NObject **arhEventDetails, int detailCount, void *param);

typedef struct {
	NObject base;
	int maxThreadCount, facesMinimalInterOcularDistance;
	uint8_t facesConfidenceThreshold, facesQualityThreshold;
	float facesMaximalRoll, facesMaximalYaw;
	int facesTemplateSize;
	NBool facesDetermineGender, facesDetectProperties, facesRecognizeExpression, facesDetectBlink;
	NBool facesDetectMouthOpen, facesDetectGlasses, facesDetectDarkGlasses, facesRecognizeEmotion, facesDetermineAge;
	NBool useGpu;
	int gpuIndex, matchingThreshold, matchingMaximalResultCount;
	double motionDetectionSensitivity;
	NArray sources, templates, sourceCollectionChanged, runningChanged;
	NArray events[EVENT_TYPE_COUNT + 1]; /* by event type + 1, ANY first */
	NObject *deviceManager;
	NBool running, active, stopping;
} NSurveillance;

typedef struct {
	NObject base;
	NObject *camera, *video, *currentFormat, *error;
	int trackingType, state;
	int64_t position;
	NArray zones, capturingChanged;
} NSurveillanceSource;

typedef struct {
	int x, y;
} NPoint;

typedef struct {
	NObject base;
	char *id;
	int type;
	NArray points;
} NSurveillanceZone;

typedef struct {
	NObject base;
	NObject *error, *originalImage, *attributes, *face, *templateValue, *subjectTemplate, *motionDetails;
	int traceIndex, sourceIndex, status, subjectType;
	int64_t frameIndex, timeStamp;
	NBool attributesContainsDetails;
	int rectangle[4];
	uint8_t faceConfidence, pedestrianConfidence;
	NArray detectedFaces, bestMatches, relevantZones;
} NSurveillanceEventDetails;

typedef struct {
	NObject base;
	char *id;
	int score;
} NSEDMatchResult;

typedef struct {
	char *name;
	uint8_t score;
} NNameScorePair;

/* The scene file that a source plays: its camera's, else its video's, else NULL. */
const char *n_source_file(NSurveillanceSource *source);
/* Details of an event of session s; frameIndex and timeStamp are -1 for none. */
NSurveillanceEventDetails *n_details_new(NSurveillance *s, int sourceIndex, int64_t frameIndex, int64_t timeStamp);
NSEDMatchResult *n_match_result_new(const char *id, int score);
NObject *n_motion_details_new(const char *objectClass, uint8_t score, double area, double speed);

#endif
