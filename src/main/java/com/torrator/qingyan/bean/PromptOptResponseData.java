package com.torrator.qingyan.bean;

/**
 * Answer of the prompt optimisation call: the optimised prompt and its index, and the id that goes
 * with the next question.
 */
public class PromptOptResponseData {
    private String optimization_id;
    private String prompt;
    private int param_idx;

    public String getOptimization_id() {
        return optimization_id;
    }

    public String getPrompt() {
        return prompt;
    }

    public int getParam_idx() {
        return param_idx;
    }
}
