/*
 * Wraps a match result and, from its value's corner points, derives an axis-aligned bounding
 * rectangle and keeps the corner array. Kind 11 reads the value as a RecognizedCode and any other
 * kind as a ScannedCode, and both branches compute the same thing. Both fields are set once in the
 * constructor. Both are null when the value has no corner points.
 */
package vision.geometry;

import result.MatchResultHolder;

import android.graphics.Point;
import android.graphics.Rect;

import app.support.ScannedCode;
import app.support.RecognizedCode;

public final class CodeBounds {

    public final MatchResultHolder source;

    public final Rect bounds;

    public final Point[] corners;

    public CodeBounds(MatchResultHolder source) {
        this.source = source;
        // Bounding box of the corner points, or null when none are known.
        Rect bounds;
        switch (source.kind) {
            case 11: {
                Point[] corners = ((RecognizedCode) source.value).cornerPoints;
                if (corners != null) {
                    // Extremes start at opposite ends of the int range so the first point sets all
                    // four. For example, corners (10,20), (50,5) and (30,40) give left 10, top 5,
                    // right 50, bottom 40.
                    int minX = Integer.MAX_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE;
                    int maxY = Integer.MIN_VALUE;
                    for (final Point point : corners) {
                        minX = Math.min(minX, point.x);
                        maxX = Math.max(maxX, point.x);
                        minY = Math.min(minY, point.y);
                        maxY = Math.max(maxY, point.y);
                    }
                    // Rect takes left, top, right, bottom. An empty, non-null array leaves the
                    // starting values, giving left Integer.MAX_VALUE and right Integer.MIN_VALUE.
                    bounds = new Rect(minX, minY, maxX, maxY);
                } else {
                    bounds = null;
                }
                break;
            }

            default: {
                // Any kind other than 11 is read as a ScannedCode. A value of another type throws
                // ClassCastException.
                ScannedCode code = (ScannedCode) source.value;
                if (code.cornerPoints != null) {
                    int minX = Integer.MAX_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE;
                    int maxY = Integer.MIN_VALUE;
                    for (int i = 0; i < code.cornerPoints.length; i++) {
                        final Point point = code.cornerPoints[i];
                        minX = Math.min(minX, point.x);
                        maxX = Math.max(maxX, point.x);
                        minY = Math.min(minY, point.y);
                        maxY = Math.max(maxY, point.y);
                    }
                    bounds = new Rect(minX, minY, maxX, maxY);
                } else {
                    bounds = null;
                }
                break;
            }
        }

        this.bounds = bounds;
        final Point[] points;
        // The corner array is fetched again by kind and stored as the same reference the source
        // value holds.
        switch (source.kind) {
            case 11: {
                points = ((RecognizedCode) source.value).cornerPoints;
                break;
            }

            default: {
                points = ((ScannedCode) source.value).cornerPoints;
                break;
            }
        }

        this.corners = points;
    }
}
