/*
 * Stand-in for the SDK's surveillance engine (libNSurveillance): playback. One worker thread per
 * start plays every source's scene frame by frame, interleaved, as fast as it can, and tells the
 * session's listeners what it sees: frames, faces, subjects, zone entries and crossings, motion.
 */
#define _GNU_SOURCE
#include "nsurveillance.h"

#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Ticks (100 ns) from 0001-01-01 to 1970-01-01. */
#define UNIX_EPOCH_TICKS 621355968000000000LL

NResult NErrorGetLast(NObject **rhValue);

/* A subject seen in a source: its centre in the previous frame, and what it did so far. */
typedef struct {
	int id, kind;
	double x, y;
	NBool seen, fresh, moved;
	uint64_t inside; /* bit i: inside patch zone i */
} Track;

typedef struct {
	NSurveillance *s;
	NSurveillanceSource *source;
	int index;
	NBool playing;
	NScene scene;
	NArray tracks;
	int64_t frameIndex, timeStamp;
} Player;

static pthread_mutex_t doneLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t done = PTHREAD_COND_INITIALIZER;
/* The session that the calling thread plays, on a worker thread. */
static __thread NSurveillance *worker;

// ===========================================================
// Events
// ===========================================================

/* Tells the listeners of the event type and those of ANY; the details are released after. */
static void send(NSurveillance *s, int eventType, NSurveillanceEventDetails *details)
{
	NObject *arhDetails[] = { &details->base };
	NArray *lists[] = { &s->events[eventType + 1], &s->events[0] };
	for (int l = 0; l < 2; l++) {
		NCallback **callbacks;
		int count;
		n_list_get_all(lists[l], (NObject ***) &callbacks, &count);
		for (int i = 0; i < count; i++) {
			((NSurveillanceEventFunction) callbacks[i]->function)(&s->base, eventType, arhDetails, 1, callbacks[i]->param);
			n_unref(&callbacks[i]->base);
		}
		free(callbacks);
	}
	n_unref(&details->base);
}

static NSurveillanceEventDetails *details_new(Player *p)
{
	return n_details_new(p->s, p->index, p->frameIndex, p->timeStamp);
}

/* Details of an event about a subject. */
static NSurveillanceEventDetails *subject_details(Player *p, int id, int kind, const NSceneSubject *subject)
{
	NSurveillanceEventDetails *d = details_new(p);
	d->traceIndex = id;
	d->subjectType = kind;
	if (subject) {
		int rectangle[] = { subject->x, subject->y, subject->width, subject->height };
		memcpy(d->rectangle, rectangle, sizeof(rectangle));
	}
	return d;
}

/* The watch-list templates that score at least Matching.Threshold, best first, at most
 * Matching.MaximalResultCount: 100 x equal bytes at equal positions / the longer length. */
static void match(NSurveillance *s, NSurveillanceEventDetails *d, const char *text)
{
	int length = strlen(text);
	n_lock();
	for (int i = 0; i < s->templates.count; i++) {
		NBlob *t = (NBlob *) n_list_at(&s->templates, i);
		int equal = 0, longer = length > t->size ? length : t->size;
		for (int j = 0; j < length && j < t->size; j++) {
			equal += text[j] == (char) t->data[j];
		}
		int score = longer ? 100 * equal / longer : 0;
		if (score < s->matchingThreshold) {
			continue;
		}
		int at = 0;
		while (at < d->bestMatches.count && ((NSEDMatchResult *) n_list_at(&d->bestMatches, at))->score >= score) {
			at++;
		}
		NObject *result = &n_match_result_new(t->name, score)->base;
		n_list_insert(&d->bestMatches, at, result, NULL);
		n_unref(result);
	}
	while (d->bestMatches.count > 0 && d->bestMatches.count > s->matchingMaximalResultCount) {
		n_list_remove_at(&d->bestMatches, d->bestMatches.count - 1, NULL);
	}
	n_unlock();
}

static void send_subject(Player *p, int eventType, const NSceneSubject *subject)
{
	NSurveillanceEventDetails *d = subject_details(p, subject->id, subject->kind, subject);
	d->status = STATUS_OK;
	d->attributesContainsDetails = p->s->facesDetectProperties;
	if (subject->kind == TRACK_FACES) {
		d->faceConfidence = subject->confidence;
		d->attributes = n_new(&NLAttributesType, sizeof(NObject), NULL);
		d->face = n_new(&NFaceType, sizeof(NObject), NULL);
	} else {
		d->pedestrianConfidence = subject->confidence;
	}
	if (subject->templateText) {
		d->templateValue = &n_blob_new(&NLTemplateType, NULL, subject->templateText, strlen(subject->templateText))->base;
		d->subjectTemplate = n_ref(d->templateValue);
		match(p->s, d, subject->templateText);
	}
	send(p->s, eventType, d);
}

// ===========================================================
// Zones
// ===========================================================

/* Positive when (x, y) is left of the line from (ax, ay) to (bx, by), negative when right. */
static double side(double ax, double ay, double bx, double by, double x, double y)
{
	return (bx - ax) * (y - ay) - (by - ay) * (x - ax);
}

