/*
 * Login payload: user and passport ids, access token and app id.
 */
package com.norvario.bld.model.bean;

public class LoginResult {

    public int userId;
    public int passportId;
    public String accessToken;
    public int appId;
}
