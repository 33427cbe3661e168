/*
 * Sends every uncaught exception to Sentry; it neither rethrows nor chains handlers.
 */
package app.crash

import io.sentry.Sentry

class CrashReporter : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        Sentry.captureException(ex)
    }
}
