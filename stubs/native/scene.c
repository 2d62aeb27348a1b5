/*
 * Stand-in for the SDK's cameras and video decoding (part of libNCore): reads the scene files that
 * media readers and cameras play. A scene file's first line is "width height fps"; each further
 * line is a frame, its subjects separated by ';', each "kind id x y w h confidence [template]"
 * with kind face, person or vehicle; an empty line is an empty frame; '#' starts a comment line.
 */
#define _GNU_SOURCE
#include "ncore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *kindNames[] = { "face", "person", "vehicle" };
static const int kinds[] = { 1, 4, 16 };

const char *n_scene_kind_name(int kind)
{
	for (int i = 0; i < 3; i++) {
		if (kinds[i] == kind) {
			return kindNames[i];
		}
	}
	return NULL;
}

static NResult read_subject(char *text, NSceneSubject *subject, const char *fileName, int lineNumber)
{
	char kind[16];
	memset(subject, 0, sizeof(NSceneSubject));
	int n = sscanf(text, "%15s %d %d %d %d %d %d %ms", kind, &subject->id, &subject->x, &subject->y, &subject->width, &subject->height, &subject->confidence, &subject->templateText);
	for (int i = 0; n >= 7 && i < 3; i++) {
		if (!strcmp(kindNames[i], kind)) {
			subject->kind = kinds[i];
			return N_OK;
		}
	}
	return n_error(N_E_FORMAT, "%s:%d: bad subject: %s", fileName, lineNumber, text);
}

static NResult read_frame(char *line, NArray *frame, const char *fileName, int lineNumber)
{
	char *state = NULL;
	n_array_init(frame, sizeof(NSceneSubject));
	for (char *text = strtok_r(line, ";", &state); text; text = strtok_r(NULL, ";", &state)) {
		NSceneSubject subject;
		if (strspn(text, " \t") == strlen(text)) {
			continue;
		}
		NResult result = read_subject(text, &subject, fileName, lineNumber);
		if (result < 0) {
			return result;
		}
		n_array_insert(frame, frame->count, &subject);
	}
	return N_OK;
}

NResult n_scene_read(const char *fileName, NScene *scene)
{
	FILE *file = fopen(fileName, "r");
	memset(scene, 0, sizeof(NScene));
	n_array_init(&scene->frames, sizeof(NArray));
	if (!file) {
		return n_error(N_E_FILE_NOT_FOUND, "scene file not found: %s", fileName);
	}
	char *line = NULL;
	size_t capacity = 0;
	int lineNumber = 0, header = 0;
	NResult result = N_OK;
	while (result >= 0 && getline(&line, &capacity, file) >= 0) {
		lineNumber++;
		line[strcspn(line, "\r\n")] = '\0';
		if (line[0] == '#') {
			continue;
		}
		if (!header) {
			header = 1;
			if (sscanf(line, "%d %d %lf", &scene->width, &scene->height, &scene->frameRate) != 3 || scene->width <= 0 || scene->height <= 0 || scene->frameRate <= 0) {
				result = n_error(N_E_FORMAT, "%s:%d: bad header, width height fps expected: %s", fileName, lineNumber, line);
			}
			continue;
		}
		NArray frame;
		result = read_frame(line, &frame, fileName, lineNumber);
		n_array_insert(&scene->frames, scene->frames.count, &frame);
	}
	if (result >= 0 && !header) {
		result = n_error(N_E_FORMAT, "%s: no header", fileName);
	}
	free(line);
	fclose(file);
	if (result < 0) {
		n_scene_free(scene);
	}
	return result;
}

void n_scene_free(NScene *scene)
{
	for (int i = 0; i < scene->frames.count; i++) {
		NArray *frame = n_array_at(&scene->frames, i);
		for (int j = 0; j < frame->count; j++) {
			free(((NSceneSubject *) n_array_at(frame, j))->templateText);
		}
		free(frame->data);
	}
	free(scene->frames.data);
	n_array_init(&scene->frames, sizeof(NArray));
}
