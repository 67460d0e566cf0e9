package au.melnerix.tv

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class OdPlayback {
object PatientLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {
    /**
     * Applies the same minimum of 15 retries to every data type.
     */
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = 15

    // 4xx responses are never retried.
    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val e = info.exception
        if (e is HttpDataSource.InvalidResponseCodeException && e.responseCode in 400..499) {
            return C.TIME_UNSET  // LoadErrorHandlingPolicy's explicit "do not retry"
        }
        // Defer to the default delay for up to 15 errors, then stop retrying.
        if (info.errorCount <= 15) return super.getRetryDelayMsFor(info)
        return C.TIME_UNSET
    }
}
}
