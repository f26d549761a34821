/*
 * Holds the fee for creating a circle and an integer code, with plain getters and setters that do
 * no checking.
 */
package com.allaren.hairball.model.entity.circle;

/**
 * 创建圈子的权限
 */
public class CircleCreateCompetenceBean {

    private float award;    // 费用
    private int code;

    public float getAward() {
        return award;
    }

    public int getCode() {
        return code;
    }

    public void setAward(float award) {
        this.award = award;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
