/*
 * A TimerTask that scrolls the pad vertically at a constant speed, timed from when the task was
 * constructed. Each run computes the start position plus speed times elapsed seconds and clamps it
 * to the minimum and maximum. It sets that as the y scroll position with x 0, and cancels itself
 * once a limit is reached or any exception occurs.
 */
package de.melrobex.stpad.api;

import java.util.TimerTask;

final class ScrollAnimationTask extends TimerTask {

  private final SigPadApi api;

  private final int speed;

  private final long startTime;

  private int startPosition;

  private int minPosition;

  private int maxPosition;

  ScrollAnimationTask(final SigPadApi api, final int speed) {
    this.api = api;
    this.speed = speed;
    this.startPosition = 0;
    this.minPosition = 0;
    this.maxPosition = Integer.MAX_VALUE;
    this.startTime = System.currentTimeMillis();
  }

  final void setPosition(final int pos) {
    this.startPosition = pos;
  }

  final void setMinY(final int pos) {
    this.minPosition = pos;
  }

  final void setMaxY(final int pos) {
    this.maxPosition = pos;
  }

  @Override
  public final void run() {
    try {
      final long time = System.currentTimeMillis() - startTime;
      final float seconds = time / 1000f;

      // For example, start 100 and speed -50 give 25 after 1.5 s. After 2 s the result reaches 0,
      // which equals the default minimum, so the task clamps there and cancels.
      int pos = Math.round(startPosition + speed * seconds);
      if (pos <= minPosition) {
        pos = minPosition;
        cancel();
      } else if (pos >= maxPosition) {
        pos = maxPosition;
        cancel();
      }
      api.setScrollPosition(0, pos);
    } catch (Exception ex) {
      cancel();
    }
  }
}
