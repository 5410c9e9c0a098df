package tn

import device.RootStatus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Whether the device is rooted: an `su` binary in one of the usual places, or a build signed with test keys. */
class GetDeviceRootStatus {
    fun execute(): Flow<RootStatus> = flow {
        val suFound = SU_PATHS.any { File(it).exists() }
        val testKeys = android.os.Build.TAGS?.contains("test-keys") == true
        emit(if (suFound || testKeys) RootStatus.ROOTED else RootStatus.NOT_ROOTED)
    }.flowOn(Dispatchers.IO)

    private companion object {
        val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su")
    }
}
