/*
 * Gson fills this from the API's data object by field name, so the snake_case field names must
 * match the JSON keys. avatar is the only field with a setter. is_person_recommend is an int: Gson
 * parses a quoted number such as "1" into it, and a missing key leaves 0.
 */
package com.dorrara.fusiondataservice.model;

/**
 * 接口返回的用户
 */
public class UserModel {

    private String id;
    private String tel;
    private String email;
    private String nickname;
    private String sex;
    private String birthday;
    private String address;
    private String avatar;
    private int is_person_recommend;
    private String token;

    public String getTel() {
        return tel;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getIs_person_recommend() {
        return is_person_recommend;
    }

    public String getToken() {
        return token;
    }
}
