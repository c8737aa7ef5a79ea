package com.elvarex.cloudstream3.ui.home

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.AdultFilter
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.RemoteConfig
import com.elvarex.cloudstream3.WaveReport
import com.elvarex.cloudstream3.utils.DataStoreHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the home page of the current provider: its disk-cached rows first, then the page itself. */
class HomeViewModel : ViewModel() {
    data class ExpandableHomepageList(var list: HomePageList, var currentPage: Int, var hasNext: Boolean)

    sealed class HomeState {
        object NoProvider : HomeState()
        data class Loaded(val apiName: String, val rows: List<ExpandableHomepageList>, val fromCache: Boolean) : HomeState()
        data class Failed(val apiName: String, val message: String) : HomeState()
    }

    val state = MutableLiveData<HomeState>()

    /** The chosen home page, else the first preferred source, else the config's default provider, else any. */
    fun currentApi(ctx: Context): MainAPI? =
        APIHolder.getApiFromNameNull(DataStoreHelper.getCurrentHomePage())
            ?: APIHolder.preferredApis.firstOrNull()
            ?: APIHolder.getApiFromNameNull(RemoteConfig.current(ctx).extensions.defaultProvider)
            ?: APIHolder.apis.firstOrNull()

    fun load(context: Context) {
        val ctx = context.applicationContext
        val api = currentApi(ctx)
        if (api == null) {
            state.value = HomeState.NoProvider
            return
        }
        HomeDiskCache.read(ctx, api)?.let { cached ->
            state.value = HomeState.Loaded(api.name, cached.map { (row, next) -> ExpandableHomepageList(row, 1, next) }, true)
        }
        viewModelScope.launch {
            val page = try {
                withContext(Dispatchers.IO) { api.getMainPage(1) } ?: throw IllegalStateException("no home page")
            } catch (e: Exception) {
                WaveReport.providerFailed(ctx, api.name, WaveReport.Kind.HOME)
                state.value = HomeState.Failed(api.name, e.message ?: e.javaClass.simpleName)
                return@launch
            }
            val filtered = AdultFilter.filter(page) ?: page
            withContext(Dispatchers.IO) { HomeDiskCache.write(ctx, api, listOf(filtered)) }
            val rows = filtered.items.map { ExpandableHomepageList(it, 1, filtered.hasNext) }
            state.value = HomeState.Loaded(api.name, rows, false)
            DetailPrefetch.prefetchHome(ctx, rows)
        }
    }
}
