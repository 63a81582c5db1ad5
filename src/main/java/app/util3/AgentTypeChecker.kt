/*
 * Decides agent kinds by exact comparison with three fixed ids, plus AgentIdChecker for special
 * agents; the many aliases funnel into those four checks. isSystemAgent ORs the four.
 * isNormalAgent and isCustomAgent both mean a non-empty id outside that set, while isAgentType
 * leaves out only the main assistant. isModelId is the one check that judges by shape, using a
 * 24-character lowercase hex pattern. Example: CLAW_AGENT_ID is a system agent, so isNormalAgent
 * is false for it, yet isAgentType gives true.
 */
package app.util3

import android.text.TextUtils

/**
 * Tells agents apart by their assistant id. The ids the app's own code names are checked here: the
 * main assistant, the Claw agent, the drawing/video agent and the special agent
 * (AgentIdChecker). The other kinds name ids the code never gives; for them every id counts as an
 * ordinary agent (false).
 */
object AgentTypeChecker {
    /**
     * The ids are compared with ==, which on Kotlin Strings is equals, so the match is exact and
     * case-sensitive.
     */
    const val MAIN_ASSISTANT_ID = "65940acff94777010aa6b796"
    const val CLAW_AGENT_ID = "69a8eb8b07d52ba3d6ba0baf"
    const val DRAW_AGENT_ID = "668d03b2e99d661ed3c32516"

    /**
     * Matches exactly 24 lowercase hex characters; matches() needs the whole string to fit, so
     * uppercase or longer ids do not match.
     */
    private val AGENT_ID = Regex("[0-9a-f]{24}")

    @JvmStatic fun isMainAssistant(agentId: String?): Boolean = MAIN_ASSISTANT_ID == agentId
    /**
     * isAssistant, isAssistantId, isAssistantType and isDefaultAssistant are aliases: each is true
     * only for MAIN_ASSISTANT_ID.
     */
    @JvmStatic fun isAssistant(agentId: String?): Boolean = isMainAssistant(agentId)
    @JvmStatic fun isAssistantId(agentId: String?): Boolean = isMainAssistant(agentId)
    @JvmStatic fun isAssistantType(agentId: String?): Boolean = isMainAssistant(agentId)
    @JvmStatic fun isDefaultAssistant(agentId: String?): Boolean = isMainAssistant(agentId)
    /**
     * Needs a non-empty id that is not one of the system agents; isCustomAgent below gives the
     * same answer for every id.
     */
    @JvmStatic fun isNormalAgent(agentId: String?): Boolean = isValid(agentId) && !isSystemAgent(agentId)
    @JvmStatic fun isClawAgent(agentId: String?): Boolean = CLAW_AGENT_ID == agentId
    @JvmStatic fun isQingYingAgent(agentId: String?): Boolean = DRAW_AGENT_ID == agentId
    /**
     * Checks the same id as isQingYingAgent, so the two always agree.
     */
    @JvmStatic fun isVideoAgent(agentId: String?): Boolean = DRAW_AGENT_ID == agentId
    /**
     * The null guard keeps a null id from reaching AgentIdChecker, so null is never special.
     */
    @JvmStatic fun isSpecialAgent(agentId: String?): Boolean = agentId != null && AgentIdChecker.isSpecialAgent(agentId)
    @JvmStatic fun isSpecialType(agentId: String?): Boolean = isSpecialAgent(agentId)
    @JvmStatic fun isSpecialAssistant(agentId: String?): Boolean = isSpecialAgent(agentId)

    /** The agents the app itself names. */
    @JvmStatic fun isSystemAgent(agentId: String?): Boolean =
        isMainAssistant(agentId) || isClawAgent(agentId) || isQingYingAgent(agentId) || isSpecialAgent(agentId)
    @JvmStatic fun isCustomAgent(agentId: String?): Boolean = isValid(agentId) && !isSystemAgent(agentId)
    /**
     * Unlike isNormalAgent, this excludes only the main assistant, so the Claw, draw and special
     * ids also count as agents here.
     */
    @JvmStatic fun isAgentType(agentId: String?): Boolean = isValid(agentId) && !isMainAssistant(agentId)

