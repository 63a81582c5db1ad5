/*
 * Shows captured pages as a horizontal strip whose items can be opened, deleted or reordered by
 * long-press drag. multiPartMode picks which of two ViewModel lists is the source: the uri list or
 * the preview state. Every edit writes a changed copy back to the ViewModel, and the collectors
 * started in bind submit the new list to the adapter, so nothing updates the adapter directly.
 * movePending ties drag moves to this round trip: it is set when a move is written and cleared
 * when the adapter commits the next list.
 */
package com.torrator.qingyan.ui

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.camera.CustomCameraViewModel
import app.camera.gallery.CameraCaptureListAdapter
import app.camera.gallery.PicData
import app.camera.gallery.PicDiffCallback
import app.belvonor.CameraReporter
import app.chat.state.CameraMode
import app.chat.state.CameraModeCodec
import app.databinding.CapturedListBinding
import decoration.SpacingItemDecoration
import app.logging.Logger
import app.util3.throttleClicks
import com.torrator.qingyan.QuestionPreviewActivity
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CapturedListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding: CapturedListBinding
    private var viewModel: CustomCameraViewModel? = null
    private var hideCallback: (() -> Unit)? = null
    /**
     * True from the moment swapItems writes a reordered list until the adapter's submitList commit
     * callback runs; while it is true, onMove refuses further moves.
     */
    private var movePending = false
    /**
     * Read on every collector emission and every edit, so it decides which list is shown and
     * changed. Changing it does not resubmit anything until the matching flow emits again.
     */
    var multiPartMode = false // 默认单部分模式

    init {
        orientation = VERTICAL
        binding = CapturedListBinding.inflate(LayoutInflater.from(context), this)
    }

    private val adapter = CameraCaptureListAdapter(
        diffCallback = PicDiffCallback(),
        onItemClick = { list, position ->
            val mode = viewModel?.lastModeFlow?.value?.mode ?: CameraMode.ExMode
            CameraReporter.reportPreviewClick(mode)

            val urls = list.map {
                // Prefers the local uri, then the remote url. An item with neither is sent as an
                // empty string, so indexes in urls still line up with position.
                it.uri?.toString() ?: it.url ?: ""
            }
            QuestionPreviewActivity.start(context, urls, position, CameraModeCodec.encode(mode))

        }, onItemDelete = {
            // position 对应的是当前缩略尺寸中的 index
            val mode = viewModel?.lastModeFlow?.value?.mode ?: CameraMode.ExMode
            CameraReporter.reportPreviewDelete(mode)
            if (multiPartMode) {
                // Multi-part mode edits uriList and writes it back through setUriList. The
                // adapter then refreshes from the uriList collector in bind, not here.
                val uris = viewModel?.uriList?.value?.toMutableList() ?: mutableListOf()
                // `it` is the adapter index of the deleted item. Removing that index from the copy
                // and setting the copy back makes the uriList collector submit the shorter list.
                uris.removeAt(it)
                // 更新 ViewModel
                viewModel?.setUriList(uris)
            } else {
                // Single-part mode edits previewState and writes it back through setPreviewUris. The
                // refresh comes from the previewState collector.
                val netBaseDataList = viewModel?.previewState?.value?.toMutableList() ?: mutableListOf()
                netBaseDataList.removeAt(it)
                // 更新 ViewModel
                viewModel?.setPreviewUris(netBaseDataList)
            }
        }
    )

    private val dragCallback = object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.START or ItemTouchHelper.END,
        0
    ) {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Positions come from the adapter's current list. The ViewModel list can be ahead of
            // it, which is why movePending gates the move.
            val fromPos = viewHolder.bindingAdapterPosition
            val toPos = target.bindingAdapterPosition
            Logger.debug("dyue", "onMove fromPos: $fromPos, toPos: $toPos")
            // A move is refused while an earlier one is still waiting for the adapter to catch up,
            // because the holders' positions would still reflect the old order.
            if (movePending || fromPos == RecyclerView.NO_POSITION ||
                toPos == RecyclerView.NO_POSITION || fromPos == toPos) return false
            // 更新 ViewModel 中的数据
            swapItems(fromPos, toPos)
            // swapItems leaves movePending false when either position falls outside the ViewModel
            // list, so false here means nothing moved and nothing is reported.
            if (!movePending) return false
            CameraReporter.reportPreviewChange()
            // Returning true tells ItemTouchHelper the move happened. The visible reorder itself
            // arrives when the flow resubmits the list.
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun clearView(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ) {
            Logger.debug("dyue","clearView pos: ${viewHolder.bindingAdapterPosition}")
            super.clearView(recyclerView, viewHolder)
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            Logger.debug("dyue","onSelectedChanged pos: ${viewHolder?.bindingAdapterPosition}, actionState: $actionState")
            super.onSelectedChanged(viewHolder, actionState)
        }
        override fun isItemViewSwipeEnabled(): Boolean = false
    }

    fun bind(
        owner: LifecycleOwner,
        viewModel: CustomCameraViewModel,
        hideCallback: () -> Unit
    ) {
        this.viewModel = viewModel
        this.hideCallback = hideCallback
        // Two coroutines collect for the owner's lifecycle. Each one drops emissions that belong
        // to the mode not currently selected.
        owner.lifecycleScope.launch {
            viewModel.uriList.collectLatest { urlList ->
                if (multiPartMode) {
                    val picList = urlList.map { url ->
                        PicData(url, null,null)
                    }
                    Logger.debug("dyue", "list: ${picList.joinToString(",")}")
                    // The commit callback runs once the diff has been applied, which lets onMove
                    // accept drags again.
                    adapter.submitList(picList) { movePending = false }
                }
            }
        }

        owner.lifecycleScope.launch {
            viewModel.previewState.collectLatest { netUrlList ->
                if (!multiPartMode) {
                    val picList = netUrlList.map { page ->
                        PicData(null, page.pageUrl, page.pageId)
                    }
                    adapter.submitList(picList) { movePending = false }
                }
            }
        }
    }

    private fun setupRecyclerView() {
        val recyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(
            recyclerView.context,
            RecyclerView.HORIZONTAL,
            false
        )
        recyclerView.adapter = adapter

        // Spacing between items: 20dp horizontal and 10dp vertical, converted with system display
        // metrics.
        val hSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, Resources.getSystem().displayMetrics).toInt()
        val vSpace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, Resources.getSystem().displayMetrics).toInt()
        recyclerView.addItemDecoration(
            SpacingItemDecoration(hSpace, vSpace)
        )
        // 注册拖拽
        val itemTouchHelper = ItemTouchHelper(dragCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // hideCallback is only set by bind, so clicks before bind do nothing.
        binding.topView.throttleClicks {
            hideCallback?.invoke()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // onFinishInflate runs only when this view is inflated from XML, so a view built in code
        // never gets its list, decoration or drag support set up.
        setupRecyclerView()
    }

    /**
     * Moves the item in the same list that the current mode's collector observes, so the adapter gets the
     * new order through the flow.
     */
    private fun swapItems(fromPos: Int, toPos: Int) {
        if(multiPartMode){
            // 更新 ViewModel
            val combinedList = viewModel?.uriList?.value?.toMutableList() ?: mutableListOf()
            // Out-of-range positions return before movePending is set, and onMove reads that as a
            // rejected move.
            if (fromPos !in combinedList.indices || toPos !in combinedList.indices) return
            // The item is moved rather than swapped: for [A, B, C] with fromPos 0 and toPos 2,
            // removeAt(0) leaves [B, C] and add(2, A) gives [B, C, A].
            combinedList.add(toPos, combinedList.removeAt(fromPos))
            movePending = true
            viewModel?.setUriList(combinedList)
        }else{
            val combinedList = viewModel?.previewState?.value?.toMutableList() ?: mutableListOf()
            if (fromPos !in combinedList.indices || toPos !in combinedList.indices) return
            combinedList.add(toPos, combinedList.removeAt(fromPos))
            movePending = true
            // 更新 ViewModel
            viewModel?.setPreviewUris(combinedList)
        }
    }

}
