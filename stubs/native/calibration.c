/*
 * Stand-in for the SDK's surveillance engine (libNSurveillance): camera calibration. A pinhole
 * camera at (0, 0, installation height), world x right, y forward, z up, looking along +y, pitched
 * down by tilt and rolled by roll (degrees); calibrate searches a grid of cameras for the one that
 * best explains the measured heights and lengths.
 */
#include "nsurveillance.h"

#include <math.h>

N_TYPE(NCameraCalibration)
N_TYPE(NCalibrationParams)
N_TYPE(NCalibrationLength)

typedef struct {
	NObject base;
	int width, height;
	double horizontalFieldOfView, instalationHeight, tilt, roll;
} NCameraCalibration;

typedef struct {
	double minimalCameraHeight, maximalCameraHeight, maximalHeightStep;
	double minimalCameraTilt, maximalCameraTilt, maximalTiltStep;
	double minimalCameraRoll, maximalCameraRoll;
	double minimalCameraHorizontalFieldOfView, maximalCameraHorizontalFieldOfView, maximalHorizontalFieldOfViewStep;
} NCalibrationParams;

typedef struct {
	NPoint first, second;
	double length;
} NCalibrationLength;

#define RADIANS(degrees) ((degrees) * M_PI / 180)

NResult NCalibrationParamsGetDefault(NCalibrationParams *pValue)
{
	NCalibrationParams value = { 1, 10, 0.5, 0, 90, 2, -10, 10, 30, 120, 2 };
	*pValue = value;
	return N_OK;
}

static NCameraCalibration *calibration_new(int width, int height, double horizontalFieldOfView, double instalationHeight, double tilt, double roll)
{
	NCameraCalibration *c = n_new(&NCameraCalibrationType, sizeof(NCameraCalibration), NULL);
	c->width = width;
	c->height = height;
	c->horizontalFieldOfView = horizontalFieldOfView;
	c->instalationHeight = instalationHeight;
	c->tilt = tilt;
	c->roll = roll;
	return c;
}

NResult NCameraCalibrationCreate(NObject **rhValue)
{
	*rhValue = &calibration_new(640, 480, 60, 3, 30, 0)->base;
	return N_OK;
}

// ===========================================================
// Properties
// ===========================================================

