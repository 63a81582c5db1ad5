/*
 * Holds the available-model list and resolves which model and reasoning effort to use. The list is
 * parsed from JSON in AppConfig on first read and cached in two volatile fields.
 * refreshAvailableModels fetches a new list, persists it, swaps the cache and then reconciles the
 * saved choice against it. A valid user-saved choice wins, then the membership-tier default, then
 * the first selectable model, and the effort falls back to the model's first one.
 */
package app.chat.state

import app.logging.Logger
import app.util3.AppConfig
import app.util3.JsonUtils
import com.torrator.qingyan.bean.model.AvailableModelsData
import com.torrator.qingyan.bean.model.ModelItem
import com.torrator.qingyan.bean.model.ReasoningEffort
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.getAvailableModels

object ModelConfigManager {
  /**
   * Stays null after a first read when the cached JSON is empty or fails to parse, and is not
   * parsed again until a refresh succeeds.
   */
  @Volatile private var availableModels: AvailableModelsData? = null
  /**
   * Written after availableModels, so a reader that sees true without locking also sees the parsed
   * value.
   */
  @Volatile private var modelsLoaded = false

  /**
   * Getters turn null fields into empty strings, so a selection without an effort reports an empty
   * effortValue.
   */
  data class Selection(val model: ModelItem, val effort: ReasoningEffort?) {
    val modelId: String get() = model.selected_model.orEmpty()
    val modelName: String get() = model.display_name.orEmpty()
    val effortValue: String get() = effort?.effort.orEmpty()
    val effortDisplayName: String get() = effort?.display_name.orEmpty()
  }

  /**
   * The unlocked read skips the lock once loaded, and the second check inside the lock keeps
   * concurrent first calls from parsing twice.
   */
  fun getCachedAvailableModels(): AvailableModelsData? {
    if (modelsLoaded) return availableModels
    synchronized(this) {
      if (!modelsLoaded) {
        val json = AppConfig.getInstance().availableModelsJson
        availableModels =
          if (android.text.TextUtils.isEmpty(json)) {
            null
          } else {
            try {
              JsonUtils.fromJson(json, AvailableModelsData::class.java)
            } catch (e: Exception) {
              Logger.error("ModelConfigManager", "parse cached model config failed", e)
              null
            }
          }
        modelsLoaded = true
      }
      return availableModels
    }
  }

  fun getSelectableModels(): List<ModelItem> {
    val data = getCachedAvailableModels() ?: return emptyList()
    // Models whose selected_model is null or empty are dropped, and a null models list gives an
    // empty result.
    return data.models?.filter { !android.text.TextUtils.isEmpty(it.selected_model) }
      ?: emptyList()
  }

  /**
   * Returns null when there is no cache or no default block. Example: logged in, memberStatus 2
   * and memberLevel "vip" gives def.vip.
   */
  fun getDefaultModelId(): String? {
    val data = getCachedAvailableModels() ?: return null
    val def = data.default ?: return null
    val config = AppConfig.getInstance()
    // Order matters. Guests are handled first, and any memberStatus other than 2 counts as non-VIP.
    // Only status 2 is split by memberLevel into svip and vip.
    return when {
      !config.isLoggedIn() -> def.guest
      config.memberStatus != 2 -> def.non_vip
      android.text.TextUtils.equals("svip", config.memberLevel) -> def.svip
      else -> def.vip
    }
  }

  /**
   * 当前选中的 (模型, 思考程度) 组合。
   * 优先级：用户已保存选择（有效）> 默认模型 + 其首个思考程度。
   */
  fun getCurrentSelection(): Selection? = resolveSelection()

  /**
   * An unknown modelId is ignored without saving. A null or unoffered effortValue falls back to
   * the first effort, so "medium" against [low, high] saves low, and a model with no efforts saves
   * an empty string.
   */
  fun selectModel(modelId: String, effortValue: String?) {
    val models = getSelectableModels()
    val model = models.firstOrNull { it.selected_model == modelId } ?: return
    val efforts = model.reasoning_efforts.orEmpty()
    val effort =
      if (effortValue != null) {
        efforts.firstOrNull { it.effort.orEmpty() == effortValue } ?: efforts.firstOrNull()
      } else {
        efforts.firstOrNull()
      }
    val config = AppConfig.getInstance()
    config.saveSelection(
      modelId,
      effort?.effort.orEmpty(),
      true /* mark as user selected */,
    )
    Logger.debug(
      "ModelConfigManager",
      "select model=$modelId effort=${effort?.effort}",
    )
  }

