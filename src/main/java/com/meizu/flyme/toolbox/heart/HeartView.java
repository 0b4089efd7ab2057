/*
 * Draws a heart made of red circles on a grid of cells, filled by recursion outward from column 5,
 * row 3. Each cell is created on its first visit with a phase and counter taken from how far the
 * visit is from the start. Every draw pass grows the scale of each cell it visits, then resets all
 * cells to scale 1.5 and inactive. While animating, onDraw keeps requesting redraws, and
 * setStartAnim resets the cells whenever the animation is switched on or off.
 */
package com.meizu.flyme.toolbox.heart;

import anim.HeartCell;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class HeartView extends View {
    private Paint paint;
    private int centerX;
    private int centerY;
    /**
     * Indexed as [column][row]; the recursion reaches only columns 1 to 9 and rows 1 to 8, so
     * index 0 in either direction stays null.
     */
    private HeartCell[][] circleGrid;
    private int cellWidth = 50;
    private int cellHeight = 50;
    private int startColumn = 5;
    private int startRow = 3;
    private boolean animating = false;

    /**
     * Columns move outward from 5 (left down to 1, right up to 9) and rows move outward from 3 (up
     * to 1, down to 8), so the walk always ends. A cell can be reached by several paths, such as
     * (3,2) from (4,2) and from (3,3), so within one pass it can grow more than once.
     */
    private void drawCircles(Canvas canvas, int column, int row, int layerOffset) {
        if (!isCellValid(column, row)) {
            return;
        }

        HeartCell cell = circleGrid[column][row];
        if (cell == null) {
            cell = new HeartCell();
            cell.setPhase(layerOffset);
            cell.setCounter(layerOffset * 3);
            // The raised offset is passed only to cells reached from a newly created one, giving
            // cells farther out larger phases.
            layerOffset++;
            circleGrid[column][row] = cell;
        } else if (!cell.isSettled()) {
            cell.copyFrom(cell);
            cell.setActive(true);
        }

        // Each visit adds offset times 0.1 to the scale, so an offset of 2 adds 0.2 to the scale
        // before the radius is read.
        cell.setScale(cell.getScale() + layerOffset * 0.1f);
        // Cells are spaced 50 px apart, with column 5 drawn 250 px right of centerX and row 3
        // drawn 150 px below centerY.
        canvas.drawCircle(centerX + cellWidth * column, centerY + cellHeight * row, cell.getRadius(), paint);

        if (column > 1 && column <= 5) {
            drawCircles(canvas, column - 1, row, layerOffset);
        }
        if (column < 9 && column >= 5) {
            drawCircles(canvas, column + 1, row, layerOffset);
        }
        if (row > 1 && row <= 3) {
            drawCircles(canvas, column, row - 1, layerOffset);
        }
        if (row < 8 && row >= 3) {
            drawCircles(canvas, column, row + 1, layerOffset);
        }
    }

    public HeartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        circleGrid = new HeartCell[10][9];
    }

    // Cells outside the heart shape are excluded from the grid
    private boolean isCellValid(int column, int row) {
        // Trims the rectangle to a heart: column 1 keeps only rows 2 to 4, column 5 drops row 1 to
        // form the top notch, and row 8 is kept only in column 5, which forms the tip. A cell
        // rejected here also stops the recursion along that path.
        return (column != 1 || (row != 1 && row != 5 && row != 6 && row != 7 && row != 8))
                && (column != 2 || (row != 6 && row != 7 && row != 8))
                && (column != 3 || (row != 7 && row != 8))
                && (column != 4 || row != 8)
                && (column != 5 || row != 1)
                && (column != 6 || row != 8)
                && (column != 7 || (row != 7 && row != 8))
                && (column != 8 || (row != 6 && row != 7 && row != 8))
                && (column != 9 || (row != 1 && row != 5 && row != 6 && row != 7 && row != 8));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // Draws the whole heart, then resets every cell, so each frame grows its sizes from the
        // same base of 1.5.
        drawCircles(canvas, startColumn, startRow, 0);

        for (HeartCell row[] : circleGrid) {
            for (HeartCell cell : row) {
                if (cell != null) {
                    cell.setScale(1.5f);
                    cell.setActive(false);
                }
            }
        }

        if (animating) {
            // Calling invalidate from onDraw schedules the next frame, so drawing repeats until
            // setStartAnim(false) clears the flag.
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // For a 900×1200 view, centerX is 300 and centerY is 700, so the starting cell is drawn at
        // (550, 850).
        centerX = getWidth() / 3;
        centerY = getHeight() / 2 + 100;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Resets every created cell to amplitude 20, scale 1.5, not active and not fixed, and triples
     * its counter on each call, then redraws once; the redraw loop continues only when isPlay is
     * true.
     */
    public void setStartAnim(boolean isPlay) {
        animating = isPlay;
        for (HeartCell row[] : circleGrid) {
            for (HeartCell cell : row) {
                if (cell != null) {
                    cell.setAmplitude(20f);
                    cell.setScale(1.5f);
                    cell.setActive(false);
                    cell.setFixed(false);
                    cell.setCounter(cell.getCounter() * 3);
                }
            }
        }
        invalidate();
    }
}
