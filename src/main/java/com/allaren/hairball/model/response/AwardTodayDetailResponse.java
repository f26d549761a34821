/*
 * Holds how one circle's award for one day was divided: an AwardDetail with the date string and
 * the todayAward and totalAward numbers, the circle's details, and a list of MemberAward, one per
 * member with name, head image, role and share. Nothing here computes or cross-checks these
 * values.
 */
package com.allaren.hairball.model.response;

import com.allaren.hairball.model.entity.circle.CircleBasicInformationBean;
import java.util.List;

/**
 * How one circle's award of one day was split among its members.
 */
public class AwardTodayDetailResponse {

    private AwardDetail awardDetail;
    private CircleBasicInformationBean groupDetail;
    private List<MemberAward> list;

    public AwardDetail getAwardDetail() {
        return awardDetail;
    }

    public void setAwardDetail(AwardDetail awardDetail) {
        this.awardDetail = awardDetail;
    }

    public CircleBasicInformationBean getGroupDetail() {
        return groupDetail;
    }

    public void setGroupDetail(CircleBasicInformationBean groupDetail) {
        this.groupDetail = groupDetail;
    }

    public List<MemberAward> getList() {
        return list;
    }

    public void setList(List<MemberAward> list) {
        this.list = list;
    }

    /**
     * The day and the circle's totals.
     */
    public static class AwardDetail {

        private String curDate;
        /**
         * todayAward and totalAward are ints, while each MemberAward award is a float. The totals
         * hold whole numbers only, while member shares can carry fractions, and nothing checks
         * that the shares add up to todayAward.
         */
        private int todayAward;
        private int totalAward;

        public String getCurDate() {
            return curDate;
        }

        public void setCurDate(String curDate) {
            this.curDate = curDate;
        }

        public int getTodayAward() {
            return todayAward;
        }

        public void setTodayAward(int todayAward) {
            this.todayAward = todayAward;
        }

        public int getTotalAward() {
            return totalAward;
        }

        public void setTotalAward(int totalAward) {
            this.totalAward = totalAward;
        }

    }

    /**
     * One member's share.
     */
    public static class MemberAward {

        private String nickName;
        private String headUrl;
        /**
         * An unchecked int, stored as given.
         */
        private int role;
        /**
         * A float, unlike the double awards of the other award responses, so it keeps only about
         * seven significant digits.
         */
        private float award;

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

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }

        public float getAward() {
            return award;
        }

        public void setAward(float award) {
            this.award = award;
        }

    }

}
