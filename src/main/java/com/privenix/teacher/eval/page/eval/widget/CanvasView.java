/*
 * A transparent TextureView records freehand strokes as lists of integer points. On lift, it keeps
 * a stroke only if its bounding box is roughly square and its centre lies in the band covered by
 * the displayed image, then repaints every kept stroke red or green. setDrawableSize must run
 * after layout, because the bounds are computed from the current view size and stay zero until
 * then, so almost no touch can start a stroke. ovalsMetadata reports each kept stroke normalised
 * to the view size, and erasePathsByDuration removes strokes by their acceptance time. onMeasure
 * forces the height to width times FixRadioImageView.RATIO.
 */
package com.privenix.teacher.eval.page.eval.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.privenix.teacher.eval.R;
import com.privenix.teacher.widget.FixRadioImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

// Transparent drawing surface that records the ovals drawn by the user
public final class CanvasView extends TextureView {
    /**
     * Stroke in progress between ACTION_DOWN and ACTION_UP; null when none is active, which makes
     * MOVE and UP events do nothing.
     */
    private DrawingPath path;
    /**
     * Single paint shared by every draw, so its color is reset before each path is drawn.
     */
    private final Paint paint;
    /**
     * Accepted strokes in the order they were lifted; redrawn on every repaint and reported by
     * ovalsMetadata.
     */
    private final ArrayList<DrawingPath> paths;
    private int currentColor = 1; // 0: red, 1: green
    /**
     * While false, the touch listener returns false for every event, so no stroke can begin or
     * grow.
     */
    private boolean enableDrawing = false;

    /**
     * True when the image band limits x (the image is relatively taller than the view), false when
     * it limits y.
     */
    boolean isHorizontalBound;
    /**
     * Pixel range along the chosen axis covered by the scaled image; both stay 0 until
     * setDrawableSize runs.
     */
    int lowerBound;
    int upperBound;
    int drawableIntrinsicWidth = 0;
    int drawableIntrinsicHeight = 0;

    /**
     * When set, any touch both right of and below this point is outside the drawable area.
     */
    Point pointAllowedClick = null;


    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setClickable(true);
        // Non-opaque, so whatever lies beneath the view shows through the cleared canvas.
        setOpaque(false);

