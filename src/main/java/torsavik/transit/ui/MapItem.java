/*
 * Builds a schematic map of one or more trips as stop points joined by line segments, then draws
 * it scaled to fit a 16:9 area. add merges each trip's stops into shared points and lines, reusing
 * any that are already present, and paints the ridden stretch with the route color. getHeight must
 * run before draw, because it computes the scale and offset that draw applies to every coordinate;
 * until then scale is 0 and every shape lands at the origin.
 */
package torsavik.transit.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.model.Database;
import torsavik.transit.model.Trip;

public class MapItem extends Item
{
	private class Line
	{
        private int color;
        private Point from;
        private Point to;

		private Line(final Point from, final Point to) {
			this.from = from;
			this.to = to;
			color = 1;
		}
	}

	private class Point
	{
        private int color;
        private float x;
        private float y;
        private short index;

		private Point(final short index, final float x, final float y) {
			this.index = index;
			this.x = x;
			this.y = y;
			color = 1;
		}
	}

	private List<Line> lines;
	private List<Point> points;
	private float dx;
	private float dy;
	private float scale;

	public MapItem() {
		points = new ArrayList<>();
		lines = new ArrayList<>();
	}

	public void add(final Trip trip, final Database database) {
		final int s = trip.getFrom();
		final int t = trip.getTo();
		final int n = trip.getCount();
		final int c = trip.getRoute().getColor();
        Point last = null;
		for (int i = 0; i < n; i++) {
            final short index = trip.getStop(i);
            Point point = null;
            // A linear search by stop index, so a stop shared by several trips becomes one point.
            for (Point p : points) {
                if (p.index == index) {
                    point = p;
                    break;
                }
            }
			if (point == null) {
				point = new Point(index, database.getStopX(index), database.getStopY(index));
				points.add(point);
			}

			// Stops from the trip's from index to its to index, inclusive, take the route color,
			// and a later trip overwrites the color of a shared stop.
			if (i >= s && i <= t) {
				point.color = c;
			}

			if (last != null) {
                Line line = null;
                for (Line l : lines) {
                    if (l.from == last && l.to == point) {
                        line = l;
                        break;
                    }
                }
                if (line == null) {
                    line = new Line(last, point);
                    lines.add(line);
                }

				// Uses i > s, so the segment arriving at the boarding stop is not recolored; only
				// segments between the boarding and alighting stops take the route color.
				if (i > s && i <= t) {
					line.color = c;
				}
			}

			last = point;
		}
	}

	@Override
    protected void draw(final View view, final Painter painter) {
		for (final Line line : lines) {
			painter.drawLine(line.color, (line.from.x - dx) * scale, (line.from.y - dy) * scale, (line.to.x - dx) * scale, (line.to.y - dy) * scale);
		}

		for (final Point point : points) {
			painter.drawOval(point.color, (point.x - dx) * scale, (point.y - dy) * scale);
		}
	}

	@Override
    protected int getHeight(final int width) {
		float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
		for (final Point point : points) {
			// Points still at their initial color were never inside a ridden range, so only ridden
			// stops set the bounds.
			if (point.color == 1) {
				continue;
			}
			minX = Math.min(minX, point.x);
			maxX = Math.max(maxX, point.x);
			minY = Math.min(minY, point.y);
			maxY = Math.max(maxY, point.y);
		}

		final int h = width * 9 / 16;
        final int p = width / 30;
        final float w1 = maxX - minX;
        final float h1 = maxY - minY;
		// Fits the box inside padding of width/30 on each side: for a width of 480, h is 270 and p
		// is 16, and a box 100 by 20 gives scale min(448/100, 238/20) = 4.48.
		scale = Math.min((width - p * 2) / w1, (h - p * 2) / h1);
		// Centers the box: at scale 4.48 a width of 480 spans about 107.1 units, so dx sits about
		// 3.6 units left of minX.
		dx = minX - (width / scale - w1) / 2;
		dy = minY - (h / scale - h1) / 2;

		return h;
	}

	@Override
    protected boolean isClickable() {
		return false;
	}
}
