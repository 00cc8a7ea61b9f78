/*
 * Report body that ReportThread.report fills with a fresh PlayerBean on each cycle and posts
 * through ApiStores.sendPlayerReport. The user part stays null unless startReport was given a
 * UserBean.
 */
package com.lorvorio.onwardssdk.bean.report;

import android.content.Context;

import com.lorvorio.onwardssdk.bean.base.BaseReport;
import com.lorvorio.onwardssdk.bean.base.PlayerBean;
import com.lorvorio.onwardssdk.bean.base.UserBean;

public class PlayerReport extends BaseReport {

    private PlayerBean playerReport;
    private UserBean userReport;

    public PlayerReport(Context context) {
        super(context);
    }

    @Override
    protected String reportType() {
        return "PlayerReport";
    }

    public PlayerBean getPlayerBean() {
        return playerReport;
    }

    public void setPlayerBean(PlayerBean playerReport) {
        this.playerReport = playerReport;
    }

    public UserBean getUserBean() {
        return userReport;
    }

    public void setUserBean(UserBean userReport) {
        this.userReport = userReport;
    }
}