    @JvmStatic fun isValid(agentId: String?): Boolean = !TextUtils.isEmpty(agentId)
    /**
     * Null and "" are both invalid.
     */
    @JvmStatic fun isInvalidAgentId(agentId: String?): Boolean = !isValid(agentId)
    /** A model id (not an agent's 24-hex assistant id). */
    @JvmStatic fun isModelId(id: String?): Boolean = !TextUtils.isEmpty(id) && !AGENT_ID.matches(id!!)

    /**
     * Both ignore chatType and always return false.
     */
    @JvmStatic fun isAgentModelVisible(chatType: String?): Boolean = false
    @JvmStatic fun isFileEntryHidden(chatType: String?): Boolean = false

    /**
     * These ignore the id, so a caller that branches on any of them takes the false branch even
     * for MAIN_ASSISTANT_ID.
     */
    @JvmStatic fun isAgentOne(agentId: String?): Boolean = false
    @JvmStatic fun isAgentTwo(agentId: String?): Boolean = false
    @JvmStatic fun isAgentThree(agentId: String?): Boolean = false
    @JvmStatic fun isAgentFour(agentId: String?): Boolean = false
    @JvmStatic fun isAiAgent(agentId: String?): Boolean = false
    @JvmStatic fun isAiTeacher(agentId: String?): Boolean = false
    @JvmStatic fun isAudioAgent(agentId: String?): Boolean = false
    @JvmStatic fun isBotAgent(agentId: String?): Boolean = false
    @JvmStatic fun isChemistryAgent(agentId: String?): Boolean = false
    @JvmStatic fun isCreatorAgent(agentId: String?): Boolean = false
    @JvmStatic fun isDreamAgent(agentId: String?): Boolean = false
    @JvmStatic fun isEducationAgent(agentId: String?): Boolean = false
    @JvmStatic fun isFaceAgent(agentId: String?): Boolean = false
    @JvmStatic fun isFileAgent(agentId: String?): Boolean = false
    @JvmStatic fun isHaiPaiAgent(agentId: String?): Boolean = false
    @JvmStatic fun isJuniorThreeAgent(agentId: String?): Boolean = false
    @JvmStatic fun isJuniorTwoAgent(agentId: String?): Boolean = false
    @JvmStatic fun isK12Agent(agentId: String?): Boolean = false
    @JvmStatic fun isLLJAgent(agentId: String?): Boolean = false
    @JvmStatic fun isLightModeAgent(agentId: String?): Boolean = false
    @JvmStatic fun isLljAgent(agentId: String?): Boolean = false
    @JvmStatic fun isMathAgent(agentId: String?): Boolean = false
    @JvmStatic fun isNoToolbarAgent(agentId: String?): Boolean = false
    @JvmStatic fun isNoToolbarMode(agentId: String?): Boolean = false
    @JvmStatic fun isPhotoAgent(agentId: String?): Boolean = false
    @JvmStatic fun isPhotoQuestionAgent(agentId: String?): Boolean = false
    @JvmStatic fun isPhysicsAgent(agentId: String?): Boolean = false
    @JvmStatic fun isPptAgent(agentId: String?): Boolean = false
    @JvmStatic fun isPureMode(agentId: String?): Boolean = false
    @JvmStatic fun isPureScanMode(agentId: String?): Boolean = false
    @JvmStatic fun isSpecialTtsAgent(agentId: String?): Boolean = false
    @JvmStatic fun isStudyBuddyAgent(agentId: String?): Boolean = false
    @JvmStatic fun isTimbreAgent(agentId: String?): Boolean = false
    @JvmStatic fun isTitleMenuAgent(agentId: String?): Boolean = false
    @JvmStatic fun isToolCenterAgent(agentId: String?): Boolean = false
    @JvmStatic fun isVoiceCallAgent(agentId: String?): Boolean = false
    @JvmStatic fun isVoiceTeach(agentId: String?): Boolean = false
    @JvmStatic fun isWebAgent(agentId: String?): Boolean = false
    @JvmStatic fun mustGetQuestion(agentId: String?): Boolean = false
    @JvmStatic fun hasAgentTask(agentId: String?): Boolean = false
    @JvmStatic fun alwaysShowsBottomView(agentId: String?): Boolean = false
    @JvmStatic fun hidesBottomViewOnHome(agentId: String?): Boolean = false
}
