package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.AcraApplication
import com.elvarex.cloudstream3.WaveStreamApp

/** Named settings kept in the app's key store. */
object DataStoreHelper {
    private const val KEY_HOME_PAGE = "home_api_used"

    /** Name of the provider whose home page is shown, or null for none chosen. */
    @Suppress("DEPRECATION")
    fun getCurrentHomePage(): String? = AcraApplication.getKey(KEY_HOME_PAGE)

    fun setCurrentHomePage(name: String?) = WaveStreamApp.setKey(KEY_HOME_PAGE, name)
}
