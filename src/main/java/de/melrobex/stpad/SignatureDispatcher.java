package de.melrobex.stpad;

import de.melrobex.stpad.api.SignaturePoint;
import de.melrobex.stpad.driver.CoordinateSink;
import de.melrobex.stpad.driver.SignatureCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches signature points queued by the driver to the registered
 * consumer.
 */
public final class SignatureDispatcher extends Thread implements CoordinateSink
{

    /**
     * Holds at most 1000 pending coordinates between the driver and this thread.
     */
    private final BlockingQueue<SignatureCoordinate> pending = new ArrayBlockingQueue<>(1000);
    private final List<SignaturePoint> points = new ArrayList<>();
    private final int interval;

    private PadEventDispatcher consumer;

    /**
     * dispatchInterval is the time step used to fill gaps between samples. It must be positive, or
     * interpolatePoints never ends.
     */
    public SignatureDispatcher(int dispatchInterval)
    {
        this.interval = dispatchInterval;
    }

    public final void setConsumer(PadEventDispatcher consumer)
    {
        this.consumer = consumer;
    }

    /**
     * Hands over every collected point as a new list and empties the store. With nothing
     * collected, an immutable empty list is returned. Shares the lock with addPoint, so no point
     * slips in between the copy and the clear.
     */
    public final synchronized List<SignaturePoint> drainPoints()
    {
        if (points.isEmpty())
        {
            return Collections.emptyList();
        }

        List<SignaturePoint> result = new ArrayList<>(this.points);
        this.points.clear();

        return result;
    }

    private synchronized void addPoint(SignaturePoint point)
    {
        points.add(point);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void run()
    {
        // The consumer must be set before the thread starts, or the thread ends at once with this
        // exception.
        if (this.consumer == null)
        {
            throw new IllegalArgumentException("consumer must not be null");
        }

        try
        {
            SignatureCoordinate previous = null;

            while (!this.isInterrupted())
            {
                final SignatureCoordinate current = this.pending.take();

                // A pen-up sample ends the stroke with a point of pressure 0 at the last position.
                // It still becomes previous, so no gap is filled across a lift of the pen.
                if (isUsable(current))
                {
                    if (isUsable(previous))
                    {
                        this.interpolatePoints(previous, current);
                    }

                    this.addPoint(current.toSignaturePoint());
                }
                else if (isUsable(previous))
                {
                    this.addPoint(new SignaturePoint(previous.getXValue(), previous.getYValue(), 0, current.getTValue()));
                }

                // Fires only once the queue is drained, so a burst of samples raises a single
                // event.
                if (this.pending.isEmpty())
                {
                    this.consumer.fireSignatureCaptured();
                }

                previous = new SignatureCoordinate(current);
            }
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag that take() cleared, then lets the thread end.
            Thread.currentThread().interrupt();
        }
        catch (Exception ex)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "signature dispatcher aborted by internal error", ex);

        }
    }

    // fills the time gap between two samples with copies of the previous point
    private void interpolatePoints(SignatureCoordinate prevPoint, SignatureCoordinate currentPoint)
    {
        // For example, previous at t=10 and interval 10 add copies at 20 and 30 for a current point
        // at t=40 or t=45: no copy comes less than one interval before the current point, which run
        // adds itself.
        for (int interTime = prevPoint.getTValue() + this.interval; interTime + this.interval <= currentPoint.getTValue(); interTime += this.interval)
        {
            SignaturePoint point = prevPoint.toSignaturePoint();
            point.setTime(interTime);
            this.addPoint(point);
        }
    }

    private static boolean isUsable(SignatureCoordinate point)
    {
        return point != null && !point.isPenUp();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void accept(SignatureCoordinate point
    )
    {
        // add throws IllegalStateException in the caller's thread when 1000 coordinates are
        // already pending; it does not block.
        this.pending.add(point);
    }

}
