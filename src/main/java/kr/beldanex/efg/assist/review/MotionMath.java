/*
 * Small float helpers for zooming and panning an image inside a view, plus a wheel accumulator
 * that carries leftover scroll distance between calls.
 */
package kr.beldanex.efg.assist.review;

final class MotionMath {
  static float clamp(float value, float max) {
    // Limits value to the symmetric range from -max to max.
    return Math.max(-max, Math.min(max, value));
  }

  // Zoom at which one image pixel covers one screen pixel, kept between 1x and 8x.
  static float nativeZoom(int availableWidth, int availableHeight, int imageWidth, int imageHeight) {
    if (availableWidth <= 0 || availableHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) return 1.0f;
    // The larger image-to-view ratio wins, for example a 1920x1080 image in 960x600 gives max(2.0,
    // 1.8) = 2.0.
    float fit = Math.max((float) imageWidth / availableWidth, (float) imageHeight / availableHeight);
    return Math.max(1.0f, Math.min(8.0f, fit));
  }

  static float gain(float distance, long millis) {
    // Speed is pixels per millisecond, with the time floored at 1 so a zero duration cannot divide
    // by zero; 300 px in 200 ms gives 0.38 + 1.5 * 1.1 = 2.03, capped to 1.75.
    float speed = distance / Math.max(1L, millis);
    return Math.min(1.75f, 0.38f + speed * 1.1f);
  }

  static float keepVisible(float pan, float view, float image) {
    // Returns the shift that moves pan into the range keep to view - keep; with view 900, image
    // 1000 and pan 700, keep is 300 and the result is -100.
    float keep = Math.min(image, view / 3.0f);
    float visible = Math.max(keep, Math.min(view - keep, pan));
    return visible - pan;
  }

  static float offset(float pan, float from, float to, float center, float scale) {
    return to - center - ((from - center - pan) * scale);
  }

  // Turns scroll distance into wheel notches of 120, one per 24 px, at most 8 per call.
  static final class Wheel {
    private float remainder;

    void reset() {
      remainder = 0.0f;
    }

    int add(float wheelPx) {
      float total = remainder + wheelPx;
      // The cast truncates toward zero, so 50 px gives 2 clicks and carries 2 px, and negative
      // scrolls carry a negative remainder.
      int clicks = (int) (total / 24.0f);
      remainder = total - clicks * 24.0f;
      // The remainder is taken before this cap, so notches beyond 8 are dropped rather than
      // carried.
      clicks = Math.max(-8, Math.min(8, clicks));
      return clicks * 120;
    }
  }
}
