package com.torrator.qingyan.bean;

import java.util.List;

/**
 * Experiment groups the user is in, for example "memory_common:exp:enable".
 */
public class ExperimentGroupData {
    public List<String> group_names;
}