#define ACCESSORS(name, type, field) \
	N_SETTER(NCameraCalibrationSet##name, NCameraCalibration, type, field) \
	N_GETTER(NCameraCalibrationGet##name, NCameraCalibration, type, field)

ACCESSORS(Width, int, width)
ACCESSORS(Height, int, height)
ACCESSORS(HorizontalFieldOfView, double, horizontalFieldOfView)
ACCESSORS(InstalationHeight, double, instalationHeight)
ACCESSORS(Tilt, double, tilt)
ACCESSORS(Roll, double, roll)

// ===========================================================
// The pinhole model
// ===========================================================

static double focal(const NCameraCalibration *c)
{
	return c->width / 2.0 / tan(RADIANS(c->horizontalFieldOfView) / 2);
}

NResult NCameraCalibrationTryGetProjection(NObject *h, double x, double y, double z, double *rX, double *rY, NBool *rValue)
{
	NCameraCalibration *c = (NCameraCalibration *) h;
	double t = RADIANS(c->tilt), r = RADIANS(c->roll), dz = z - c->instalationHeight;
	double depth = y * cos(t) - dz * sin(t), up = y * sin(t) + dz * cos(t);
	double right = x * cos(r) + up * sin(r);
	up = up * cos(r) - x * sin(r);
	*rValue = 0;
	if (depth <= 0) {
		return N_OK;
	}
	*rX = c->width / 2.0 + focal(c) * right / depth;
	*rY = c->height / 2.0 - focal(c) * up / depth;
	*rValue = *rX >= 0 && *rX < c->width && *rY >= 0 && *rY < c->height;
	return N_OK;
}

/* The world direction (d[0], d[1], d[2]) of the ray through image point p. */
static void ray(const NCameraCalibration *c, NPoint p, double d[3])
{
	double t = RADIANS(c->tilt), r = RADIANS(c->roll);
	double right = (p.x - c->width / 2.0) / focal(c), up = (c->height / 2.0 - p.y) / focal(c);
	double x = right * cos(r) - up * sin(r);
	up = right * sin(r) + up * cos(r);
	d[0] = x;
	d[1] = up * sin(t) + cos(t);
	d[2] = up * cos(t) - sin(t);
}

/* The ground point (g[0], g[1]) seen at image point p; false when its ray misses the ground. */
static NBool ground(const NCameraCalibration *c, NPoint p, double g[2])
{
	double d[3];
	ray(c, p, d);
	if (d[2] >= 0) {
		return 0;
	}
	g[0] = -c->instalationHeight / d[2] * d[0];
	g[1] = -c->instalationHeight / d[2] * d[1];
	return 1;
}

/* The sum of squared relative errors of the camera over the measurements; HUGE_VAL when one cannot be read. */
static double error(const NCameraCalibration *c, const NCalibrationLength *heights, int heightsCount, const NCalibrationLength *lengths, int lengthsCount)
{
	double sum = 0, a[2], b[2], d[3];
	for (int i = 0; i < lengthsCount; i++) {
		if (!ground(c, lengths[i].first, a) || !ground(c, lengths[i].second, b)) {
			return HUGE_VAL;
		}
		double e = (hypot(a[0] - b[0], a[1] - b[1]) - lengths[i].length) / lengths[i].length;
		sum += e * e;
	}
	for (int i = 0; i < heightsCount; i++) {
		ray(c, heights[i].second, d);
		double horizontal = d[0] * d[0] + d[1] * d[1];
		if (!ground(c, heights[i].first, a) || horizontal == 0) {
			return HUGE_VAL;
		}
		double s = (d[0] * a[0] + d[1] * a[1]) / horizontal;
		double e = (c->instalationHeight + s * d[2] - heights[i].length) / heights[i].length;
		sum += e * e;
	}
	return sum;
}

/* The number of steps from minimal to maximal. */
static int steps(double minimal, double maximal, double step)
{
	return step > 0 && maximal > minimal ? (int) floor((maximal - minimal) / step + 1e-9) : 0;
}

NResult NCameraCalibrationCalibrate(int imageWidth, int imageHeight, const NCalibrationLength *heights, int heightsCount, const NCalibrationLength *lengths, int lengthsCount, const NCalibrationParams *params, NObject **rhValue)
{
	if (heightsCount + lengthsCount == 0) {
		return n_error(N_E_ARGUMENT, "no height or length to calibrate with");
	}
	const NCalibrationParams *p = params;
	NCameraCalibration c = { .width = imageWidth, .height = imageHeight }, best = c;
	double bestError = HUGE_VAL;
	int heightSteps = steps(p->minimalCameraHeight, p->maximalCameraHeight, p->maximalHeightStep);
	int tiltSteps = steps(p->minimalCameraTilt, p->maximalCameraTilt, p->maximalTiltStep);
	int rollSteps = steps(p->minimalCameraRoll, p->maximalCameraRoll, p->maximalTiltStep);
	int fieldSteps = steps(p->minimalCameraHorizontalFieldOfView, p->maximalCameraHorizontalFieldOfView, p->maximalHorizontalFieldOfViewStep);
	for (int i = 0; i <= heightSteps; i++) {
		c.instalationHeight = p->minimalCameraHeight + i * p->maximalHeightStep;
		for (int j = 0; j <= tiltSteps; j++) {
			c.tilt = p->minimalCameraTilt + j * p->maximalTiltStep;
			for (int k = 0; k <= rollSteps; k++) {
				c.roll = p->minimalCameraRoll + k * p->maximalTiltStep;
				for (int l = 0; l <= fieldSteps; l++) {
					c.horizontalFieldOfView = p->minimalCameraHorizontalFieldOfView + l * p->maximalHorizontalFieldOfViewStep;
					double e = error(&c, heights, heightsCount, lengths, lengthsCount);
					if (e < bestError) {
						bestError = e;
						best = c;
					}
				}
			}
		}
	}
	if (bestError == HUGE_VAL) {
		return n_error(N_E_ARGUMENT, "no camera within the params sees the heights and lengths");
	}
	*rhValue = &calibration_new(imageWidth, imageHeight, best.horizontalFieldOfView, best.instalationHeight, best.tilt, best.roll)->base;
	return N_OK;
}
