/*
 * Reports free bytes from StatFs. Any exception, such as an invalid path, yields 0 instead of
 * propagating.
 */
package com.pelvevio.soumari.recorder

import android.os.StatFs

class AndroidDiskSpaceProvider : DiskSpaceProvider {
    override fun getAvailableBytes(path: String): Long {
        return try {
            val stat = StatFs(path)
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (e: Exception) {
            0L
        }
    }
}
