/*
 * Backs up the app's file database to a hidden folder under the storage root, encrypted with a
 * fresh random AES key that is serialized beside it, and later restores its rows. backupDatabase
 * copies and encrypts the database. runRecovery decrypts the copy in place with the stored key,
 * inserts its lockedfiles and trashtable rows into the live database through LockedFileDatabase,
 * then re-encrypts it under a new key that replaces the old key file. savePin and readPin keep the
 * login info and recovery mail in a separate data file, encrypted with a per-save key and IV
 * appended to the cipher text. The count of restored rows lives in recoveredCount, shared by
 * runRecovery, restoreTableRows and showStep.
 */
package app.storage

import app.gallery.folder.BaseActivity
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.io.ObjectOutputStream
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.files.FileStorage
import app.storage.PreferencesKt.getRecoveryMail
import app.storage.PreferencesKt.setRecoveryMail
import utils.AppLogger
import utils.StringUtils

/**
 * Reset to zero at the start of each runRecovery and incremented once per restored row; it is read
 * both for the progress message and for the final callback.
 */
private var recoveredCount = 0

/**
 * Shows a progress dialog, does all file and database work on the IO dispatcher, and passes the
 * number of restored rows to finishedCallback only after the dialog is dismissed. It runs in its
 * own MainScope, which is not tied to the activity's lifecycle.
 */
fun BaseActivity.runRecovery(finishedCallback: (Int) -> Unit) {
    MainScope().launch(Dispatchers.Main) {

        val progressDialogFragment = ProgressDialogFragment("Recovery", "Preparing recovery...")
        progressDialogFragment.show(supportFragmentManager, "")

        withContext(Dispatchers.IO) {
            // The two 2000 ms pauses keep the dialog on screen for about four seconds even when
            // there is nothing to recover.
            delay(2000)
            recoveredCount = 0
            showStep("1", progressDialogFragment)

            val path = FileStorage.getRootPath(this@runRecovery) + "/.acme_gallerylocker/db.config"

            // A backup that can't be decrypted (missing or wrong key) is not opened; nothing is recovered.
            if (StringUtils.fileExists(path) && decryptFile(this@runRecovery, path)) {

                // The file has just been decrypted in place, so it opens as a plain SQLite
                // database.
                val sqLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)

                restoreTableRows(this@runRecovery, sqLiteDatabase, "lockedfiles", progressDialogFragment)
                restoreTableRows(this@runRecovery, sqLiteDatabase, "trashtable", progressDialogFragment)

                // The database is closed before encryptFile reads the file. encryptFile also
                // writes a new random key, so afterwards the backup opens only with the key file
                // it saves.
                sqLiteDatabase.close()
                encryptFile(this@runRecovery, path)
            }

            showStep("2", progressDialogFragment)
            delay(2000)
        }

        progressDialogFragment.dismissWithCallback {
            finishedCallback(recoveredCount)
        }
    }
}

/**
 * Base64.DEFAULT output wraps at 76 characters and ends with a line break. readPin depends on this
 * to find the key and IV line.
 */
private fun fromBase64(s: String): String {
    val decode = Base64.decode(s, Base64.DEFAULT)
    return String(decode, Charsets.UTF_8)
}

private fun toBase64(s: String): String {
    val bytes = s.toByteArray(Charsets.UTF_8)
    return Base64.encodeToString(bytes, Base64.DEFAULT)
}

/**
 * Mode 2 is Cipher.DECRYPT_MODE. Key and IV are the UTF-8 bytes of 16-character strings, which
 * gives a 16-byte AES-128 key and the 16-byte IV that CBC needs. Any failure returns an empty
 * string, which readPin treats as no PIN.
 */
