/*
 * Builds the android.graphics.Matrix that places video content inside a view for a chosen
 * ImageScaleType. Every scale factor is relative to content already stretched to fill the whole
 * view, so a factor of 1 keeps that stretch and content/view undoes it. matrixFor sends each type
 * to one of three families: stretchAt keeps the native pixel size, fitAt keeps the whole frame
 * visible, and cropAt covers the view fully. All three end in pivotMatrix, where the PivotPoint
 * picks the view point that stays fixed while scaling. Both sizes are set once by the constructor
 * and only read afterwards.
 */
package com.allaren.hairball.widget.video;

import android.graphics.Matrix;

class MatrixCalculator {

  private Size viewSize;
  private Size contentSize;

  public MatrixCalculator(Size viewSize, Size contentSize) {
    this.viewSize = viewSize;
    this.contentSize = contentSize;
  }

  /**
   * Undoes the view-filling stretch so content shows at its own pixel size from the top-left
   * corner; e.g. 640x360 content in a 1000x500 view gives scale 0.64 x 0.72, which is 640x360 on
   * screen.
   */
  private Matrix noneMatrix() {
    // The float cast forces floating division; integer division would round every ratio below 1
    // down to 0.
    float scaleX = (float) contentSize.getWidth() / viewSize.getWidth();
    float scaleY = (float) contentSize.getHeight() / viewSize.getHeight();
    return pivotMatrix(scaleX, scaleY, PivotPoint.LEFT_TOP);
  }

  /**
   * setScale with a pivot keeps the point (pivotX, pivotY) in place, so content shrinks or grows
   * toward that point instead of toward the origin.
   */
  private Matrix scaleMatrix(float scaleX, float scaleY, float pivotX, float pivotY) {
    Matrix matrix = new Matrix();
    matrix.setScale(scaleX, scaleY, pivotX, pivotY);
    return matrix;
  }

  /**
   * Pivot coordinates are in view pixels: left and top are 0, centre is half the dimension, right
   * and bottom are the full dimension.
   */
  private Matrix pivotMatrix(float scaleX, float scaleY, PivotPoint pivotPoint) {
    Matrix matrix;
    switch (pivotPoint) {
      case LEFT_TOP:
        matrix = scaleMatrix(scaleX, scaleY, 0, 0);
        break;
      case LEFT_CENTER:
        matrix = scaleMatrix(scaleX, scaleY, 0, viewSize.getHeight() / 2f);
        break;
      case LEFT_BOTTOM:
        matrix = scaleMatrix(scaleX, scaleY, 0, viewSize.getHeight());
        break;
      case CENTER_TOP:
        matrix = scaleMatrix(scaleX, scaleY, viewSize.getWidth() / 2f, 0);
        break;
      case CENTER:
        matrix = scaleMatrix(scaleX, scaleY, viewSize.getWidth() / 2f, viewSize.getHeight() / 2f);
        break;
      case CENTER_BOTTOM:
        matrix = scaleMatrix(scaleX, scaleY, viewSize.getWidth() / 2f, viewSize.getHeight());
        break;
      case RIGHT_TOP:
        matrix = scaleMatrix(scaleX, scaleY, viewSize.getWidth(), 0);
        break;
      case RIGHT_CENTER:
        matrix = scaleMatrix(scaleX, scaleY, viewSize.getWidth(), viewSize.getHeight() / 2f);
        break;
      case RIGHT_BOTTOM:
        matrix = scaleMatrix(scaleX, scaleY, viewSize.getWidth(), viewSize.getHeight());
        break;
      default:
        throw new IllegalArgumentException("Illegal PivotPoint");
    }
    return matrix;
  }

  /**
   * Scales uniformly by the smaller view/content ratio so the whole frame fits, then divides by
   * each axis's own ratio to express that relative to the stretched content. E.g. view 1000x500
   * and content 1920x1080 give ratios 0.521 and 0.463, scale 0.463, factors 0.889 x 1, so 889x500
   * on screen with nothing cut.
   */
  private Matrix fitAt(PivotPoint pivotPoint) {
    float realScaleX = (float) viewSize.getWidth() / contentSize.getWidth();
    float realScaleY = (float) viewSize.getHeight() / contentSize.getHeight();

    float scale = Math.min(realScaleX, realScaleY);
    float scaleX = scale / realScaleX;
    float scaleY = scale / realScaleY;

    return pivotMatrix(scaleX, scaleY, pivotPoint);
  }

  /**
   * Scale 1 on both axes leaves the content stretched over the whole view, ignoring its aspect
   * ratio.
   */
  private Matrix identityMatrix() {
    return pivotMatrix(1, 1, PivotPoint.LEFT_TOP);
  }

  /**
   * Same factors as noneMatrix, so content keeps its own pixel size, but anchored at the given
   * pivot; content larger than the view overflows and is clipped.
   */
  private Matrix stretchAt(PivotPoint pivotPoint) {
    float scaleX = (float) contentSize.getWidth() / viewSize.getWidth();
    float scaleY = (float) contentSize.getHeight() / viewSize.getHeight();
    return pivotMatrix(scaleX, scaleY, pivotPoint);
  }

  private Matrix fitStartMatrix() {
    return fitAt(PivotPoint.LEFT_TOP);
  }

