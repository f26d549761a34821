/*
 * Pairs a circle id with a message count that starts at 0; both setters return this so calls
 * chain, as in setId(3).setNum(2).
 */
package com.allaren.hairball.model.entity.circle;

/**
 * 圈子消息数量
 */
public class CircleUpdateBean {

    private int id;
    private int num =  0;

    public int getId() {
        return id;
    }

    public int getNum() {
        return num;
    }


    public CircleUpdateBean setId(int id) {
        this.id = id;
        return this;
    }

    public CircleUpdateBean setNum(int num) {
        this.num = num;
        return this;
    }
}
