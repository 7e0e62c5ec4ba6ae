package com.pelvevio.soumari.recorder

/**
 * This lets code ask for free space without calling StatFs directly.
 */
interface DiskSpaceProvider {
    /**
     * Returns the number of available bytes on the file system at the given path.
     * Returns 0 if the path is invalid or an error occurs.
     */
    fun getAvailableBytes(path: String): Long
}