static NBool inside_polygon(NSurveillanceZone *zone, double x, double y)
{
	NBool inside = 0;
	for (int i = 0, j = zone->points.count - 1; i < zone->points.count; j = i++) {
		NPoint *a = n_array_at(&zone->points, i), *b = n_array_at(&zone->points, j);
		if ((a->y > y) != (b->y > y) && x < (double) (b->x - a->x) * (y - a->y) / (b->y - a->y) + a->x) {
			inside = !inside;
		}
	}
	return inside;
}

static void send_zone(Player *p, int eventType, const NSceneSubject *subject, NSurveillanceZone *zone)
{
	NSurveillanceEventDetails *d = subject_details(p, subject->id, subject->kind, subject);
	n_list_insert(&d->relevantZones, 0, &zone->base, NULL);
	send(p->s, eventType, d);
}

/* Patches: entering and leaving; tripwires: the step from the previous centre crossing p1-p2. */
static void check_zones(Player *p, const NSceneSubject *subject, Track *t, double x, double y)
{
	NObject **zones;
	int count;
	n_list_get_all(&p->source->zones, &zones, &count);
	for (int i = 0; i < count; i++) {
		NSurveillanceZone *zone = (NSurveillanceZone *) zones[i];
		NPoint *p1 = n_array_at(&zone->points, 0), *p2 = n_array_at(&zone->points, 1);
		if (zone->type == ZONE_PATCH && i < 64 && inside_polygon(zone, x, y) != !!(t->inside & (1ULL << i))) {
			t->inside ^= 1ULL << i;
			send_zone(p, t->inside & (1ULL << i) ? EVENT_ZONE_ENTER : EVENT_ZONE_LEAVE, subject, zone);
		} else if (zone->type == ZONE_TRIPWIRE && zone->points.count >= 2 && !t->fresh) {
			double from = side(p1->x, p1->y, p2->x, p2->y, t->x, t->y), to = side(p1->x, p1->y, p2->x, p2->y, x, y);
			double s1 = side(t->x, t->y, x, y, p1->x, p1->y), s2 = side(t->x, t->y, x, y, p2->x, p2->y);
			if ((from < 0) != (to < 0) && (s1 < 0) != (s2 < 0)) {
				send_zone(p, EVENT_ZONE_CROSS, subject, zone);
				send_zone(p, from < 0 ? EVENT_ZONE_CROSS_FORWARD : EVENT_ZONE_CROSS_BACKWARD, subject, zone);
			}
		}
		n_unref(zones[i]);
	}
	free(zones);
}

// ===========================================================
// Frames
// ===========================================================

static Track *find_track(Player *p, int id)
{
	for (int i = 0; i < p->tracks.count; i++) {
		Track *t = n_array_at(&p->tracks, i);
		if (t->id == id) {
			return t;
		}
	}
	return NULL;
}

/* SUBJECT_DISAPPEARED for the tracked subjects not seen in this frame (all, at the end). */
static void disappear(Player *p, NBool all)
{
	for (int i = p->tracks.count - 1; i >= 0; i--) {
		Track *t = n_array_at(&p->tracks, i);
		if (all || !t->seen) {
			if (p->source->trackingType & t->kind) {
				send(p->s, EVENT_SUBJECT_DISAPPEARED, subject_details(p, t->id, t->kind, NULL));
			}
			n_array_remove(&p->tracks, i);
		}
	}
}

static void play_frame(Player *p)
{
	NArray *frame = n_array_at(&p->scene.frames, p->frameIndex);
	int tracking = p->source->trackingType;
	NSurveillanceEventDetails *d = details_new(p);
	d->originalImage = &n_size_new(&NImageType, p->scene.width, p->scene.height, 0)->base;
	send(p->s, EVENT_IMAGE_CAPTURED, d);
	d = details_new(p);
	for (int i = 0; (tracking & TRACK_FACES) && i < frame->count; i++) {
		if (((NSceneSubject *) n_array_at(frame, i))->kind == TRACK_FACES) {
			NObject *attributes = n_new(&NLAttributesType, sizeof(NObject), NULL);
			n_list_insert(&d->detectedFaces, d->detectedFaces.count, attributes, NULL);
			n_unref(attributes);
		}
	}
	if (d->detectedFaces.count > 0) {
		send(p->s, EVENT_FACES_DETECTED, d);
	} else {
		n_unref(&d->base);
	}
	for (int i = 0; i < p->tracks.count; i++) {
		((Track *) n_array_at(&p->tracks, i))->seen = 0;
	}
	for (int i = 0; i < frame->count; i++) {
		NSceneSubject *subject = n_array_at(frame, i);
		Track *t = find_track(p, subject->id);
		if (!t) {
			Track track = { subject->id, subject->kind, subject->x + subject->width / 2.0, subject->y + subject->height / 2.0, 0, 1, 0, 0 };
			t = n_array_at(&p->tracks, n_array_insert(&p->tracks, p->tracks.count, &track));
		}
		t->seen = 1;
		if (tracking & subject->kind) {
			send_subject(p, t->fresh ? EVENT_SUBJECT_APPEARED : EVENT_SUBJECT_TRACK, subject);
		}
	}
	disappear(p, 0);
	for (int i = 0; i < frame->count; i++) {
		NSceneSubject *subject = n_array_at(frame, i);
		Track *t = find_track(p, subject->id);
		double x = subject->x + subject->width / 2.0, y = subject->y + subject->height / 2.0;
		if (tracking & subject->kind) {
			check_zones(p, subject, t, x, y);
		}
		if ((tracking & TRACK_MOTION_DETECTION) && !t->moved && (x != t->x || y != t->y)) {
			t->moved = 1;
			d = subject_details(p, subject->id, subject->kind, subject);
			d->motionDetails = n_motion_details_new(n_scene_kind_name(subject->kind), subject->confidence, (double) subject->width * subject->height, hypot(x - t->x, y - t->y) * p->scene.frameRate);
			send(p->s, EVENT_MOTION_DETECTION_STARTED, d);
		}
		t->x = x;
		t->y = y;
		t->fresh = 0;
	}
}

