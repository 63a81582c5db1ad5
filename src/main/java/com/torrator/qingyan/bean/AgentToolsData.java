package com.torrator.qingyan.bean;

import java.util.List;

/**
 * The tools panel: the primary tool cards, the recently used assistants and the tool groups.
 */
public class AgentToolsData {
    private List<PrimaryBean> primary;
    private List<AssistantsBean> recent;
    private List<ToolkitsBean> toolkits;

    public List<PrimaryBean> getPrimary() {
        return primary;
    }

    public List<AssistantsBean> getRecent() {
        return recent;
    }

    public List<ToolkitsBean> getToolkits() {
        return toolkits;
    }

    /**
     * A tool card: its background image and the assistant it opens.
     */
    public static class PrimaryBean {
        private String background;
        private AssistantsBean assistant;

        public String getBackground() {
            return background;
        }

        public AssistantsBean getAssistant() {
            return assistant;
        }
    }

    /**
     * A titled group of tool cards.
     */
    public static class ToolkitsBean {
        private String label;
        private List<PrimaryBean> detail;

        public String getLabel() {
            return label;
        }

        public List<PrimaryBean> getDetail() {
            return detail;
        }
    }
}
