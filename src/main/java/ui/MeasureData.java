/*
 * Mutable holder for one measurement: start and end points of two edges and of a result segment,
 * plus a distance, all starting at zero.
 */
package ui;

import java.awt.Point;

public class MeasureData {
    public Point edge1sp = new Point(0, 0);
    public Point edge1ep = new Point(0, 0);
    public Point edge2sp = new Point(0, 0);
    public Point edge2ep = new Point(0, 0);
    public Point rstsp = new Point(0, 0);
    public Point rstep = new Point(0, 0);
    public Double distance = 0.0;
}