// ===========================================================
// Running
// ===========================================================

static void set_state(Player *p, int state)
{
	p->source->state = state;
	n_callbacks_state_changed(&p->source->capturingChanged, &p->source->base);
}

/* A scene that cannot be read: the source keeps the error, and one UNKNOWN event carries it. */
static void fail(Player *p)
{
	NObject *error;
	NErrorGetLast(&error);
	n_lock();
	n_set(&p->source->error, error);
	n_unlock();
	NSurveillanceEventDetails *d = n_details_new(p->s, p->index, -1, -1);
	d->error = error;
	send(p->s, EVENT_UNKNOWN, d);
}

static int64_t now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_REALTIME, &t);
	return UNIX_EPOCH_TICKS + t.tv_sec * 10000000LL + t.tv_nsec / 100;
}

static void *play(void *arg)
{
	NSurveillance *s = arg;
	worker = s;
	int count = s->sources.count, playing = 0;
	int64_t start = now();
	Player *players = calloc(count, sizeof(Player));
	n_callbacks_state_changed(&s->runningChanged, &s->base);
	for (int i = 0; i < count; i++) {
		Player *p = &players[i];
		p->s = s;
		p->index = i;
		p->source = (NSurveillanceSource *) n_ref(n_list_at(&s->sources, i));
		n_array_init(&p->tracks, sizeof(Track));
		p->playing = n_scene_read(n_source_file(p->source), &p->scene) >= 0;
		if (p->playing) {
			playing++;
			set_state(p, MEDIA_STARTED);
		} else {
			fail(p);
		}
	}
	for (int64_t n = 0; playing > 0 && !s->stopping; n++) {
		for (int i = 0; i < count && !s->stopping; i++) {
			Player *p = &players[i];
			if (!p->playing) {
				continue;
			}
			if (n < p->scene.frames.count) {
				p->frameIndex = n;
				p->source->position = (int64_t) (n * TICKS_PER_SECOND / p->scene.frameRate);
				p->timeStamp = start + p->source->position;
				play_frame(p);
			} else {
				disappear(p, 1);
				p->playing = 0;
				playing--;
				set_state(p, MEDIA_STOPPED);
			}
		}
	}
	for (int i = 0; i < count; i++) {
		if (players[i].playing) {
			set_state(&players[i], MEDIA_STOPPED);
		}
		n_scene_free(&players[i].scene);
		free(players[i].tracks.data);
		n_unref(&players[i].source->base);
	}
	free(players);
	pthread_mutex_lock(&doneLock);
	n_lock();
	s->running = s->active = 0;
	n_unlock();
	pthread_cond_broadcast(&done);
	pthread_mutex_unlock(&doneLock);
	n_callbacks_state_changed(&s->runningChanged, &s->base);
	n_unref(&s->base);
	return NULL;
}

NResult NSurveillanceStart(NObject *h)
{
	NSurveillance *s = (NSurveillance *) h;
	NResult result = N_OK;
	n_lock();
	if (s->active) {
		result = n_error(N_E_INVALID_OPERATION, "the surveillance is running");
	} else if (s->sources.count == 0) {
		result = n_error(N_E_INVALID_OPERATION, "the surveillance has no source");
	}
	for (int i = 0; result >= 0 && i < s->sources.count; i++) {
		if (!n_source_file((NSurveillanceSource *) n_list_at(&s->sources, i))) {
			result = n_error(N_E_INVALID_OPERATION, "source %d has neither a camera nor a video", i);
		}
	}
	if (result >= 0) {
		pthread_t thread;
		s->running = s->active = 1;
		s->stopping = 0;
		n_ref(h);
		pthread_create(&thread, NULL, play, s);
		pthread_detach(thread);
	}
	n_unlock();
	return result;
}

/* Asks the worker to stop; waits for it unless called on the worker itself (by a listener). */
NResult NSurveillanceStop(NObject *h)
{
	NSurveillance *s = (NSurveillance *) h;
	s->stopping = 1;
	pthread_mutex_lock(&doneLock);
	while (s->active && worker != s) {
		pthread_cond_wait(&done, &doneLock);
	}
	pthread_mutex_unlock(&doneLock);
	return N_OK;
}
