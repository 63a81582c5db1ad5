package com.torrator.qingyan.bean.agent

/**
 * Answer type of AMServer.getAgentPermissionStatus; no caller reads a field of it.
 */
class AgentPermissionData
