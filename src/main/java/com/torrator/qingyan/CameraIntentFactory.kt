/*
 * Builds the launch Intent for CustomCameraActivity, with one builder per capture flavour.
 * createIntent reads the shared, process-wide captureMode and delegates to a single builder, so
 * callers must set captureMode before calling it, and the value persists for later calls. Every
 * builder puts the agent id, pds, edu_source (null becomes ""), the permission description, a
 * param_fun_enable integer and a param_init_mode produced by CameraModeCodec.encode. The builders
 * differ only in that integer, the initial CameraMode and a few OCR and scan flags.
 */
package com.torrator.qingyan

import android.content.Context
import android.content.Intent
import app.chat.state.CameraMode
import app.chat.state.CameraModeCodec

/**
 * 创建相机 Intent 的工厂类。
 */
object CameraIntentFactory {

    /**
     * Mutable global selector read by createIntent; a string matching no known case behaves
     * exactly like "mode_full".
     */
    var captureMode = "mode_full"

    /**
     * 根据 captureMode 创建对应的 Intent。
     */
    fun createIntent(
        context: Context,
        agentId: String,
        pds: String,
        eduSource: String?,
        scanType: String?,
        scanResultType: String?,
        albumPermissionDesc: String,
        cameraMode: CameraMode,
    ): Intent {
        // Example: with captureMode "mode_question_multi", the result comes from
        // createQuestionIntent with STotMode, and the cameraMode, scanType and scanResultType
        // arguments are ignored. Only the scan path uses the caller's cameraMode.
        return when (captureMode) {
            "mode_purity" -> createPurityIntent(context, agentId, pds, eduSource, albumPermissionDesc)
            "mode_ocr_text" -> createOcrTextIntent(context, agentId, pds, eduSource, scanType, albumPermissionDesc)
            "mode_one_question" -> createOneQuestionIntent(context, agentId, pds, eduSource, albumPermissionDesc)
            "mode_judgement" -> createJudgementIntent(context, agentId, pds, eduSource, albumPermissionDesc)
            "mode_question" -> createQuestionIntent(context, agentId, pds, eduSource, albumPermissionDesc, CameraMode.SglMode)
            "mode_question_multi" -> createQuestionIntent(context, agentId, pds, eduSource, albumPermissionDesc, CameraMode.STotMode)
            "mode_full" -> createScanIntent(context, agentId, pds, eduSource, scanType, scanResultType, albumPermissionDesc, cameraMode)
            else -> createScanIntent(context, agentId, pds, eduSource, scanType, scanResultType, albumPermissionDesc, cameraMode)
        }
    }

    /**
     * Scan 模式（默认）
     */
    fun createScanIntent(
        context: Context,
        agentId: String,
        pds: String,
        eduSource: String?,
        scanType: String?,
        scanResultType: String?,
        albumPermissionDesc: String,
        targetCameraMode: CameraMode,
    ): Intent {
        // The only builder that forwards scanResultType and a caller-chosen init mode;
        // param_fun_enable is 0.
        return Intent(context, CustomCameraActivity::class.java).apply {
            putExtra("param_agent_id", agentId)
            putExtra("param_pds", pds)
            putExtra("edu_source", eduSource ?: "")
            // scanType and scanResultType go in as nullable strings, so the receiver may read null
            // here, unlike edu_source.
            putExtra("scanType", scanType)
            putExtra("scanResultType", scanResultType)
            putExtra("permission_details", albumPermissionDesc)
            putExtra("param_fun_enable", 0)
            putExtra("param_init_mode", CameraModeCodec.encode(targetCameraMode))
        }
    }

