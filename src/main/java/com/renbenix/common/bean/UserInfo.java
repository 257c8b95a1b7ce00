/*
 * Holds the signed-in account as one JSON object: identity and contact data, category codes,
 * topics, versions, image server and the ICE servers used for calls. Only some fields have
 * setters, so the rest keep whatever the server sent.
 */
package com.renbenix.common.bean;

import com.renbenix.common.IceServer;
import java.util.LinkedList;

/**
 * The signed-in user's account as the server returns it at login (and as it is posted back to
 * /app/user/update). topic_tome is the MQTT topic others write to; option holds feature bits.
 */
public class UserInfo {
    /**
     * Has no setter, so the account id only comes from the parsed reply.
     */
    long id;
    String user_name;
    String user_tel;
    /**
     * Has a setter but no getter, so a password set here is only read when the object is
     * serialized, for example for the update post.
     */
    String user_pwd;
    int user_type;
    int user_category;
    int user_sub_category;
    int user_online;
    String user_photo;
    int bind_type;
    int service_provider_flag;
    String topic_tome;
    String topic_aboutme;
    String client_version;
    String plugin_version;
    String device_serial_num;
    long people_id;
    String image_server_ip;
    /**
     * Feature bits in one int. setOption replaces all of them, so to change one bit, combine with
     * getOption first; for example, setting bit 2 on 0b0001 gives 0b0101.
     */
    int option;
    /**
     * In the order the server sent them; null when the reply has no list.
     */
    LinkedList<IceServer> iceServers;

    public long getId() {
        return id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public int getUser_type() {
        return user_type;
    }

    public int getUser_category() {
        return user_category;
    }

    public int getUser_sub_category() {
        return user_sub_category;
    }

    public int getUser_online() {
        return user_online;
    }

    public String getUser_photo() {
        return user_photo;
    }

    public int getBind_type() {
        return bind_type;
    }

    public int getService_provider_flag() {
        return service_provider_flag;
    }

    public String getTopic_tome() {
        return topic_tome;
    }

    public String getTopic_aboutme() {
        return topic_aboutme;
    }

    public String getClient_version() {
        return client_version;
    }

    public String getPlugin_version() {
        return plugin_version;
    }

    public String getDevice_serial_num() {
        return device_serial_num;
    }

    public long getPeople_id() {
        return people_id;
    }

    public String getImage_server_ip() {
        return image_server_ip;
    }

    public int getOption() {
        return option;
    }

    /**
     * Returns the stored list itself, so changes made through it also change this account.
     */
    public LinkedList<IceServer> getIceServers() {
        return iceServers;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }

    public void setUser_pwd(String user_pwd) {
        this.user_pwd = user_pwd;
    }

    public void setUser_online(int user_online) {
        this.user_online = user_online;
    }

    public void setUser_photo(String user_photo) {
        this.user_photo = user_photo;
    }

    public void setBind_type(int bind_type) {
        this.bind_type = bind_type;
    }

    public void setService_provider_flag(int service_provider_flag) {
        this.service_provider_flag = service_provider_flag;
    }

    public void setPlugin_version(String plugin_version) {
        this.plugin_version = plugin_version;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public void setIceServers(LinkedList<IceServer> iceServers) {
        this.iceServers = iceServers;
    }
}
