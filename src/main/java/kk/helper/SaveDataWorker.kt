/*
 * Runs a database backup as WorkManager background work on the IO dispatcher, logging before and
 * after the call, and reports success only when backupDatabase returns without throwing; any
 * exception is printed and reported as a failure, which WorkManager treats as final and does not
 * retry.
 */
package kk.helper

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.storage.backupDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.AppLogger

class SaveDataWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {

            try {
                AppLogger.log("WorkManager called")
                context.backupDatabase()
                AppLogger.log("WorkManager finished")

                Result.success()

            } catch (e: Exception) {

                e.printStackTrace()

                Result.failure()
            }
        }
    }
}
