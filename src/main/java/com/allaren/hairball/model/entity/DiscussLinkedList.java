/*
 * Holds a comment thread as a LinkedList of DiscussBean rows plus three running counters: all
 * comments including folded ones, top-level comments, and rows currently in the list. Entries of
 * level 0 to 3 become rows. Deeper replies stay off the list in a chain that hangs from a level-3
 * row through myChildsForOneChild and myNext, and they count only toward the total. Server data
 * comes in through myTransformServerResponse or addTestAllElement, after which changeChildState,
 * myFindIndexByDiscussId and myInsertDiscuss splice chain members in and out as rows. The
 * overridden add, offer and remove methods keep the counters in step, while internalDepthAdd and
 * internalDepthRemove change only the displayed count; nothing is synchronized, so callers must
 * stay on one thread.
 */
package com.allaren.hairball.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.allaren.base.util.Dispatcher;
import com.allaren.hairball.model.response.ListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/** <p><b>Description:</b> 评论列表的封装 </p>
 */
public class DiscussLinkedList extends LinkedList<DiscussLinkedList.DiscussBean> {
    /** 作品下的所有评论总数量（包括一级、楼中楼） */
    private           int    mTotalNum;
    /** 作品下的全部一级评论数量 */
    private           int    mLevelFirstForSize;
    /** 当前展示的数量 */
    private           int    mDisplayNum;
    // --------- 下为接口原始数据元素 ------------
    /** 原始数据JSON */
    private           String mRawJsonStr;
    /** 原始数据中的数量 */
    private           int    mRawTotalNum;
    /** 原始数据中的一级数量 */
    private           int    mRawLevelOneForSize;

    /** 查找评论返回的对象 */
    public class FindBean {
        /**
         * -1 means no row matched; otherwise it is the index of the matching row, or of the
         * level-3 row whose folded chain holds the match.
         */
        int     position = -1;
        /**
         * True when the match was found inside a level-3 row's folded chain rather than as a row
         * itself.
         */
        boolean isFold;

    }

    /** 内部方法, 不用操作总数等数量 */
    private void incrementFirstLevelSize() {
        mLevelFirstForSize++;
    }

    /** 内部方法. */
    private void incrementDisplaySize() {
        mDisplayNum++;
    }

    /** 内部方法. */
    private void incrementTotalSize() {
        // The parsers also call this for each deep reply hung on a chain, which adds to the total
        // without adding a row or a display count.
        mTotalNum++;
    }

    // ===========================================================================================================================
    /**
     * <p><b>Description:</b> 单条评论, 同时保存折叠子评论的链表节点信息
     */
    public static class DiscussBean implements Parcelable {
        //-------------自定义属性----------
        private             int           discussType;
        //------------------------
        // 评论的层级
        private             int           level;
        private             String        nickName;
        private             String        parentUserId;
        private             String        headUrl;
        private             String        userId;
        private             String        parentId;
        private             String        parentNickName;
        private             int           unlikes;
        private             String        createTime;
        private             String        id;
        /**
         * Defaults to an empty string, but setText and the Parcel read can replace it with null.
         */
        private             String        text           = "";
        private             int           isOperation;
        private             int           likes;
        private             String        originalId;
        private             String        clickContentId;
        private             boolean       isClickableLike  = true;
        private             boolean       isClickableUnLike = true;
        private             long          createTimeUnix;
        private             MediaBean     mediaBean;
        private             boolean       isOutsider;
        private             boolean       parentIsOutsider;
        // ---基础评论写入新链表属性-----
        // --关联主楼id--
        private             String        topId;
        private             boolean       myIsHaveChild;
        private             int           myChildSize;
        /**
         * Head of the folded reply chain under a level-3 row; getChildCount, findIdAtLink and
         * changeChildState walk from here along myNext.
         */
        private             DiscussBean   myChildsForOneChild;
        /**
         * For a level-3 row, true while its chain members are inserted as rows right after it;
         * add(int, …) and remove(int) only count the chain into the total while this is false.
         */
        private             boolean       myState;
        /**
         * Next node in a reply chain; addAllElement and myInsertDiscuss also point a level-3 row's
         * own myNext at its first chain member, and myFindIndexByDiscussId walks from the row's
         * myNext.
         */
        private             DiscussBean   myNext;

        /**
         * Cached result of getObjectId; 0 means not yet computed.
         */
        private             long objectId;

        // ---基础评论写入新链表属性 end.-----

        // =======================================================
        public DiscussBean() {
        }

        public int getDiscussType() {
            return discussType;
        }

