/*
 * Sends a recovery passcode to the stored recovery address by form-POSTing it to a mail service,
 * then reports the outcome to the user. sendPinDialog shows a progress dialog on the main thread
 * and reads the address on an IO thread. It then calls sendPin, which delegates to postPin, and
 * passes the response body to a ResultHandler that it registers as the dialog's result listener.
 * postPin returns the body only for an HTTP 200 reply and returns an empty string otherwise,
 * including when any exception occurs. ResultHandler treats only a body of "success" as success.
 */
package app.storage

import androidx.lifecycle.lifecycleScope
import app.gallery.folder.BaseActivity
import app.storage.PreferencesKt.getPinMailUrl
import app.storage.PreferencesKt.getRecoveryMail
import app.storage.PreferencesKt.setLastMailSent
import app.ui.DialogUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kk.gallery.R
import utils.AppLogger

object PinMailer {

    /**
     * Performs blocking network I/O, so callers keep it off the main thread, as sendPinDialog does
     * with Dispatchers.IO.
     */
    fun sendPin(
        activity: BaseActivity,
        email: String,
        passcode: String,
        appName: String,
    ): String {
        return postPin(activity, email, passcode, appName)
    }

    private fun postPin(
        activity: BaseActivity,
        email: String,
        passcode: String,
        appName: String,
    ): String {
        try {
            // The URL is chosen in order: this default, then the https form if useHttps allows it,
            // then any non-empty preference value, which overrides both.
            var urlString = "http://www.pin-service.example/forgetpin/send_pin.php"

            if (DialogUtils.useHttps(activity)) {
                urlString = "https://www.pin-service.example/forgetpin/send_pin.php"
            }
            // The service address can be set in the "pinmail_url" preference.
            val configuredUrl = getPinMailUrl(activity)
            if (configuredUrl.isNotEmpty()) urlString = configuredUrl

            val url = URL(urlString)
            val httpURLConnection = (url.openConnection() as HttpURLConnection).apply {
                // Timeouts are in milliseconds: 10 s to read and 15 s to connect.
                readTimeout = 10000
                connectTimeout = 15000
                requestMethod = "POST"
                doInput = true
                doOutput = true
            }

            // The "name" field is always the fixed text "Dear" and is not taken from any argument.
            val params = arrayListOf(
                Pair("email", email),
                Pair("passcode", passcode),
                Pair("name", "Dear"),
                Pair("appname", appName)
            )

            val os = httpURLConnection.outputStream
            val bufferedWriter = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
            // use closes the writer, which flushes the encoded body before responseCode is read
            // and the request completes.
            bufferedWriter.use {
                it.write(encodeForm(params))
            }

            var br = ""
            val responseCode = httpURLConnection.responseCode
            // Any status other than 200 leaves br empty, so the caller sees the same "" as for a
            // failure.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                val `is` = httpURLConnection.inputStream
                val bufferedReader = BufferedReader(InputStreamReader(`is`, "UTF-8"))
                br =
                    bufferedReader.use { it.readText() }
            }

            return br
        } catch (e: Exception) {
            // Any exception, such as a malformed URL or a timeout, falls through to the
            // empty-string return.
            e.printStackTrace()
        }

        return ""
    }

    // Builds an application/x-www-form-urlencoded body from the key/value pairs
    @Throws(UnsupportedEncodingException::class)
    private fun encodeForm(entry: ArrayList<Pair<String, String>>): String {
        // For example, [("a","1"),("b","x y@z")] becomes "a=1&b=x+y%40z", because URLEncoder turns
        // a space into + and @ into %40.
        val result = StringBuilder()
        // The flag puts "&" only between pairs, so an empty list yields "".
        var first = true
        for (pair in entry) {
            if (first) {
                first = false
            } else {
                result.append("&")
            }
            result.append(URLEncoder.encode(pair.first, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(pair.second, "UTF-8"))
        }

        return result.toString()
    }

    fun sendPinDialog(
        activity: BaseActivity,
        password: String,
    ) {

        // The Main dispatcher keeps dialog work on the UI thread, and lifecycleScope cancels the
        // job if the activity is destroyed.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val progressDialog = ProgressDialogFragment(
                activity.getString(R.string.processing),
                activity.getString(R.string.sending_message)
            )

            progressDialog.show(activity.supportFragmentManager, "")

            // Both the preference read and the network call run here on an IO thread, and result
            // receives the body or "".
            val result = withContext(Dispatchers.IO) {

                val email: String = getRecoveryMail(activity)

                sendPin(activity, email, password, activity.getString(R.string.app_name))

            }

            val resultHandler = ResultHandler(
                result = result,
                activity = activity
            )

            // The handler runs only when the progress dialog invokes its listener, not at this
            // point.
            progressDialog.setResultListener(resultHandler)

        }

    }

    /**
     * It is a function type so that it can be passed as a plain callback to the dialog.
     */
    private class ResultHandler(
        private val result: String,
        private val activity: BaseActivity,
    ) : () -> Unit {

        override fun invoke() {
            handleResult()
        }

        fun handleResult() {
            AppLogger.log("result :: $result")
            // The body must equal "success" exactly, ignoring case, so "Success" passes while
            // "success\n" does not.
            if (result.equals("success", true)) {

                val title = activity.getString(R.string.pin_sent)
                val message = activity.getString(
                    R.string.pin_sent_message,
                    getRecoveryMail(activity)
                )

                // The ActivityFinisher is handed to showMessage as its callback, and showMessage
                // decides when the activity closes.
                DialogUtils.showMessage(
                    activity,
                    title,
                    message,
                    ActivityFinisher(activity = activity)
                )

                // The send time is stored as epoch milliseconds written as a string.
                val lastPinSendTime = System.currentTimeMillis().toString()

                setLastMailSent(activity, lastPinSendTime)

            } else {

                val error = activity.getString(R.string.pin_sending_error)

                DialogUtils.showError(activity, error)

            }
        }

        private class ActivityFinisher(private val activity: BaseActivity) : () -> Unit {

            override fun invoke() {
                finishActivity()
            }

            fun finishActivity() {
                activity.finish()
            }
        }
    }


}
