/*
 * Holds a team id, name and detail entries whose name() prefers realName over nickName.
 */
package com.norvario.bld.model.bean;

import java.util.List;

/**
 * 团信息
 */

public class TeamModel {
    public int teamId;
    public String name;

    public List<DelDetails> delDetails;

    public static class DelDetails {
        public String nickName;
        public String realName;

        /**
         * Only a null realName falls back; an empty realName is still returned.
         */
        public String name() {
            return realName == null ? nickName : realName;
        }
    }
}