        public void setDiscussType(int discussType) {
            this.discussType = discussType;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getParentUserId() {
            return parentUserId;
        }

        public void setParentUserId(String parentUserId) {
            this.parentUserId = parentUserId;
        }

        public String getHeadUrl() {
            return headUrl;
        }

        public void setHeadUrl(String headUrl) {
            this.headUrl = headUrl;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getParentId() {
            return parentId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getParentNickName() {
            return parentNickName;
        }

        public void setParentNickName(String parentNickName) {
            this.parentNickName = parentNickName;
        }

        public int getUnlikes() {
            return unlikes;
        }

        public void setUnlikes(int unlikes) {
            this.unlikes = unlikes;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getIsOperation() {
            return isOperation;
        }

        public void setIsOperation(int isOperation) {
            this.isOperation = isOperation;
        }

        public int getLikes() {
            return likes;
        }

        public void setLikes(int likes) {
            this.likes = likes;
        }

        public String getOriginalId() {
            return originalId;
        }

        public void setOriginalId(String originalId) {
            this.originalId = originalId;
        }

        public String getClickContentId() {
            return clickContentId;
        }

        public void setClickContentId(String clickContentId) {
            this.clickContentId = clickContentId;
        }

        public boolean isClickableLike() {
            return isClickableLike;
        }

        public void setClickableLike(boolean clickableLike) {
            isClickableLike = clickableLike;
        }

        public boolean isClickableUnLike() {
            return isClickableUnLike;
        }

        public void setClickableUnLike(boolean clickableUnLike) {
            isClickableUnLike = clickableUnLike;
        }

        public long getCreateTimeUnix() {
            return createTimeUnix;
        }

        public void setCreateTimeUnix(long createTimeUnix) {
            this.createTimeUnix = createTimeUnix;
        }

        public MediaBean getMediaBean() {
            return mediaBean;
        }

        public void setMediaBean(MediaBean mediaBean) {
            this.mediaBean = mediaBean;
        }

        public boolean isOutsider() {
            return isOutsider;
        }

        public void setOutsider(boolean outsider) {
            isOutsider = outsider;
        }

        public boolean isParentIsOutsider() {
            return parentIsOutsider;
        }

        public void setParentIsOutsider(boolean parentIsOutsider) {
            this.parentIsOutsider = parentIsOutsider;
        }

        public String getTopId() {
            return topId;
        }

        public void setTopId(String topId) {
            this.topId = topId;
        }

        public boolean getMyIsHaveChild() {
            return myIsHaveChild;
        }

        public void setMyIsHaveChild(boolean myIsHaveChild) {
            this.myIsHaveChild = myIsHaveChild;
        }

        public int getMyChildSize() {
            return myChildSize;
        }

        public void setMyChildSize(int myChildSize) {
            this.myChildSize = myChildSize;
        }

        public DiscussBean getMyChildsForOneChild() {
            return myChildsForOneChild;
        }

        public void setMyChildForOneChild(DiscussBean myChildsForOneChild) {
            this.myChildsForOneChild = myChildsForOneChild;
        }

        public boolean getMyState() {
            return myState;
        }

        public void setMyState(boolean myState) {
            this.myState = myState;
        }

        public DiscussBean getMyNext() {
            return myNext;
        }

        public void setMyNext(DiscussBean myNext) {
            this.myNext = myNext;
        }

        // =========================================
        /** 由创建时间和各 id 的哈希值算出的对象标识, 结果为0时取 -1 */
        public long getObjectId() {
            // Computed once and then cached; the value is also written to the Parcel, so a
            // restored bean keeps it.
            if (objectId == 0) {
                // Sum of the creation time and the hash codes of id, userId and parentId, added
                // into a long; e.g. createTimeUnix 1000 with an id hashing to 7 and null userId
                // and parentId gives 1007.
                objectId = createTimeUnix + 0;
                if (id != null) {
                    objectId += id.hashCode();
                }
                if (userId != null) {
                    objectId += userId.hashCode();
                }
                if (parentId != null) {
                    objectId += parentId.hashCode();
                }

                // A sum of exactly 0 would look uncomputed and be recalculated on every call, so
                // it is stored as -1 instead.
                if (objectId == 0) {
                    objectId = -1;
                }
            }

            return objectId;
        }

        // ========== 重写 ==========

        @Override
        public boolean equals(Object obj) {
            // Equality rests on id alone, so beans with different content but the same id are
            // equal, as are two beans with null ids; indexOf in compareRemove and the list's
            // equals depend on this.
            return obj instanceof DiscussBean && TextUtils.equals(((DiscussBean) obj).getId(), this.id);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: hashes the id only, and 0 for a null id.
            return id != null ? id.hashCode() : 0;
        }

        // ========== Parcelable ==========

        protected DiscussBean(Parcel in) {
            // Fields must be read in exactly the order writeToParcel writes them, which is not
            // declaration order (discussType comes after mediaBean); a new field has to go in at
            // the same spot in both methods.
            level = in.readInt();
            nickName = in.readString();
            parentUserId = in.readString();
            headUrl = in.readString();
            userId = in.readString();
            parentId = in.readString();
            parentNickName = in.readString();
            unlikes = in.readInt();
            createTime = in.readString();
            id = in.readString();
            text = in.readString();
            isOperation = in.readInt();
            likes = in.readInt();
            originalId = in.readString();
            isClickableLike = in.readByte() != 0;
            isClickableUnLike = in.readByte() != 0;
            createTimeUnix = in.readLong();
            mediaBean = in.readParcelable(MediaBean.class.getClassLoader());
            discussType = in.readInt();
            clickContentId = in.readString();
            topId = in.readString();
            isOutsider = in.readByte() != 0;
            parentIsOutsider = in.readByte() != 0;
            myIsHaveChild = in.readByte() != 0;
            myChildSize = in.readInt();
            // Nested beans are read back recursively, so the whole chain below this bean is
            // rebuilt as new objects.
            myChildsForOneChild = in.readParcelable(DiscussBean.class.getClassLoader());
            myState = in.readByte() != 0;
            myNext = in.readParcelable(DiscussBean.class.getClassLoader());
            objectId = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(level);
            dest.writeString(nickName);
            dest.writeString(parentUserId);
            dest.writeString(headUrl);
            dest.writeString(userId);
            dest.writeString(parentId);
            dest.writeString(parentNickName);
            dest.writeInt(unlikes);
            dest.writeString(createTime);
            dest.writeString(id);
            dest.writeString(text);
            dest.writeInt(isOperation);
            dest.writeInt(likes);
            dest.writeString(originalId);
            // Booleans travel as one byte, 1 for true and 0 for false, and are read back as
            // non-zero.
            dest.writeByte((byte) (isClickableLike ? 1 : 0));
            dest.writeByte((byte) (isClickableUnLike ? 1 : 0));
            dest.writeLong(createTimeUnix);
            dest.writeParcelable(mediaBean, flags);
            dest.writeInt(discussType);
            dest.writeString(clickContentId);
            dest.writeString(topId);
            dest.writeByte((byte) (isOutsider ? 1 : 0));
            dest.writeByte((byte) (parentIsOutsider ? 1 : 0));
            dest.writeByte((byte) (myIsHaveChild ? 1 : 0));
            dest.writeInt(myChildSize);
            // writeParcelable writes each nested bean in full and Parcel keeps no object identity,
            // so a node reached through both myChildsForOneChild and myNext comes back as two
            // separate copies.
            dest.writeParcelable(myChildsForOneChild, flags);
            dest.writeByte((byte) (myState ? 1 : 0));
            dest.writeParcelable(myNext, flags);
            dest.writeLong(objectId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable factory that delegates to the Parcel constructor above.
         */
        public static final Creator<DiscussBean> CREATOR = new Creator<DiscussBean>() {
            @Override
            public DiscussBean createFromParcel(Parcel in) {
                return new DiscussBean(in);
            }

            @Override
            public DiscussBean[] newArray(int size) {
                return new DiscussBean[size];
            }
        };
    }

    public int getTotalNum() {
        return mTotalNum;
    }

    /**
     * Sets the counter outright; the list methods below then move it in steps from this new base.
     */
    public void setTotalNum(int totalNum) {
        mTotalNum = totalNum;
    }

    public int getLevelFirstForSize() {
        return mLevelFirstForSize;
    }

    public void setLevelFirstForSize(int levelFirstForSize) {
        mLevelFirstForSize = levelFirstForSize;
    }

    public int getDisplayNum() {
        return mDisplayNum;
    }

    public void setDisplayNum(int displayNum) {
        mDisplayNum = displayNum;
    }

    public String getRawJsonStr() {
        return mRawJsonStr;
    }

    /**
     * clear resets this to an empty string rather than null.
     */
    public void setRawJsonStr(String rawJsonStr) {
        mRawJsonStr = rawJsonStr;
    }

    public int getRawTotalNum() {
        return mRawTotalNum;
    }

    public void setRawTotalNum(int rawTotalNum) {
        mRawTotalNum = rawTotalNum;
    }

    public int getRawLevelOneForSize() {
        return mRawLevelOneForSize;
    }

    public void setRawLevelOneForSize(int rawLevelOneForSize) {
        mRawLevelOneForSize = rawLevelOneForSize;
    }

    @Override
    public int size() {
        // LinkedList never reports a negative size, so this returns the same value as
        // super.size().
        return Math.max(0, super.size());
    }

    // ==================================================================================================
    // ==================    自定义进行顺序写入等操作的方法  (需要保证一次只能一个线程操作集合)    ==============
    // ==================================================================================================

    // 自定义维护的解析方式
    @SuppressWarnings("Duplicates")
    public static DiscussLinkedList myTransformServerResponse(ListResponse<DiscussServerBean> listResponse, DiscussLinkedList discussLinkedList) {

		// A null target gets a fresh list; otherwise parsed entries are appended after its
		// existing rows and added to its existing counters.
		if (discussLinkedList == null) {
			discussLinkedList = new DiscussLinkedList();
		}

        // A null response or null list returns the target unchanged, which may be the new empty
        // list.
        if (listResponse == null || listResponse.getList() == null) {
            return discussLinkedList;
        }

        // 解析服务器数据
        addAllElement(listResponse.getList().iterator(), discussLinkedList);
        return discussLinkedList;
    }

    // 递归添加数据, 层级大于3的评论挂到最后一个节点的子链表上
    private static void addAllElement(Iterator<DiscussServerBean> iterator, DiscussLinkedList allList) {
        // Depth-first walk: each server entry is placed before its childs are processed, so
        // replies follow their parent in list order.
        while (iterator.hasNext()) {
            DiscussServerBean ele = iterator.next();
            // Levels 0 to 3 become rows through offerLast, which updates the counters.
            if (ele.getLevel() < 4) {
                allList.offerLast(ele.copy());
            } else {
                // A deep reply attaches to whatever row is currently last, so at least one row
                // must already exist; with an empty list get(-1) throws IndexOutOfBoundsException.
                DiscussBean lastTwoRootNode = allList.get(allList.size() - 1);
                DiscussBean eleEntity = ele.copy();

                // The first deep reply under this row becomes the chain head and, through the
                // setMyNext below, also the row's own myNext.
                if (lastTwoRootNode.getMyChildsForOneChild() == null) {
                    lastTwoRootNode.setMyChildForOneChild(eleEntity);
                } else {
                    // Otherwise walk to the end of the myNext chain from the row and append there;
                    // e.g. with row R and chain R→a, adding b walks to a and sets a.myNext = b.
                    DiscussBean childLast = lastTwoRootNode;
                    while (childLast.getMyNext() != null) {
                        childLast = childLast.getMyNext();
                    }
                    lastTwoRootNode = childLast;
                }
                lastTwoRootNode.setMyNext(eleEntity);
                // Deep replies count toward the total only; no row and no display count is added.
                allList.incrementTotalSize();
            }

            // Childs are handled recursively right after their parent, whether the parent became a
            // row or joined a chain.
            List<DiscussServerBean> childList = ele.getChilds();
            if (childList != null && childList.size() > 0) {
                addAllElement(childList.iterator(), allList);
            }
        }
    }

    // ===== TODO Test =====
    public static DiscussLinkedList addTestAllElement(List<DiscussServerBean> allDiscus, @Nullable DiscussLinkedList allListWithoutShowAllData) {
        // A null target gets a fresh list.
        if (allListWithoutShowAllData == null) allListWithoutShowAllData = new DiscussLinkedList();
        // Groups entries by root thread: a level-0 entry keys on its own id and every other entry
        // on topId; LinkedHashMap keeps the groups in the order their first entry appears.
        HashMap<String, ArrayList<DiscussBean>> listMap = new LinkedHashMap<>();
        for (int index = 0; index < allDiscus.size(); index++) {
            ArrayList<DiscussBean> forList;
            DiscussBean             currentIndexEle = allDiscus.get(index).copy();
            String                  key             = currentIndexEle.getLevel() == 0 ? currentIndexEle.getId() : currentIndexEle.getTopId();
            if ((forList = listMap.get(key)) == null) {
                forList = new ArrayList<>();
                listMap.put(key, forList);
            }
            forList.add(currentIndexEle);
        }
        // One scratch list is reused for every group; transGroupRawData clears it first, and
        // addAll copies its rows and counters into the result before the next group overwrites it.
        DiscussLinkedList tempTestMap = new DiscussLinkedList();
        for (String key : listMap.keySet()) {
            DiscussLinkedList temp = transGroupRawData(tempTestMap, listMap.get(key));
            if (temp == null || temp.isEmpty()) continue;
            allListWithoutShowAllData.addAll(temp);
        }
        return allListWithoutShowAllData;
    }

    private static DiscussLinkedList transGroupRawData(@NonNull DiscussLinkedList temp, ArrayList<DiscussBean> currentRawGroupData) {
        // clear also zeroes the scratch list's counters, so the counters passed on through addAll
        // describe this group only.
        temp.clear();
        if (currentRawGroupData == null || currentRawGroupData.isEmpty()) return temp;
        // 淘汰机制, 先把一级的删除掉做一个基准
        for (int i = currentRawGroupData.size() - 1; i >= 0; i--) {
            // Walking backwards lets remove(i) run without shifting items still to visit. The root
            // goes to the front through offerFirst and level-1 replies are appended, so they end
            // up in reverse input order: [A0, B1, C1] gives rows A, C, B.
            DiscussBean indexItem = currentRawGroupData.get(i);
            if (indexItem.getLevel() == 0) {
                // 一级评论直接存入基础解析数组集合第一个ele
                currentRawGroupData.remove(i);
                temp.offerFirst(indexItem);
            } else if (indexItem.getLevel() == 1) {
                currentRawGroupData.remove(i);
                temp.offerLast(indexItem);
            }
        }
        // 把二级评论加入
        for (int i = currentRawGroupData.size() - 1; i >= 0; i--) {
            DiscussBean indexItem = currentRawGroupData.get(i);
            // Each level-2 reply goes directly after its parent row; if the parent is not among
            // the rows, the reply is dropped, because it has already been removed from the group.
            if (indexItem.getLevel() == 2) {
                currentRawGroupData.remove(i);
                FindBean fb = temp.findIdAtLink(indexItem.getParentId());
                if (fb.position != -1) {
                    temp.add(fb.position + 1, indexItem);
                }
            }
        }
        // 三级进入
        for (int i = currentRawGroupData.size() - 1; i >= 0; i--) {
            DiscussBean indexItem = currentRawGroupData.get(i);
            // Same placement for level 3, now that the level-2 rows exist to be found as parents.
            if (indexItem.getLevel() == 3) {
                currentRawGroupData.remove(i);
                FindBean fb = temp.findIdAtLink(indexItem.getParentId());
                if (fb.position != -1) {
                    temp.add(fb.position + 1, indexItem);
                }
            }
        }
        // 最后四级之上进入
        for (int i = currentRawGroupData.size() - 1; i >= 0; i--) {
            // Deeper replies stay in the group list, so findTopParent can climb through them from
            // a reply's parentId to the first ancestor not in that list, which by now holds only
            // deep replies.
            DiscussBean        indexItem = currentRawGroupData.get(i);
            if (indexItem.getLevel() > 3) {
                FindBean     fb        = temp.findIdAtLink(findTopParent(currentRawGroupData, indexItem.getParentId()));
                if (fb.position != -1) {
                    DiscussBean atConsoleOne  = temp.get(fb.position);
                    DiscussBean atConsoleTwo  = atConsoleOne.getMyChildsForOneChild();
                    // Each reply is pushed onto the front of the row's chain; because they are
                    // visited backwards, the chain keeps input order: D1 then D2 gives head D2,
                    // then D1→D2.
                    if (atConsoleTwo == null) {
                        atConsoleOne.setMyChildForOneChild(indexItem);
                    } else {
                        atConsoleOne.setMyChildForOneChild(indexItem);
                        indexItem.setMyNext(atConsoleTwo);
                    }
                    // Counted in the total only, like the deep replies in addAllElement.
                    temp.incrementTotalSize();
                }
            }
        }
        return temp;
    }

    // 沿 parentId 向上查找, 直到父评论不在当前分组内
    private static String findTopParent(ArrayList<DiscussBean> currentRawGroupData, String parentId) {
        // Restarts the scan after every step up and returns the current parentId once a full pass
        // finds no entry with that id. E.g. with only D1 and D2 in the list and D2→D1→P3, D2's
        // parentId D1 is found and becomes P3, and the next pass finds nothing and returns P3.
        while (true) {
            for (int i = 0; i < currentRawGroupData.size(); i++) {
                DiscussBean indexItem = currentRawGroupData.get(i);
                if (indexItem.getId().equals(parentId)) {
                    parentId = indexItem.parentId;
                    break;
                }
                if (i == currentRawGroupData.size() - 1) {
                    return parentId;
                }
            }
        }
    }

    private FindBean findIdAtLink(String parentId) {
        // Linear scan in row order in which the first row with a matching id wins; parentId must
        // be non-null because equals is called on it.
        FindBean fb = new FindBean();
        for (int i = 0; i < this.size(); i++) {
            DiscussBean ele = get(i);
            if (parentId.equals(ele.getId())) {
                fb.position = i;
                break;
            }
            // A level-3 row also searches its folded chain, so a reply to a folded reply resolves
            // to the level-3 row's index with isFold set.
            if (ele.getLevel() == 3) {
                DiscussBean child = ele.getMyChildsForOneChild();
                while (child != null) {
                    if (parentId.equals(child.getId())) {
                        fb.position = i;
                        fb.isFold = true;
                        return fb;
                    }
                    child = child.myNext;
                }
            }
        }
        return fb;
    }
    // ===== Test end. =====
    // ============================================================================

    // ==================================================================================================
    // ==================  上方是使用链表维护的 end.  下方是使用下标维护数组的相关方法  ==============
    // ==================================================================================================

    // 变化当前 Adapter 数据集 显示情况（折叠/打开）
    public int changeChildState(int groupPos) {
        // The upper bound comes from the display counter, not size(); out-of-range positions are
        // logged and reported as no change.
        if (groupPos >= getDisplayNum() || groupPos < 0) {
            Dispatcher.error("---> 角标无法解析. 集合大小为:" + size() + "    displayNum: " + getDisplayNum() + "   传入角标:" + groupPos);
            return 0;
        }

        DiscussBean bean = get(groupPos);
        // Only level-3 rows own a chain; every other row returns 0 and nothing moves.
        if (bean.getLevel() != 3) return 0;

        // Collapse removes one row right after the group row for each chain member, so it relies
        // on the expanded members being exactly those rows; the result is negative, e.g. -2 for a
        // chain of two.
        if (bean.getMyState()) {// 关闭
            bean.setMyState(false);
            int pos = 0;
            for (DiscussBean b = bean.getMyChildsForOneChild(); b != null; b = b.getMyNext()) {
                // internalDepthRemove lowers only the display count, because hidden replies stay
                // in the total.
                internalDepthRemove(groupPos + 1);
                pos--; // 每删除一条, 返回值减1
            }
            Dispatcher.debug("删除了: " + pos + " 总数: " + getTotalNum() + " 显示的:" + getDisplayNum());
            return pos;

        } else {// 开启
            // Expand inserts chain members in chain order directly after the group row; e.g. a row
            // at 5 with a chain of two puts them at 6 and 7 and returns 2.
            int pos = groupPos + 1;
            int num = 0;
            for (DiscussBean b = bean.getMyChildsForOneChild(); b != null; b = b.getMyNext()) {
                internalDepthAdd(pos, b);
                pos = pos + 1;
                num++;
            }
            // The row is marked expanded only if something was inserted, so an empty chain stays
            // closed.
            if (pos != groupPos + 1) {
                bean.setMyState(true);
            }
            Dispatcher.debug("添加了: " + num + " 总数: " + getTotalNum() + " 显示的:" + getDisplayNum());
            return num;
        }
    }


    public int getChildCount(int groupPosition) {
        // level 必须为3, 否则返回 -1
        DiscussBean bean = get(groupPosition);
        if (bean.getLevel() != 3) {
            return -1;
        }

        int              size = 0;
        // Counts the whole chain whether or not it is expanded; e.g. head→a→b gives 3.
        DiscussBean temp = bean.getMyChildsForOneChild();
        while (temp != null) {
            temp = temp.myNext;
            size++;
        }
        return size;
    }

    /** 清除一些临时变量的值<br>
     * {@link #mRawJsonStr}
     * {@link #mRawTotalNum}
     * {@link #mRawLevelOneForSize} <br>
     * {@link #mDisplayNum} <br>
     * {@link #mLevelFirstForSize} <br>
     * {@link #mTotalNum} <br>
     */
    @Override
    public void clear() {
        super.clear();
        mDisplayNum = 0;
        mLevelFirstForSize = 0;
        // rawJsonStr becomes an empty string rather than null.
        mRawJsonStr = "";
        mRawLevelOneForSize = 0;
        mRawTotalNum = 0;
        mTotalNum = 0;
    }

    // 按元素逐个比较 (评论以 id 判断相等)
    @Override
    public boolean equals(Object o) {
        // Compares row by row with DiscussBean.equals, so only the ids in order matter; counters
        // and raw fields are ignored.
        if (o instanceof DiscussLinkedList) {
            DiscussLinkedList other = (DiscussLinkedList) o;
            if (other.size() == size()) {
                for (int i = 0; i < other.size(); i++) {
                    if (!other.get(i).equals(get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    //------------ 重写数据的增删改, 同时维护各计数
    @Override
    public void add(int location, DiscussBean object) {
        // A null bean is ignored silently: nothing is stored and no counter moves.
        if (object == null) {
            return;
        }
        super.add(location, object);

        // Level 0 adds a top-level comment, and a level-3 row whose chain is folded (myState
        // false) also brings its chain length into the total; e.g. a folded level-3 row with two
        // chained replies adds 1 to display and 3 to total.
        int level = object.getLevel();
        if (level == 0) {
            incrementFirstLevelSize();
        } else if (level >= 3) {
            if (level == 3) {
                if (!object.myState && object.myChildsForOneChild != null) {
                    DiscussBean temp = object.myChildsForOneChild;
                    while (temp != null) {
                        temp = temp.myNext;
                        incrementTotalSize();
                    }
                }
            }
        }

        incrementDisplaySize();
        incrementTotalSize();
    }

    @Deprecated
    @Override
    public boolean add(DiscussBean object) {
        return offerLast(object);
    }

    public boolean addAll(DiscussLinkedList allDataList) {
        // Counters are summed from the other list's own counters rather than recounted from its
        // rows.
        mTotalNum += allDataList.getTotalNum();
        mDisplayNum += allDataList.getDisplayNum();
        mLevelFirstForSize += allDataList.getLevelFirstForSize();
        return super.addAll(allDataList);
    }

    @Override
    public boolean offer(DiscussBean object) {
        return offerLast(object);
    }

    @Deprecated
    @Override
    public boolean offerFirst(DiscussBean object) {
        // Counts the entry as a top-level comment whatever its level and counts no chain;
        // myInsertDiscuss uses it to put a new top-level comment first.
        incrementDisplaySize();
        incrementFirstLevelSize();
        incrementTotalSize();

        return super.offerFirst(object);
    }

    @Override
    public boolean offerLast(DiscussBean object) {
        // The object must be non-null, because getLevel is called before anything else.
        int level = object.getLevel();
        if (level == 0) {
            incrementFirstLevelSize();
        } else if (level >= 3) {
            // Unlike add(int, …), a level-3 row's chain is counted into the total whatever its
            // myState.
            if (level == 3) {
                DiscussBean temp = object.myChildsForOneChild;
                while (temp != null) {
                    temp = temp.myNext;
                    incrementTotalSize();
                }
            }
        }

        incrementDisplaySize();
        incrementTotalSize();

        return super.offerLast(object);
    }

    @Override
    public DiscussBean remove(int location) {
        // LinkedList.remove(int) throws IndexOutOfBoundsException for a bad index; null comes back
        // only if a null was stored.
        DiscussBean object = super.remove(location);
        if (object == null) {
            return null;
        }
        int level = object.getLevel();

        // 折叠状态的三级评论, 其子评论也从总数中减去
        if (level == 0) {
            mLevelFirstForSize--;
        } else if (level >= 3) {
            if (level == 3) {
                if (!object.myState && object.myChildsForOneChild != null) {
                    DiscussBean temp = object.myChildsForOneChild;
                    while (temp != null) {
                        temp = temp.myNext;
                        mTotalNum--;
                    }
                }
            }
        }
        // Mirrors add(int, …), so adding and then removing the same row leaves the counters
        // unchanged, as long as its myState and chain were not changed in between.
        mDisplayNum--;
        mTotalNum--;

        return object;
    }

    /**
     * <p><b>Description 删除评论</b></p>
     * 删除该评论以及紧跟其后的所有层级大于等于1的评论
     *
     * @param discussBean 被删除的评论
     * @return key 0 为被删除评论的下标, key 1 为删除的总条数; 未找到时为 null
     */
    public SparseIntArray compareRemove(DiscussBean discussBean) {
        if (discussBean == null) return null;
        SparseIntArray array      = null;

        // indexOf matches by id, so any bean carrying the same id finds the row.
        int index = indexOf(discussBean);
        if (index != -1) {
            int numAll = 1;
            // Counts the row plus each following row until the next level-0 row or the end; e.g.
            // for rows [A0, B1, C2, D0], removing A gives index 0 and count 3 and leaves [D0].
            for (int leh = index + 1; leh >= 0 && leh < size(); leh++) {
                if (get(leh).getLevel() >= 1) {
                    numAll++;
                } else {
                    break;
                }
            }
            array = new SparseIntArray();
            array.append(0, index);
            array.append(1, numAll);
            // Each remove(index) shifts the next row into index, so the same index is removed
            // numAll times, and the overridden remove keeps the counters in step.
            while (numAll > 0) {
                remove(index);
                numAll--;
            }
        }

        return array;
    }

    /** 只修改显示数量, 不操作总数等数量 */
    public DiscussBean internalDepthRemove(int groupPosition) {
        // 通过显示的值来移除内容,内容必须在显示的值内
        if (groupPosition > size() - 1) {
            return null;
        }
        // Calls the LinkedList remove directly and skips the counting override; a negative
        // position still throws.
        DiscussBean bean = super.remove(groupPosition);
        if (bean == null) {
            return null;
        }
        mDisplayNum--;
        return bean;
    }

    /** 内部方法 不用操作总数等数量 */
    private void internalDepthAdd(int groupPosition, DiscussBean bean) {
        // super.add bypasses the counting add(int, …) override, so only the display count rises.
        super.add(groupPosition, bean);
        incrementDisplaySize();
    }
    // ================ 自定义,删除某项目的评论和查询评论等方法 ======================

    /**
     * <p><b>Description</b> 将评论插入到合适的地方
     * </p>
     *
     * @param insertPoint 插入评论的下标,<br>
     * -1 为第一个插入位置. 方便楼主评论的插入
     * list.add(0, obj);
     * @param insertedDiscuss 回复的评论bean
     * @return 插入后的下标, 插入到首位时为 0
     */
    public int myInsertDiscuss(int insertPoint, DiscussBean insertedDiscuss) {
        // Both checks only log, and the method carries on either way.
        if (insertPoint < -1 || insertPoint > mDisplayNum) {
            Dispatcher.error("---> 传入的被回复评论的下标非法,  插入下标:" + insertPoint + " displayNum:" + mDisplayNum);
        }
        if (insertedDiscuss == null) {
            Dispatcher.error("---> 插入的评论不能为null");
        }

        // 添加进数据集
        if (insertPoint == -1) {
            // A new top-level comment goes to the front, and offerFirst counts it as top-level.
            offerFirst(insertedDiscuss);

            return 0;
        } else {
            // insertPoint is the row being replied to; the reply is placed directly after it
            // through the counting add.
            DiscussBean parentDiscuss = get(insertPoint);

            // 根据层级判断移位
            add(insertPoint + 1, insertedDiscuss);

            // 完成data链表的写入
            if (parentDiscuss.getLevel() == 3) {
                // Replying to a folded level-3 row also expands it: the members of its myNext
                // chain follow the new reply as rows, added with super.add so only the display
                // count rises, since they are already in the total.
                if (!parentDiscuss.getMyState()) {
                    // 获取指针,添加对应 Discuss的子节点
                    int                 nextIndex   = insertPoint + 2;
                    DiscussBean tempParent  = parentDiscuss;
                    while (tempParent.getMyNext() != null) {
                        super.add(nextIndex, tempParent.getMyNext());
                        tempParent = tempParent.getMyNext();

                        // 添加一个就 +1
                        incrementDisplaySize();
                        nextIndex++;
                    }
                }
            }

            int level = parentDiscuss.getLevel();
            if (level < 3) {
                return insertPoint + 1;
                // 被回复对象的层级为三级以下,则直接位移下标
            } else {
                if (level > 3) {
                    // A reply to a deep reply is spliced into the chain directly after its parent.
                    DiscussBean temp = parentDiscuss.getMyNext();
                    parentDiscuss.setMyNext(insertedDiscuss);
                    insertedDiscuss.setMyNext(temp);
                } else if (level == 3) {
                    // For a level-3 parent, the reply becomes both chain head and the row's
                    // myNext, ahead of the old head, and the row is marked expanded. E.g. if
                    // folded row P at 4 has myNext and head X with X→Y, rows become P, R, X, Y at
                    // 4 to 7, the chain becomes R→X→Y, and 5 is returned.
                    DiscussBean tempCurrentChild = parentDiscuss.getMyChildsForOneChild();
                    parentDiscuss.setMyChildForOneChild(insertedDiscuss);

                    parentDiscuss.setMyNext(insertedDiscuss);

                    insertedDiscuss.setMyNext(tempCurrentChild);
                    parentDiscuss.setMyState(true);
                }

                // Every path except -1 returns the reply's own row, one past the parent.
                return insertPoint + 1;
            }
        }
    }

    /**
     * <p><b>Description</b> 查找评论角标
     * 可能评论不在 当前展示的集合数据中
     * </p>
     *
     * @param discussId 找到它
     * @return -1 没找到
     */
    public int myFindIndexByDiscussId(String discussId) {
        if (size() == 0) {
            return -1;
        }

        // po is the row whose hidden chain holds the target; result stays -1 unless the target is
        // found in such a chain.
        int     po      = -1;
        boolean isChild = false;
        int     result  = -1;

        for (int i = 0; i < size(); i++) {
            DiscussBean temp = get(i);
            // A direct hit on a row returns its index at once and changes nothing; every row id
            // must be non-null.
            if (temp.getId().equals(discussId)) {
                return i;
            }

            DiscussBean child = temp;
            // The search also follows the myNext chain of each closed entry of level 3 or less, so
            // replies that are not shown are still found.
            while (temp.getLevel() <= 3 && !temp.getMyState() && child.getMyNext() != null) {
                if ((child = child.getMyNext()).getId().equals(discussId)) {
                    isChild = true;
                    po = i;
                    break;
                }
            }

            if (po != -1 && isChild) {
                break;
            }
        }

        if (po != -1 && isChild) {
            // 展开所在的链表, 并记录目标评论的下标
            DiscussBean currentParent = get(po);
            // The row is marked expanded before its chain rows are inserted.
            currentParent.setMyState(true);
            int           index         = 1;
            int           foundIndex    = 0;
            while (currentParent.myNext != null) {
                currentParent = currentParent.myNext;
                // The entire chain is inserted after entry po with internalDepthAdd, which raises
                // only the display count. The result is the target's new index. For example, with chain X→Y→Z at
                // index 4 and a search for Y, X lands at 5, Y at 6 and Z at 7, and 6 is returned.
                internalDepthAdd(po + index, currentParent);
                // foundIndex keeps only the first match, in case the chain holds the id more than
                // once.
                if (foundIndex == 0 && currentParent.getId().equals(discussId)) {
                    foundIndex = index;
                    result = po + index;
                }
                index++;
            }
        }

        return result;
    }
}
