/*
 * Helpers that create an array with the same runtime element type as another array, and that check
 * an exclusive range end against a size.
 */
package util.arrays

public fun <T> newArrayOfSize(reference: Array<T>, size: Int): Array<T> {
    @Suppress("UNCHECKED_CAST")
    val newInstance = java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T>
    return newInstance
}

fun checkToIndex(toIndex: Int, size: Int) {
    // toIndex equal to size is allowed, because the end is exclusive.
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}
