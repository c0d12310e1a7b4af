/*
 * Holds shared string constants: keys named for access and refresh tokens and their expiry times,
 * plus directory names. FILES_LOCATION is the folder name ReportFiles asks ExternalStorage for.
 */
package ru.pelrira.karatopto.constant

class Application {
    companion object {
        const val ACCESS_TOKEN = "ACCESS_TOKEN"
        const val ACCESS_TOKEN_EXPIRATION_TIME = "ACCESS_TOKEN_EXPIRATION_TIME"
        const val REFRESH_TOKEN = "REFRESH_TOKEN"
        const val REFRESH_TOKEN_EXPIRATION_TIME = "REFRESH_TOKEN_EXPIRATION_TIME"
        const val FILES_LOCATION = "reports"
        const val DIR_FILES = "files"
        const val DIR_DATA = "data"
        const val DIR_ANDROID = "Android"
    }
}