        @SuppressLint("ClickableViewAccessibility")
        TextureView.OnTouchListener mTouchListener = new View.OnTouchListener() {
            @SuppressLint("ResourceType")
            public final boolean onTouch(View v, MotionEvent event) {
                if (!CanvasView.this.enableDrawing) {
                    return false;
                }
                Canvas canvas = null;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch starting in the excluded lower-right corner is left unconsumed.
                        if (pointAllowedClick != null) {
                            if (event.getX() > pointAllowedClick.x && event.getY() > pointAllowedClick.y) {
                                return false;
                            }
                        }

                        // A stroke may only start inside the image band; with bounds 218..782 on
                        // x, a touch at x = 100 is refused.
                        if (isHorizontalBound) {
                            if (event.getX() < lowerBound || event.getX() > upperBound) {
                                return false;
                            }
                        } else {
                            if (event.getY() < lowerBound || event.getY() > upperBound) {
                                return false;
                            }
                        }

                        // The stroke stores the color index current at touch-down.
                        CanvasView.this.path = new DrawingPath(event.getX(), event.getY(), currentColor);

                        if (CanvasView.this.currentColor == 0) {
                            CanvasView.this.paint.setColor(Color.RED);
                        } else {
                            CanvasView.this.paint.setColor(CanvasView.this.getContext().getResources().getColor(R.color.green));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // An UP with no active stroke, for example after a refused DOWN, is
                        // ignored.
                        if (CanvasView.this.path == null) {
                            return false;
                        }
                        // Lifting inside the excluded corner throws away the whole stroke.
                        if (pointAllowedClick != null) {
                            if (event.getX() > pointAllowedClick.x && event.getY() > pointAllowedClick.y) {
                                CanvasView.this.path = null;
                                return false;
                            }
                        }

                        Pair<Point, Double> ovalMetadata = CanvasView.this.path.ovalMetadata();
                        // if the width/height ratio is too large or too small, or the center is out of bounds, don't add it to paths
                        if (!CanvasView.this.path.isBrokenPath() &&
                                ((isHorizontalBound && ovalMetadata.getFirst().x >= lowerBound && ovalMetadata.getFirst().x <= upperBound) ||
                                        (!isHorizontalBound && ovalMetadata.getFirst().y >= lowerBound && ovalMetadata.getFirst().y <= upperBound))) {
                            // The wall-clock stamp at lift is the key that erasePathsByDuration
                            // matches against.
                            CanvasView.this.path.lastUpdatedTime = System.currentTimeMillis();
                            CanvasView.this.paths.add(path);
                        }

                        // The scene is cleared and only accepted paths are drawn, so a rejected
                        // stroke disappears from the screen here.
                        canvas = CanvasView.this.lockCanvas();
                        if (canvas != null) {
                            if (CanvasView.this.currentColor == 0) {
                                CanvasView.this.paint.setColor(Color.RED);
                            } else {
                                CanvasView.this.paint.setColor(CanvasView.this.getContext().getResources().getColor(R.color.green));
                            }
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            for (DrawingPath path : paths) {
                                if (path.color == 0) {
                                    CanvasView.this.paint.setColor(Color.RED);
                                } else {
                                    CanvasView.this.paint.setColor(CanvasView.this.getContext().getResources().getColor(R.color.green));
                                }
                                canvas.drawPath(path.toPath(), CanvasView.this.paint);
                            }
                            CanvasView.this.unlockCanvasAndPost(canvas);
                        }
                        // Ends the stroke, so later MOVE events are ignored until the next DOWN.
                        CanvasView.this.path = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each move extends the active stroke and repaints everything: the live
                        // stroke in the current color, then every accepted path in its own color.
                        if (CanvasView.this.path != null) {
                            CanvasView.this.path.add(event.getX(), event.getY());
                            canvas = CanvasView.this.lockCanvas();
                            if (canvas != null) {
                                if (CanvasView.this.currentColor == 0) {
                                    CanvasView.this.paint.setColor(Color.RED);
                                } else {
                                    CanvasView.this.paint.setColor(CanvasView.this.getContext().getResources().getColor(R.color.green));
                                }
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                canvas.drawPath(CanvasView.this.path.toPath(), CanvasView.this.paint);
                                for (DrawingPath path : paths) {
                                    if (path.color == 0) {
                                        CanvasView.this.paint.setColor(Color.RED);
                                    } else {
                                        CanvasView.this.paint.setColor(CanvasView.this.getContext().getResources().getColor(R.color.green));
                                    }
                                    canvas.drawPath(path.toPath(), CanvasView.this.paint);
                                }
                                CanvasView.this.unlockCanvasAndPost(canvas);
                            }
                        }
                        break;
                    default:
                        break;
                }


                // Consuming the DOWN is what makes the later MOVE and UP events of the same
                // gesture reach this listener.
                return true;
            }
        };
        this.setOnTouchListener(mTouchListener);
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.STROKE);
        // A 3 dp stroke width converted to pixels for the current display density.
        this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0F, this.getResources().getDisplayMetrics()));
        this.paint.setAntiAlias(true);

        this.paths = new ArrayList<>(16);

    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasView(Context context) {
        this(context, null);
    }

    public final void setEnableDrawing(boolean value) {
        this.enableDrawing = value;
    }

    /**
     * An index of 0 draws red and any other value draws the green resource color; it applies to
     * strokes started afterwards.
     */
    public final void setColor(int colorIndex) {
        this.currentColor = colorIndex;
    }

    /**
     * Returns five strings per accepted stroke, in order: centre x / view width, centre y / view
     * height, radius / view width, color index and acceptance time. In a 1000 x 750 view, a centre
     * of (500, 300) with radius 100 gives "0.500000", "0.400000" and "0.100000". The list is empty
     * when nothing has been accepted.
     */
    public final List<String> ovalsMetadata() {
        List<String> list = new ArrayList<>();
        int width = this.getWidth();
        int height = this.getHeight();
        int index = 0;
        int length = this.paths.size();
        if (length > 0) {
            do {
                DrawingPath path = this.paths.get(index);
                Pair metaData = path.ovalMetadata();
                Point ovalCenter = (Point) metaData.getFirst();
                Double ovalRadius = (Double) metaData.getSecond();
                list.add(formatDouble((double) ovalCenter.x / (double) width));
                list.add(formatDouble((double) ovalCenter.y / (double) height));
                // The radius is normalised by the width, not the height.
                list.add(formatDouble((double) ovalRadius / (double) width));
                list.add(String.valueOf(path.color));
                list.add(String.valueOf(path.lastUpdatedTime));
            } while (++index < length);
        }

        return list;
    }

    /**
     * Bounds are computed once here from the current size, and this class does not recompute them
     * when its size changes.
     */
    public final void setDrawableSize(int drawableIntrinsicWidth, int drawableIntrinsicHeight) {
        this.drawableIntrinsicWidth = drawableIntrinsicWidth;
        this.drawableIntrinsicHeight = drawableIntrinsicHeight;
        initBounds();
    }

    public final void setPointAllowedClick(Point p) {
        this.pointAllowedClick = p;
    }

    private void initBounds() {
        // After onMeasure the view's height/width equals RATIO, so this tests whether the image is
        // relatively taller than the view. Example with a 1000 x 750 view and an 800-high,
        // 600-wide image: the scale is 750 / 800 = 0.9375, the scaled width is 562.5, lowerBound =
        // (int) 218.75 = 218, and upperBound = 782.
        if (((double) this.drawableIntrinsicHeight / (double) this.drawableIntrinsicWidth) > FixRadioImageView.RATIO) { // image is taller than the view's aspect ratio
            this.isHorizontalBound = true;
            double ratio = (double) this.getHeight() / (double) this.drawableIntrinsicHeight;
            this.lowerBound = (int) (((double) this.getWidth() - (double) this.drawableIntrinsicWidth * ratio) / 2);
            this.upperBound = this.getWidth() - lowerBound;
        } else {
            this.isHorizontalBound = false;
            // The image fills the width, so its scaled height is centred vertically and the band
            // limits y.
            double ratio = (double) this.getWidth() / (double) this.drawableIntrinsicWidth;
            this.lowerBound = (int) (((double) this.getHeight() - (double) this.drawableIntrinsicHeight * ratio) / 2);
            this.upperBound = this.getHeight() - lowerBound;
        }
    }

    private String formatDouble(double value) {
        // A decimal point in every locale, for the readers that parse these as numbers.
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * Inner class, so strokes can only be created through a CanvasView instance; float touch
     * coordinates are truncated to int pixels.
     */
    public final class DrawingPath {
        private final ArrayList<Point> points = new ArrayList<>();
        private final int color; // red or green
        private long lastUpdatedTime = 0;

        public DrawingPath(float firstX, float firstY, int colorIndex) {
            super();
            this.points.add(new Point((int) firstX, (int) firstY));
            this.color = colorIndex;
        }

        /**
         * Duplicate points are kept; every point becomes one line segment.
         */
        public final boolean add(float x, float y) {
            return this.points.add(new Point((int) x, (int) y));
        }

        /**
         * Builds an open polyline from the first point. The constructor always adds one point, so
         * get(0) cannot fail, and a single-point stroke yields just a moveTo.
         */
        public final Path toPath() {
            Path path = new Path();
            Point start = this.points.get(0);
            path.moveTo((float) start.x, (float) start.y);
            List pathCopy = this.points.subList(1, this.points.size());

            Iterator iterator = pathCopy.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                Point nextPoint = (Point) item;
                path.lineTo((float) nextPoint.x, (float) nextPoint.y);
            }

            return path;
        }

        /**
         * Rejects strokes whose bounding box is more than twice as wide as high or less than half;
         * a zero-height box divides to infinity or NaN (a single tap), and both are rejected.
         */
        private boolean isBrokenPath() {
            // Sentinels that the first point overwrites, since the list is never empty.
            int maxX = Integer.MIN_VALUE;
            int minX = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;

            for (Point point:points) {
                if (point.x > maxX) {
                    maxX = point.x;
                }

                if (point.x < minX) {
                    minX = point.x;
                }

                if (point.y > maxY) {
                    maxY = point.y;
                }

                if (point.y < minY) {
                    minY = point.y;
                }
            }

            // Width divided by height: a 150 x 100 box gives 1.5 and is kept, while a 250 x 100
            // box gives 2.5 and is rejected.
            double hwRatio = (double) (maxX - minX) / (double) (maxY - minY);
            return !(hwRatio <= 2 && hwRatio >= 0.5);
        }

        /**
         * Takes the bounding box of all points and returns its integer midpoint and half its
         * shorter side. For x 100..300 and y 50..200 it gives a centre of (200, 125) and a radius
         * of 150 / 2 = 75.0.
         */
        private Pair<Point, Double> ovalMetadata() {
            int leftX = Integer.MAX_VALUE;
            int topY = Integer.MAX_VALUE;
            int rightX = 0;
            int buttomY = 0;
            int index = 0;
            int length = this.points.size();

            if (length > 0) {
                do {
                    Point point = this.points.get(index);

                    if (leftX > point.x) {
                        leftX = point.x;
                    }

                    if (topY > point.y) {
                        topY = point.y;
                    }

                    if (rightX < point.x) {
                        rightX = point.x;
                    }

                    if (buttomY < point.y) {
                        buttomY = point.y;
                    }
                } while (++index < length);
            }

            int width = rightX - leftX;
            int height = buttomY - topY;
            double radius = (double) ((width > height) ? height : width) / (double) 2;
            Point centerPoint = new Point((leftX + rightX) / 2, (topY + buttomY) / 2);
            return new Pair<>(centerPoint, radius);
        }

        @Override
        public String toString() {
            return String.valueOf(this.points);
        }
    }

    /**
     * Both ends of the range are inclusive. Matches are collected first and removed afterwards, so
     * the index loop never sees the list change. A redraw is posted even if nothing matched.
     */
    public final void erasePathsByDuration(Pair<Long, Long> range) {
        List<DrawingPath> pathsToRemove = new ArrayList<>();

        for (int i = 0; i < paths.size(); i++) {
            DrawingPath currentPath = paths.get(i);
            if (currentPath.lastUpdatedTime >= range.getFirst() && currentPath.lastUpdatedTime <= range.getSecond()) {
                pathsToRemove.add(currentPath);
            }
        }

        paths.removeAll(pathsToRemove);
        this.redraw();
    }

    /**
     * Posting to the main looper lets callers on any thread use this. The full clear-and-draw
     * repeats four times, and an iteration draws nothing when lockCanvas returns null because no
     * surface is available.
     */
    public final void redraw() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = () -> {
            for(int i = 0; i < 4 ; i++) {
                Canvas canvas = lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    for(int j = 0; j < paths.size(); j++){
                        DrawingPath path = paths.get(j);
                        if (path.color == 0) {
                            paint.setColor(Color.RED);
                        } else {
                            paint.setColor(getContext().getResources().getColor(R.color.green));
                        }
                        canvas.drawPath(path.toPath(), paint);
                    }
                    unlockCanvasAndPost(canvas);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is truncated to width times RATIO; with a RATIO of 0.75, a width of 1080
        // gives 810.
        int height = (int) ((double) this.getMeasuredWidth() * FixRadioImageView.RATIO);
        this.setMeasuredDimension(this.getMeasuredWidth(), height);
    }
}
