/*
 * Keeps login tokens, their expiry times and a set of string flags in one private
 * SharedPreferences file, with a single editor reused for every write. getAccessToken adds the
 * Bearer prefix for request headers, and clearTokenData removes all four token keys together.
 * Flags are added with setAddProp and checked with setHasProp against the stored set.
 */
package ru.pelrira.karatopto.util

import android.content.Context
import android.content.SharedPreferences
import ru.pelrira.karatopto.constant.Application

/**
 * Presentation of Android's SharedPreferences
 * */
class PersistantStorage(context: Context) {
    private val key: String = "ru.pelrira.karatopto_reports"
    private val settingsKey: String = "ru.pelrira.karatopto_settings"
    /**
     * Starts empty for each instance and gathers every value added through this instance.
     */
    var set: MutableSet<String>? = HashSet()
    var gSet: MutableSet<String>? = HashSet()
    var settings: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null
    var context: Context? = null

    init {
        this.settings = context.getSharedPreferences(key, Context.MODE_PRIVATE)
        this.editor = settings?.edit()
        // gSet is read once here; setAddProp keeps it in what it writes.
        gSet = settings!!.getStringSet(settingsKey, HashSet())
    }

    companion object {
        fun init(context: Context):PersistantStorage {
            return PersistantStorage(context)
        }
    }

    fun setAddProp(value: String) {
        set!!.add(value)
        if(gSet != null){
            set!!.addAll(gSet!!)
        }
        // apply writes asynchronously but updates the in-memory preferences at once.
        editor!!.putStringSet(settingsKey, set)
        editor!!.apply()
    }

    fun setHasProp(value: String): Boolean {

        // Reads the stored set on each call, so a flag added by setAddProp is found straight away.
        return settings!!.getStringSet(settingsKey, HashSet())!!.contains(value)
    }

    fun getAccessToken(): String? {
        // A stored token "abc" comes back as "Bearer abc"; no stored token gives null.
        return settings?.getString(Application.ACCESS_TOKEN, null)?.let { "Bearer $it" }
    }
    fun setAccessToken(value: String?) {
        editor?.putString(Application.ACCESS_TOKEN, value)
        editor?.apply()
    }

    fun getRefreshToken(): String? {
        return settings?.getString(Application.REFRESH_TOKEN, null)
    }
    fun setRefreshToken(value: String?) {
        editor?.putString(Application.REFRESH_TOKEN, value)
        editor?.apply()
    }

    fun getAccessTokenExpirationTime(): Long? {
        // Gives 0 when nothing is stored, which TokenUtil.isExpired treats as expired.
        return settings?.getLong(Application.ACCESS_TOKEN_EXPIRATION_TIME, 0)
    }
    fun setAccessTokenExpirationTime(value: Long) {
        // Takes seconds and stores milliseconds: 1700000000 becomes 1700000000000, the unit
        // TokenUtil.isExpired compares against.
        editor?.putLong(Application.ACCESS_TOKEN_EXPIRATION_TIME, value*1000)
        editor?.apply()
    }

    fun getRefreshTokenExpirationTime(): Long? {
        return settings?.getLong(Application.REFRESH_TOKEN_EXPIRATION_TIME, 0)
    }
    fun setRefreshTokenExpirationTime(value: Long) {
        editor?.putLong(Application.REFRESH_TOKEN_EXPIRATION_TIME, value*1000)
        editor?.apply()
    }
    fun clearTokenData() {
        editor?.remove(Application.ACCESS_TOKEN)
        editor?.remove(Application.REFRESH_TOKEN)
        editor?.remove(Application.ACCESS_TOKEN_EXPIRATION_TIME)
        editor?.remove(Application.REFRESH_TOKEN_EXPIRATION_TIME)
        editor?.apply()
    }
}