private fun decryptString(data: String, keyString: String, ivString: String): String {
    return try {
        val ivParameterSpec = IvParameterSpec(ivString.toByteArray(Charset.forName("UTF-8")))
        val secretKeySpec = SecretKeySpec(keyString.toByteArray(Charset.forName("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")

        cipher.init(2, secretKeySpec, ivParameterSpec)
        String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

// Replaces the file at the given path with its decrypted content
// Returns false when that fails (missing or wrong key), leaving the file as it was.
private fun decryptFile(activity: Context, path: String): Boolean {
    try {
        // The key file holds the Base64 text written by encryptFile; decoding it gives back the
        // 16-character key string.
        val key = fromBase64(readKeyConfig(activity))

        val secretKeySpec = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES")

        cipher.init(2, secretKeySpec)

        val inputFile = File(path)
        val parentDir = StringUtils.getParentPath(path)
        // The output goes to a sibling temp file, and the original is deleted only after the
        // stream copy has finished.
        val outputFile = File("$parentDir/temp.config")

        FileInputStream(inputFile).use { input ->
            CipherInputStream(input, cipher).use { cipherInput ->
                FileOutputStream(outputFile).use { output ->
                    cipherInput.copyTo(output)
                    output.flush()
                }
            }
        }

        inputFile.delete()
        outputFile.renameTo(inputFile)
        AppLogger.log("Decryption finished")
        return true
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }
}

/**
 * Mirrors decryptString with mode 1, Cipher.ENCRYPT_MODE. The Base64 result carries wrapping line
 * breaks and a trailing newline from Base64.DEFAULT.
 */
private fun encryptString(data: String, keyString: String, ivString: String): String {
    return try {
        val ivParameterSpec = IvParameterSpec(ivString.toByteArray(Charset.forName("UTF-8")))
        val secretKeySpec = SecretKeySpec(keyString.toByteArray(Charset.forName("UTF-8")), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")

        cipher.init(1, secretKeySpec, ivParameterSpec)
        Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

// Replaces the file at the given path with its encrypted content and stores the new key
private fun encryptFile(activity: Context, path: String) {
    try {
        // Each call makes a new key, so every backup or re-encryption replaces the previously
        // stored key.
        val keyString = randomString(16)

        val secretKeySpec = SecretKeySpec(keyString.toByteArray(Charset.forName("UTF-8")), "AES")

        val cipher = Cipher.getInstance("AES")
        cipher.init(1, secretKeySpec)

        val inputFile = File(path)
        val parentDir = StringUtils.getParentPath(path)
        val outputFile = File("$parentDir/temp.config")

        FileInputStream(inputFile).use { input ->
            FileOutputStream(outputFile).use { output ->
                CipherOutputStream(output, cipher).use { cipherOutput ->
                    input.copyTo(cipherOutput)
                    cipherOutput.flush()
                }
            }
        }

        inputFile.delete()
        outputFile.renameTo(inputFile)
        AppLogger.log("Encryption finished")

        // If any earlier step throws, the catch skips this line and the previous key file stays as
        // it was.
        saveKeyConfig(activity, toBase64(keyString))
        AppLogger.log("Key saved")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Draws n characters from 62 letters and digits using SecureRandom. Every character is ASCII, so
 * n=16 gives exactly 16 UTF-8 bytes, the size used here for both AES keys and IVs.
 */
private fun randomString(n: Int): String {
    val letters = ('A'..'Z') + ('a'..'z') + ('0'..'9')
    val random = SecureRandom().asKotlinRandom()

    val sb = StringBuilder()

    for (i in 1..n) {
        sb.append(letters.random(random))
    }

    return sb.toString()
}

/**
 * The stored text is the Base64 cipher of "loginInfo,recoveryMail" followed by the Base64 of the
 * 32-character key plus IV. Those 32 bytes encode to 44 characters, which is a single line, and
 * readPin takes it as the last line.
 */
suspend fun savePin(activity: BaseActivity) {
    withContext(Dispatchers.IO) {

        val keyString = randomString(16)
        val ivString = randomString(16)

        // Encrypted login info followed by the Base64 of key and IV
        val savedPin = encryptString("${LockedFileDatabase.getLoginInfo(activity)},${getRecoveryMail(activity)}", keyString, ivString) + toBase64("$keyString$ivString")
        saveDataConfig(activity, savedPin)

        AppLogger.log("PIN saved in file")
    }
}

/**
 * Copies the database file named filelock byte for byte into db.config, then encrypts the copy in
 * place. The length check only writes a log line, so encryption runs even if the sizes differ.
 */
fun Context.backupDatabase() {
    try {
        val databasePath = File(getDatabasePath("filelock").absolutePath)
        AppLogger.log("backupDatabase() : " + databasePath.absolutePath)

        val saveDirectory = File(FileStorage.getRootPath(this) + "/.acme_gallerylocker")
        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs()
        }

        val backupDB = File(FileStorage.getRootPath(this) + "/.acme_gallerylocker", "db.config")

        try {
            FileInputStream(databasePath).use { input ->
                FileOutputStream(backupDB).use { output ->
                    input.copyTo(output)
                }
            }

            if (backupDB.exists() && backupDB.length() == databasePath.length()) {
                AppLogger.log("Database backup successful")
            } else {
                AppLogger.log("Database backup failed.")
            }

            encryptFile(this, backupDB.absolutePath)

        } catch (e: Exception) {
            e.printStackTrace()
            AppLogger.log("Database backup failed.")
        }

    } catch (e: Exception) {
        e.printStackTrace()
        AppLogger.log("Database backup failed.")
    }
}

/**
 * Writes the key as a single serialized String, the only kind of object readStringObject accepts.
 * It overwrites any earlier key.
 */
private fun saveKeyConfig(activity: Context, keyString: String) {
    try {
        val saveDirectory = File(FileStorage.getRootPath(activity) + "/.acme_gallerylocker")
        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs()
        }

        FileOutputStream(FileStorage.getRootPath(activity) + "/.acme_gallerylocker/db1.config").use { fos ->
            ObjectOutputStream(fos).use { oos ->
                oos.writeObject(keyString)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Only checks that the PIN file exists; it does not read or decrypt it.
 */
suspend fun hasDataConfig(activity: BaseActivity): Boolean = withContext(Dispatchers.IO) {
    val dataFile = FileStorage.getRootPath(activity) + "/.acme_gallerylocker/data1.config"
    return@withContext File(dataFile).exists()
}

/**
 * Uses the same format and folder as the key file, but holds the output of savePin and is
 * overwritten on each save.
 */
private fun saveDataConfig(activity: BaseActivity, data: String) {
    try {
        val saveDirectory = File(FileStorage.getRootPath(activity) + "/.acme_gallerylocker")
        if (!saveDirectory.exists()) {
            saveDirectory.mkdirs()
        }

        FileOutputStream(FileStorage.getRootPath(activity) + "/.acme_gallerylocker/data1.config").use { fos ->
            ObjectOutputStream(fos).use { oos ->
                oos.writeObject(data)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Columns are read by position 0 to 6, so both tables must keep fileid, filepath, filename,
 * thumbnailpath, duration, filesize and type in that order, and every value is read as a string.
 * An exception stops this table at that row, but rows already inserted stay and runRecovery moves
 * on to the next table.
 */
private suspend fun restoreTableRows(activity: BaseActivity, sqLiteDatabase: SQLiteDatabase, tableName: String, progressDialogFragment: ProgressDialogFragment) {
    try {
        sqLiteDatabase.rawQuery("select * from $tableName", null)?.use { cursor ->
            AppLogger.log("cursor.count : " + cursor.count)

            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    val contentValues = ContentValues()

                    contentValues.put("fileid", cursor.getString(0))
                    contentValues.put("filepath", cursor.getString(1))
                    contentValues.put("filename", cursor.getString(2))
                    contentValues.put("thumbnailpath", cursor.getString(3))
                    contentValues.put("duration", cursor.getString(4))
                    contentValues.put("filesize", cursor.getString(5))
                    contentValues.put("type", cursor.getString(6))

                    // Any table name other than lockedfiles goes to the trash table.
                    if (tableName == "lockedfiles") {
                        LockedFileDatabase.insertLockedFileValues(activity, contentValues)
                    } else {
                        LockedFileDatabase.insertTrashValues(activity, contentValues)
                    }

                    // A row is counted only after the insert call returns, so an insert that
                    // throws is not counted. The message update switches to the main thread once
                    // per row.
                    recoveredCount++
                    showStep("3", progressDialogFragment)
                } while (cursor.moveToNext())
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Returns an empty string when the key file is missing or cannot be read.
 */
private fun readKeyConfig(activity: Context): String {
    try {
        val dataFile = FileStorage.getRootPath(activity) + "/.acme_gallerylocker/db1.config"

        if (!StringUtils.fileExists(dataFile)) {
            return ""
        }

        return readStringObject("${FileStorage.getRootPath(activity)}/.acme_gallerylocker/db1.config")
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

/**
 * Works like readKeyConfig, but for the PIN file written by saveDataConfig.
 */
private fun readDataConfig(activity: BaseActivity): String {
    try {
        val dataFile = FileStorage.getRootPath(activity) + "/.acme_gallerylocker/data1.config"

        if (!StringUtils.fileExists(dataFile)) {
            return ""
        }

        return readStringObject("${FileStorage.getRootPath(activity)}/.acme_gallerylocker/data1.config")
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}

// Reads a single serialized String; any class or proxy descriptor in the stream is rejected
private fun readStringObject(path: String): String {
    // A String record is read without any class lookup, so it passes both overrides. Any other
    // serialized object or proxy is refused with InvalidClassException before it is built.
    return FileInputStream(path).use { fis ->
        object : ObjectInputStream(fis) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                throw InvalidClassException(desc.name, "Unexpected class in config file")
            }

            override fun resolveProxyClass(interfaces: Array<String>): Class<*> {
                throw InvalidClassException("Unexpected proxy class in config file")
            }
        }.use { ois ->
            ois.readObject() as String
        }
    }
}

/**
 * Returns the PIN and also stores the recovery mail as a side effect. It returns an empty string
 * when the file is missing or decryption fails.
 */
suspend fun readPin(activity: BaseActivity): String {
    return withContext(Dispatchers.IO) {
        val encryptedData = readDataConfig(activity)
        if (encryptedData.isNotEmpty()) {
            // The cipher text wraps every 76 characters; the last non-empty line is key and IV.
            val lines = encryptedData.split("\n").filter { it.isNotEmpty() }
            // Example: non-empty lines [c1, c2, k] give cipher text c1+c2 and key block k. Joining
            // removes the wrapping newlines so the cipher decodes as one Base64 string.
            val strings = listOf(lines.dropLast(1).joinToString(""), lines.last())

            val format = fromBase64(strings[1])
            // The 32 decoded characters split into the first 16 as key and the last 16 as IV,
            // matching savePin.
            val decryptedData = decryptString(strings[0], format.take(16), format.takeLast(16))

            AppLogger.log("pin read")

            if (decryptedData.isNotEmpty()) {
                // Index 0 is the login info and index 1 the recovery mail, in the order savePin
                // joined them.
                val decryptedStrings = decryptedData.split(",")
                setRecoveryMail(activity, decryptedStrings[1])
                return@withContext decryptedStrings[0]
            } else {
                return@withContext ""
            }
        } else {
            return@withContext ""
        }
    }
}

/**
 * Steps "1" and "2" show fixed texts and "3" shows the current count; any other value leaves the
 * message unchanged.
 */
private suspend fun showStep(step: String, progressDialogFragment: ProgressDialogFragment) {
    withContext(Dispatchers.Main) {
        when (step) {
            "1" -> { progressDialogFragment.setMessage("Getting files...") }
            "2" -> { progressDialogFragment.setMessage("Finalizing recovery...") }
            "3" -> { progressDialogFragment.setMessage("$recoveredCount file(s) recovered") }
        }
    }
}
