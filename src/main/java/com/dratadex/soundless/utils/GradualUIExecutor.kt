/*
 * Runs a per-index UI task over a list in batches. A worker thread hands each batch to the
 * activity's UI thread and waits for it to finish before gathering the next one. A batch closes at
 * the last index or wherever idx % portionSize equals firstPortionSize - 1, and there can be a
 * pause after the first batch. The stop method and the shouldStop callback both end the current
 * batch early.
 */
package com.dratadex.soundless.utils

import android.app.Activity
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

class GradualUIExecutor {
    private val shouldStop =  AtomicBoolean(false)
    fun stop() {
        shouldStop.set(true)
    }

    fun <T> load(items: List<T>,
                 activity: Activity,
                 uiTask: (idx: Int) -> Unit,
                 shouldStop: () -> Boolean,
                 onComplete: () -> Unit,
                 portionSize: Int,
                 firstPortionSize: Int = portionSize,
                 delayAfterFirstPortionMillis: Long = 0
    ): GradualUIExecutor {
        Thread {
            val itemBuffer = ArrayList<Int>()
            for (idx in items.indices) {
                // Example: with 12 items, portionSize 5 and firstPortionSize 3, batches end at
                // indices 2, 7 and 11, so their sizes are 3, 5 and 4.
                if (idx == items.size - 1 || (idx % portionSize) == (firstPortionSize - 1)) {
                    itemBuffer.add(idx)
                    val semaphore = Semaphore(1)
                    semaphore.acquire()
                    activity.runOnUiThread {
                        for (i in itemBuffer) {
                            if (shouldStop() || this.shouldStop.get()) {
                                semaphore.release()
                                return@runOnUiThread
                            }
                            uiTask(i)
                        }
                        itemBuffer.clear()
                        semaphore.release()
                    }
                    if (idx == firstPortionSize - 1) {
                        Thread.sleep(delayAfterFirstPortionMillis)
                    }
                    // Wait till the UI part of the loop has been executed
                    semaphore.acquire()
                    continue
                }
                itemBuffer.add(idx)
            }
            // Runs on the worker thread, not the UI thread, and runs even when the work was
            // stopped.
            onComplete()
        }.start()
        return this
    }
}
