/*
 * Holds one group's data: its id, display fields, capacity counts, a list of doctor strings, and a
 * list of member records that can be looked up by huanxinId. Member access is synchronized, and
 * both list getters hand out copies so callers cannot change the stored lists. The member count is
 * set by setCapacity and is overwritten whenever setGroupMembers replaces the members.
 */
package com.sydenix.ubreath.patient.core.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {

    private String groupId;

    private String groupName;

    private String img;

    private String huanxin_id;

    private String hospital;

    private boolean isEnter;

    private int type;

    private int maxCount;

    private int memberCount;

    private List<String> doctorList;

    private List<GroupMemberInfo> groupMembers;

    private String[] photos;

    private String photoKey;

    private boolean isMyDoctorsGroup;

    /**
     * Both lists are created here, so they are never null and start empty.
     */
    public GroupInfo(@NonNull String groupId) {
        this.groupId = groupId;
        this.doctorList = new ArrayList<String>();
        this.groupMembers = new ArrayList<GroupMemberInfo>();
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName(){
        // A null name comes back as an empty string, so callers need no null check.
        return (groupName==null?"":groupName);
    }

    public String getImage(){
        return this.img;
    }

    public String getHuanxin_id() {
        return huanxin_id;
    }

    public String getHospital(){
        return this.hospital;
    }

    public boolean isEnter() {
        return isEnter;
    }

    public void setGroupName(String name){
        this.groupName = name;
    }

    public void setImage(String img){
        this.img = img;
    }

    public void setHuanxin_id(String huanxinId){
        this.huanxin_id = huanxinId;
    }

    public void setType(int type){
        this.type = type;
    }

    public void setHospital(String hospital){
        this.hospital = hospital;
    }

    public void setEnter(boolean isEnter) {
        this.isEnter = isEnter;
    }

    /**
     * Stores both values as given. A later setGroupMembers call replaces memberCount with the size
     * of the new list.
     */
    public void setCapacity(int maxCount, int count){
        this.maxCount = maxCount;
        this.memberCount = count;
    }

    /**
     * Keeps the array reference itself, and getPhotos returns that same array, so a change made by
     * either side is seen by both.
     */
    public void setPhotos(String[] photos){
        this.photos = photos;
    }

    public void setPhotoKey(String key){
        this.photoKey = key;
    }

    public void setIsMyDoctorsGroup(boolean isMyDoctorsGroup) {
        this.isMyDoctorsGroup = isMyDoctorsGroup;
    }

    public void clearDoctors(){
        this.doctorList.clear();
    }

    public void addDoctor(String doctor){
        this.doctorList.add(doctor);
    }

    public int getDoctorCount(){
        return doctorList.size();
    }

    /**
     * Unlike the member lookup, a position outside 0 to size-1 throws IndexOutOfBoundsException
     * rather than returning null.
     */
    public String getDoctor(int position){
        return doctorList.get(position);
    }

    /**
     * A null list is ignored and leaves the members and count unchanged. Otherwise the contents
     * are copied in, so later changes to the caller's list do not reach this group. memberCount
     * becomes the new size: 3 members set after setCapacity(50, 10) make the count 3.
     */
    public synchronized void setGroupMembers(List<GroupMemberInfo> groupMembers){
        if(groupMembers != null){
            this.groupMembers.clear();
            this.groupMembers.addAll(groupMembers);
            this.memberCount = this.groupMembers.size();
        }
    }

    /**
     * Searches in list order and returns the first member whose huanxinId equals the argument. A
     * null argument or no match returns null.
     */
    public synchronized GroupMemberInfo getGroupMember(String huanxinId){
        GroupMemberInfo info = null;
        if(huanxinId != null){
            for(int i=0;i<groupMembers.size();i++){
                info = groupMembers.get(i);
                if(huanxinId.equals(info.getHuanxinId())){
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns a fresh list holding the same member objects. Adding to or removing from it leaves
     * the group alone, but edits to a member object are shared.
     */
    public synchronized List<GroupMemberInfo> getGroupMembers(){
        List<GroupMemberInfo> groupMembers = new ArrayList<>();
        groupMembers.addAll(this.groupMembers);
        return groupMembers;
    }

    public int getType(){
        return this.type;
    }

    public List<String> getDoctors(){
        List<String> doctors = new ArrayList<String>();
        doctors.addAll(doctorList);
        return doctors;
    }

    public String[] getPhotos(){
        return this.photos;
    }

    public String getPhotoKey(){
        return this.photoKey;
    }

    public boolean isMyDoctorsGroup(){
        return this.isMyDoctorsGroup;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public static class GroupMemberInfo{
        private String huanxinId;
        private String name;

        public void setHuanxinId(String id){
            this.huanxinId = id;
        }

        public void setName(String name){
            this.name = name;
        }

        public String getHuanxinId(){
            return this.huanxinId;
        }

        public String getName(){
            return this.name;
        }
    }

    /**
     * Adds position and department to a member, so it can sit in the member list and be returned
     * by the lookup like any other member.
     */
    public static class DoctorMemberInfo extends GroupMemberInfo {
        private String position;
        private String department;

        public void setPosition(String position) {
            this.position = position;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getPosition() {
            return position;
        }

        public String getDepartment() {
            return department;
        }
    }
}