  /**
   * Looks up default.agent rather than the tier defaults, and returns null when that id is not
   * selectable instead of falling back to the first model.
   */
  fun findDefaultSelection(): Selection? {
    val models = getSelectableModels()
    if (models.isEmpty()) return null
    val defaultAgentId = getCachedAvailableModels()?.default?.agent
    val model =
      models.firstOrNull { it.selected_model == defaultAgentId } ?: return null
    return Selection(model, model.reasoning_efforts.orEmpty().firstOrNull())
  }

  @JvmStatic
  fun getSelectedModelName(): String? = getCurrentSelection()?.modelName

  /**
   * 解析当前应展示/使用的模型选择。
   *
   * - 用户已手动选择 → 使用所选模型 + 所选思考程度
   * - 否则 → 取按会员等级对应的默认模型（找不到时取首个模型）+ 首个思考程度
   */
  fun resolveSelection(): Selection? {
    val models = getSelectableModels()
    if (models.isEmpty()) return null
    val config = AppConfig.getInstance()
    val savedId = config.selectedModel
    val savedEffort = config.selectedEffort
    // 用户已手动选择 → 以所选为准
    val saved =
      if (config.isUserSelected()) {
        models.firstOrNull { it.selected_model == savedId }
      } else {
        null
      }
    if (saved != null) {
      val efforts = saved.reasoning_efforts.orEmpty()
      val effort =
        efforts.firstOrNull { (it.effort ?: "") == savedEffort } ?: efforts.firstOrNull()
      return Selection(saved, effort)
    }
    // 未指定（或所选模型已下线）→ 默认模型 + 首个思考程度
    val target = getDefaultModelId()
    // first() cannot throw because the empty case returned earlier, and a null or unlisted target
    // also lands here.
    val model = models.firstOrNull { it.selected_model == target } ?: models.first()
    return Selection(model, model.reasoning_efforts.orEmpty().firstOrNull())
  }

  /**
   * 拉取可用模型列表。成功后持久化并校正已保存的选择。
   * 无论成功失败都会调用 [onDone]。
   */
  @JvmStatic
  fun refreshAvailableModels(onDone: Runnable?) {
    getAvailableModels()
      .enqueue(
        object : AMRetrofitCallback<AvailableModelsData>() {
          override fun success(o: AvailableModelsData?) {
            onModelsLoaded(o as? AvailableModelsData)
          }

          // Failure leaves the cache, the persisted JSON and the saved selection as they were.
          override fun failed(code: Int, message: String?) {

            Logger.warn("ModelConfigManager", "available_models failed: $code $message")
            onDone?.run()
          }

          private fun onModelsLoaded(data: AvailableModelsData?) {
            val models = data?.models.orEmpty()
            if (data == null || models.isEmpty()) {
              // 服务失败/models 为空：保留本地旧模型列表，不覆盖本地缓存
              Logger.info("ModelConfigManager", "available_models empty, keep local cache")
              onDone?.run()
              return
            }
            try {
              // A persist failure is only logged and the cache below is still replaced, so this
              // process uses the new list while a cold start reads the older JSON.
              AppConfig.getInstance().setAvailableModelsJson(JsonUtils.toJson(data))
            } catch (e: Exception) {
              Logger.error("ModelConfigManager", "persist model config failed", e)
            }
            // Locks the same monitor as getCachedAvailableModels, so a first-read parse already
            // running finishes before this overwrite, and a later one sees modelsLoaded and skips.
            synchronized(this@ModelConfigManager) {
              availableModels = data
              modelsLoaded = true
            }
            // Runs after the swap so resolveSelection sees the new list.
            reconcileSelection()
            Logger.info(
              "ModelConfigManager",
              "available_models refreshed, count=${models.size}",
            )
            onDone?.run()
          }
        },
      )
  }

  /**
   * 当已保存的 (模型, 思考程度) 在最新 models 中已不存在时，将用户选择重置为默认模型 + 其首个思考程度，
   * 避免继续使用下线/不可用的选择。
   */
  private fun reconcileSelection() {
    val resolved = resolveSelection() ?: return
    val config = AppConfig.getInstance()
    val savedId = config.selectedModel
    val savedEffort = config.selectedEffort
    // Writing back is skipped only when a selection is already saved and both its id and effort
    // match the resolved pair.
    if (
      config.isSelectionSaved() && savedId == resolved.modelId && savedEffort == resolved.effortValue
    ) {
      return // 已保存且有效，无需写回
    }
    // 保留"是否用户选择"标记（静默修正不改变选择来源）
    val wasUserSelected = config.isUserSelected() && savedId == resolved.modelId
    config.saveSelection(resolved.modelId, resolved.effortValue, wasUserSelected)
    Logger.info(
      "ModelConfigManager",
      "selection reconciled: $savedId/$savedEffort -> ${resolved.modelId}/${resolved.effortValue}",
    )
  }
}