  /**
   * Mirror of fitAt using the larger ratio so the view is fully covered. With view 1000x500 and
   * content 1920x1080, scale 0.521 gives factors 1 x 1.125, so 1000x562.5, and the pivot decides
   * which 62.5 rows fall outside.
   */
  private Matrix cropAt(PivotPoint pivotPoint) {
    float realScaleX = (float) viewSize.getWidth() / contentSize.getWidth();
    float realScaleY = (float) viewSize.getHeight() / contentSize.getHeight();

    float scale = Math.max(realScaleX, realScaleY);
    float scaleX = scale / realScaleX;
    float scaleY = scale / realScaleY;

    return pivotMatrix(scaleX, scaleY, pivotPoint);
  }

  private Matrix fitCenterMatrix() {
    return fitAt(PivotPoint.CENTER);
  }

  private Matrix fitEndMatrix() {
    return fitAt(PivotPoint.RIGHT_BOTTOM);
  }

  // Content that fits inside the view keeps its own size; larger content is scaled to fit.
  private Matrix startInsideMatrix() {
    // Both dimensions must fit; if either one is larger, the content is scaled down uniformly
    // instead.
    if (contentSize.getWidth() <= viewSize.getWidth() && contentSize.getHeight() <= viewSize.getHeight()) {
      return stretchAt(PivotPoint.LEFT_TOP);
    } else {
      return fitStartMatrix();
    }
  }

  private Matrix centerInsideMatrix() {
    // Same rule as startInsideMatrix, anchored at the centre.
    if (contentSize.getWidth() <= viewSize.getWidth() && contentSize.getHeight() <= viewSize.getHeight()) {
      return stretchAt(PivotPoint.CENTER);
    } else {
      return fitCenterMatrix();
    }
  }

  private Matrix endInsideMatrix() {
    // Same rule again, anchored at the bottom-right corner.
    if (contentSize.getWidth() <= viewSize.getWidth() && contentSize.getHeight() <= viewSize.getHeight()) {
      return stretchAt(PivotPoint.RIGHT_BOTTOM);
    } else {
      return fitEndMatrix();
    }
  }

  /**
   * Returns null for a type not handled below; VideoTextureView skips applying the transform in
   * that case.
   */
  public Matrix matrixFor(ImageScaleType scaleType) {
    Matrix matrix;
    switch (scaleType) {
      case NONE:
        matrix = noneMatrix();
        break;
      case FIT_XY:
        // FIT_XY fills the view on both axes and may distort the aspect ratio.
        matrix = identityMatrix();
        break;
      case FIT_CENTER:
        matrix = fitCenterMatrix();
        break;
      case FIT_START:
        matrix = fitStartMatrix();
        break;
      case FIT_END:
        matrix = fitEndMatrix();
        break;
      case LEFT_TOP:
        matrix = stretchAt(PivotPoint.LEFT_TOP);
        break;
      case LEFT_CENTER:
        matrix = stretchAt(PivotPoint.LEFT_CENTER);
        break;
      case LEFT_BOTTOM:
        matrix = stretchAt(PivotPoint.LEFT_BOTTOM);
        break;
      case CENTER_TOP:
        matrix = stretchAt(PivotPoint.CENTER_TOP);
        break;
      case CENTER:
        matrix = stretchAt(PivotPoint.CENTER);
        break;
      case CENTER_BOTTOM:
        matrix = stretchAt(PivotPoint.CENTER_BOTTOM);
        break;
      case RIGHT_TOP:
        matrix = stretchAt(PivotPoint.RIGHT_TOP);
        break;
      case RIGHT_CENTER:
        matrix = stretchAt(PivotPoint.RIGHT_CENTER);
        break;
      case RIGHT_BOTTOM:
        matrix = stretchAt(PivotPoint.RIGHT_BOTTOM);
        break;
      case LEFT_TOP_CROP:
        matrix = cropAt(PivotPoint.LEFT_TOP);
        break;
      case LEFT_CENTER_CROP:
        matrix = cropAt(PivotPoint.LEFT_CENTER);
        break;
      case LEFT_BOTTOM_CROP:
        matrix = cropAt(PivotPoint.LEFT_BOTTOM);
        break;
      case CENTER_TOP_CROP:
        matrix = cropAt(PivotPoint.CENTER_TOP);
        break;
      case CENTER_CROP:
        matrix = cropAt(PivotPoint.CENTER);
        break;
      case CENTER_BOTTOM_CROP:
        matrix = cropAt(PivotPoint.CENTER_BOTTOM);
        break;
      case RIGHT_TOP_CROP:
        matrix = cropAt(PivotPoint.RIGHT_TOP);
        break;
      case RIGHT_CENTER_CROP:
        matrix = cropAt(PivotPoint.RIGHT_CENTER);
        break;
      case RIGHT_BOTTOM_CROP:
        matrix = cropAt(PivotPoint.RIGHT_BOTTOM);
        break;
      case START_INSIDE:
        matrix = startInsideMatrix();
        break;
      case CENTER_INSIDE:
        matrix = centerInsideMatrix();
        break;
      case END_INSIDE:
        matrix = endInsideMatrix();
        break;
      default:
        matrix = null;
        break;
    }
    return matrix;
  }
}
