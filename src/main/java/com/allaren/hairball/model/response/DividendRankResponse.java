/*
 * Carries a dividend reply in two parts: the user's own figures in an InfoBean and the ranking
 * rows as a list of ListBean. Each part is set on its own and stays null when absent. The nested
 * beans are plain getter and setter holders with no derived values.
 */
package com.allaren.hairball.model.response;

import java.util.List;

/**
 * The user's dividend figures and the dividend ranking.
 */
public class DividendRankResponse {

    private InfoBean info;
    /**
     * Ranking rows, kept in the order given and stored by reference.
     */
    private List<ListBean> list;

    public InfoBean getInfo() {
        return info;
    }

    public void setInfo(InfoBean info) {
        this.info = info;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * The user's own dividend figures.
     */
    public static class InfoBean {

        /**
         * All six amounts are floats that default to 0, and none is computed from another in this
         * class. A caller that needs a sum or difference must work it out itself. A float keeps
         * about seven significant digits: between 524288 and 1048576 the step between values is
         * 0.0625, which is larger than one cent.
         */
        private float exchangeableAward;
        private float unchangeableAward;
        private float changedAward;
        private float balance;
        private float alreadyCashMoney;
        private float exchangeableMoney;

        public float getExchangeableAward() {
            return exchangeableAward;
        }

        public void setExchangeableAward(float exchangeableAward) {
            this.exchangeableAward = exchangeableAward;
        }

        public float getUnchangeableAward() {
            return unchangeableAward;
        }

        public void setUnchangeableAward(float unchangeableAward) {
            this.unchangeableAward = unchangeableAward;
        }

        public float getChangedAward() {
            return changedAward;
        }

        public void setChangedAward(float changedAward) {
            this.changedAward = changedAward;
        }

        public float getBalance() {
            return balance;
        }

        public void setBalance(float balance) {
            this.balance = balance;
        }

        public float getAlreadyCashMoney() {
            return alreadyCashMoney;
        }

        public void setAlreadyCashMoney(float alreadyCashMoney) {
            this.alreadyCashMoney = alreadyCashMoney;
        }

        public float getExchangeableMoney() {
            return exchangeableMoney;
        }

        public void setExchangeableMoney(float exchangeableMoney) {
            this.exchangeableMoney = exchangeableMoney;
        }

    }

    /**
     * One ranking row.
     */
    public static class ListBean {

        /**
         * The nickname and avatar URL are raw strings; nothing here checks or resolves them.
         */
        private String nickName;
        private String headUrl;
        /**
         * A float like the InfoBean amounts, and 0 when never set.
         */
        private float money;

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getHeadUrl() {
            return headUrl;
        }

        public void setHeadUrl(String headUrl) {
            this.headUrl = headUrl;
        }

        public float getMoney() {
            return money;
        }

        public void setMoney(float money) {
            this.money = money;
        }

    }

}
