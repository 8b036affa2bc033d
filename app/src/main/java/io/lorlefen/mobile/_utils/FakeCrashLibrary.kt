/*
 * Static no-op logging hooks. The init block throws AssertionError, so the class is never
 * instantiated and is used only through its companion.
 */
package io.lorlefen.mobile._utils

class FakeCrashLibrary
/**
 * Crashlytics 가상클래스
 */
private constructor() {

    init {
        throw AssertionError("No instances.")
    }

    companion object {

        fun log(priority: Int, tag: String, message: String) {
            // no-op
        }

        fun logError(t: Throwable) {
            // no-op
        }

        fun logWarning(t: Throwable) {
            // no-op
        }
    }
}
