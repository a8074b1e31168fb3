package unnamed;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue of scene requests that a scene manager works through in order.
 */
public final class ActionQueue {

    private LinkedBlockingQueue<SceneAction> queue = new LinkedBlockingQueue<SceneAction>();

    public final void put(SceneAction action) {
        // The queue is created with no capacity, so adding a request does not wait for room.
        queue.add(action);
    }

    /**
     * Waits for the next request; null when the wait is interrupted.
     */
    public final SceneAction take() {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            return null;
        }
    }
}
