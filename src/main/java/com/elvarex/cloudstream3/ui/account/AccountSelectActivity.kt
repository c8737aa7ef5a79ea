package com.elvarex.cloudstream3.ui.account

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.PluginPopupGuard
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.WaveAds
import com.elvarex.cloudstream3.WaveUpdater
import com.elvarex.cloudstream3.databinding.FragmentHomeBinding
import com.elvarex.cloudstream3.ui.home.HomeViewModel
import com.elvarex.cloudstream3.ui.home.HomeViewModel.HomeState
import com.elvarex.cloudstream3.utils.DataStoreHelper

/** The main screen that the ad-lock gate opens: the home page of the current provider. */
class AccountSelectActivity : AppCompatActivity() {
    private lateinit var binding: FragmentHomeBinding
    private val viewModel: HomeViewModel by viewModels()
    private val rows = RowAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FragmentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.homeMasterRecycler.layoutManager = LinearLayoutManager(this)
        binding.homeMasterRecycler.adapter = rows
        binding.homeChangeApi.setOnClickListener { chooseProvider() }
        binding.homeReloadConnectionerror.setOnClickListener { viewModel.load(this) }
        viewModel.state.observe(this, ::show)
        viewModel.load(this)
        WaveAds.warmUp(this)
    }

    override fun onResume() {
        super.onResume()
        WaveUpdater.check(this)
    }

    override fun getSystemService(name: String): Any? = super.getSystemService(name).also {
        if (name == Context.WINDOW_SERVICE) PluginPopupGuard.onWindowServiceRequested(this)
    }

    private fun show(state: HomeState) {
        binding.homeLoadingError.isVisible = state !is HomeState.Loaded
        binding.homeReloadConnectionerror.isVisible = state is HomeState.Failed
        when (state) {
            is HomeState.NoProvider -> {
                binding.resultErrorText.setText(R.string.home_no_provider)
                rows.rows = emptyList()
            }
            is HomeState.Failed -> binding.resultErrorText.text = getString(R.string.home_load_failed, state.apiName)
            is HomeState.Loaded -> {
                binding.homeChangeApi.text = state.apiName
                rows.rows = state.rows
            }
        }
    }

    private fun chooseProvider() {
        val names = APIHolder.apis.map { it.name }.toTypedArray()
        AlertDialog.Builder(this, R.style.AlertDialogCustom)
            .setTitle(R.string.home_choose_provider)
            .setItems(names) { _, which ->
                DataStoreHelper.setCurrentHomePage(names[which])
                viewModel.load(this)
            }
            .show()
    }

    private class RowAdapter : RecyclerView.Adapter<RowAdapter.Holder>() {
        var rows: List<HomeViewModel.ExpandableHomepageList> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        class Holder(root: View, val title: TextView, val items: TextView) : RecyclerView.ViewHolder(root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val ctx = parent.context
            val title = TextView(ctx).apply { textSize = 18f; setTypeface(typeface, Typeface.BOLD) }
            val items = TextView(ctx)
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 16, 32, 16)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(title)
                addView(items)
            }
            return Holder(root, title, items)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position].list
            holder.title.text = row.name
            holder.items.text = row.list.joinToString("  •  ") { it.name }
        }

        override fun getItemCount() = rows.size
    }
}
