/*
 * A fixed-capacity object pool that works as a stack: release pushes an instance and acquire pops
 * the most recently released one. It rejects an instance that is already pooled, judged by
 * identity, and returns false once full, so the caller keeps that instance.
 */
package util.pool

import androidx.core.util.Pools.Pool

open class BoundedPool<T : Any> : Pool<T> {

    constructor(maxSize: Int) {
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls<Any>(maxSize)
    }

    private val items: Array<Any?>
    private var count = 0

    private fun contains(instance: T): Boolean {
        for (i in 0 until count) {
            // Uses a linear identity scan over the filled slots only, so equal but distinct
            // objects can both be pooled.
            if (items[i] === instance) {
                return true
            }
        }
        return false
    }

    override fun acquire(): T? {
        return if (count > 0) {
            val lastIndex = count - 1
            val instance = items[lastIndex]
            // Clearing the slot ensures the pool no longer holds a reference to an instance it has
            // handed out.
            items[lastIndex] = null
            count--
            @Suppress("UNCHECKED_CAST")
            (instance as T)
        } else {
            null
        }
    }

    override fun release(instance: T): Boolean {
        return if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        } else {
            return if (count < items.size) {
                items[count] = instance
                count++
                true
            } else {
                // When full, the instance is not stored and the caller remains responsible for it.
                false
            }
        }
    }
}
