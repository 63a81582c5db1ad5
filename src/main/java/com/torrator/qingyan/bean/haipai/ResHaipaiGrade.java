package com.torrator.qingyan.bean.haipai;

import java.io.Serializable;

/**
 * The school grade the user chose for the HaiPai assistant; "default" or empty when none was chosen.
 */
public class ResHaipaiGrade implements Serializable {
    private String grade;

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }
}