    /**
     * OCR + Text 模式
     */
    fun createOcrTextIntent(
        context: Context,
        agentId: String,
        pds: String,
        eduSource: String?,
        scanType: String?,
        albumPermissionDesc: String,
    ): Intent {
        // param_fun_enable is 1, the init mode is fixed to FullMode, and the OCR flag is set true
        // under two keys, param_need_ocr_question and need_ocr_question.
        return Intent(context, CustomCameraActivity::class.java).apply {
            putExtra("param_agent_id", agentId)
            putExtra("param_pds", pds)
            putExtra("edu_source", eduSource ?: "")
            putExtra("param_fun_enable", 1)
            putExtra("permission_details", albumPermissionDesc)
            putExtra("scanType", scanType)
            putExtra("param_need_ocr_question", true)
            putExtra("param_common_could_revert_camera", false)
            putExtra("need_ocr_question", true)
            putExtra("param_init_mode", CameraModeCodec.encode(CameraMode.FullMode))
        }
    }

    /**
     * Judgement 模式
     */
    fun createJudgementIntent(
        context: Context,
        agentId: String,
        pds: String,
        eduSource: String?,
        albumPermissionDesc: String,
    ): Intent {
        // param_fun_enable is 4 with PzyMode, and no scan or OCR extras are added.
        return Intent(context, CustomCameraActivity::class.java).apply {
            putExtra("param_agent_id", agentId)
            putExtra("param_pds", pds)
            putExtra("edu_source", eduSource ?: "")
            putExtra("permission_details", albumPermissionDesc)
            putExtra("param_fun_enable", 4)
            putExtra("param_init_mode", CameraModeCodec.encode(CameraMode.PzyMode))
        }
    }

    /**
     * One Question 模式
     */
    fun createOneQuestionIntent(
        context: Context,
        agentId: String,
        pds: String,
        eduSource: String?,
        albumPermissionDesc: String,
    ): Intent {
        // Uses the same SglMode as "mode_question" but sets param_fun_enable to 3 instead of 2, so
        // the two are told apart only by that integer.
        return Intent(context, CustomCameraActivity::class.java).apply {
            putExtra("param_agent_id", agentId)
            putExtra("param_pds", pds)
            putExtra("edu_source", eduSource ?: "")
            putExtra("permission_details", albumPermissionDesc)
            putExtra("param_fun_enable", 3)
            putExtra("param_init_mode", CameraModeCodec.encode(CameraMode.SglMode))
        }
    }

    /**
     * Purity 模式 (param_need_ocr_question 为 false)
     */
    fun createPurityIntent(
        context: Context,
        agentId: String,
        pds: String,
        eduSource: String?,
        albumPermissionDesc: String,
    ): Intent {
        // Matches the OCR intent's param_fun_enable of 1 and FullMode, but sets
        // param_need_ocr_question false, omits need_ocr_question and does not pass scanType.
        return Intent(context, CustomCameraActivity::class.java).apply {
            putExtra("param_agent_id", agentId)
            putExtra("param_pds", pds)
            putExtra("edu_source", eduSource ?: "")
            putExtra("permission_details", albumPermissionDesc)
            putExtra("param_fun_enable", 1)
            putExtra("param_need_ocr_question", false)
            putExtra("param_common_could_revert_camera", false)
            putExtra("param_init_mode", CameraModeCodec.encode(CameraMode.FullMode))
        }
    }

    /**
     * Question 模式，按目标相机模式初始化
     */
    fun createQuestionIntent(
        context: Context,
        agentId: String,
        pds: String,
        eduSource: String?,
        albumPermissionDesc: String,
        targetCameraMode: CameraMode,
    ): Intent {
        // param_fun_enable is 2. createIntent passes SglMode for "mode_question" and STotMode for
        // "mode_question_multi".
        return Intent(context, CustomCameraActivity::class.java).apply {
            putExtra("param_agent_id", agentId)
            putExtra("param_pds", pds)
            putExtra("edu_source", eduSource ?: "")
            putExtra("permission_details", albumPermissionDesc)
            putExtra("param_fun_enable", 2)
            putExtra("param_init_mode", CameraModeCodec.encode(targetCameraMode))
        }
    }
}
