/*
 * Runs on a worker thread and uploads image data for one pad memory piece by piece through the
 * subclass's loadNext, starting with the range (y, y). After each piece it wakes callers blocked
 * in waitForDisplayImage, then waits until a scroll event from the api, a waitForDisplayImage call
 * or stop wakes it, and it repeats until loadNext returns false. The range field is guarded by the
 * loader's own monitor, while a separate lock object carries the piece-loaded signal to display
 * waiters. ImageLoaderFuture wraps the executor's Future so that cancel also stops the loop.
 */
package de.melrobex.stpad.api;

import de.melrobex.stpad.api.events.ScrollPositionChangedEvent;
import de.melrobex.stpad.api.events.SigPadAdapter;
import de.melrobex.stpad.api.exceptions.SigPadException;
import de.melrobex.stpad.api.util.TiledRange;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class ImageLoader implements Runnable {

    private final SigPadApi api;
    private final int memoryId;

    private final Object lock = new Object();
    private boolean temporary = true;

    private int x;
    private int y;

    /**
     * Null means loading has ended or was stopped; waitForDisplayImage then returns at once and
     * awaitSignal does not block.
     */
    private TiledRange range = new TiledRange(0, 0);

    ImageLoader(SigPadApi api, int memoryId) {
        this.api = api;
        this.memoryId = memoryId;
    }

    final void setX(int x) {
        this.x = x;
    }

    final int getX() {
        return x;
    }

    final void setY(int y) {
        this.y = y;
    }

    final int getY() {
        return y;
    }

    final int getMemoryId() {
        return memoryId;
    }

    final SigPadApi getApi() {
        return api;
    }

    final boolean isTemporary() {
        return temporary;
    }

    final void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    private synchronized void setRange(TiledRange range) {
        this.range = range;
    }

    private synchronized TiledRange getRange() {
        return range;
    }

    @Override
    public final void run() {
        // Thread.interrupted also clears the flag; a worker that is already interrupted returns
        // before the listener is registered, so nothing needs undoing.
        if (Thread.interrupted()) {
            return;
        }

        // Each scroll position change wakes the worker for one more loadNext pass.
        SigPadAdapter scrollHandler = new SigPadAdapter() {
            @Override
            public final void scrollPositionChanged(ScrollPositionChangedEvent event) {
                notifyWaiters();
            }
        };

        try {
            // Set before the listener is added, so display waiters see a live range from the first
            // piece on.
            setRange(new TiledRange(y, y));
            api.addSigPadListener(scrollHandler);

            while (loadNext(getRange())) {
                // Display waiters are released after every piece, before the worker blocks again.
                notifyLock();
                awaitSignal();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and ends the loop quietly, so the future completes
            // normally.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            Logger.getLogger(ImageLoader.class.getName()).log(Level.SEVERE, "error uploading images into pad", ex);
            // The future then fails with the error instead of completing normally.
            throw new IllegalStateException("error uploading images into pad", ex);
        } finally {
            // Runs on every exit path: the listener is dropped, the range cleared and display
            // waiters woken, so later waitForDisplayImage calls return at once.
            api.removeSigPadListener(scrollHandler);
            setRange(null);
            notifyLock();
        }
    }

    abstract boolean loadNext(TiledRange range) throws SigPadException;

    private synchronized void notifyWaiters() {
        notifyAll();
    }

    /**
     * A single wait with no condition loop: every wake, including a spurious one, causes exactly
     * one more loadNext. After stop the range is null and the worker does not wait, since stop's
     * notify may have come while it was loading.
     */
    private synchronized void awaitSignal() throws InterruptedException {
        if (range != null) {
            wait();
        }
    }

    /**
     * Clears the range and wakes the worker, which sees the change through its loop rather than
     * through interruption.
     */
    final void stop() {
        setRange(null);
        notifyWaiters();
    }

    private void notifyLock() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    final LoadImageFuture createFuture(Future<?> future) {
        return new ImageLoaderFuture(future);
    }

    final class ImageLoaderFuture implements LoadImageFuture {

        private final Future<?> future;
        private ImageLoader owner = ImageLoader.this;

        public ImageLoaderFuture(Future<?> future) {
            this.future = future;
        }

        /**
         * stop comes first, so a worker blocked in awaitSignal is woken even when
         * mayInterruptIfRunning is false.
         */
        @Override
        public final boolean cancel(boolean mayInterruptIfRunning) {
            owner.stop();
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public final Object get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        @Override
        public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeout, unit);
        }

        @Override
        public final boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public final boolean isDone() {
            return future.isDone();
        }

        @Override
        public final void waitForDisplayImage() throws InterruptedException {
            synchronized (owner.lock) {
                // Checked under the lock, so the worker's last notify cannot come between the
                // check and the wait.
                if (owner.getRange() == null) {
                    return;
                }

                // Wakes the worker so that another piece is loaded, then waits on the lock until
                // that piece is done or the loader ends.
                owner.notifyWaiters();
                owner.lock.wait();
            }
        }

        @Override
        public final void waitForDisplayImage(long timeout) throws InterruptedException {
            synchronized (owner.lock) {
                if (owner.getRange() == null) {
                    return;
                }

                owner.notifyWaiters();
                // The timeout is in milliseconds; the method returns when it runs out even if no
                // piece finished, and the caller cannot tell which happened.
                owner.lock.wait(timeout);
            }
        }

    }

}
